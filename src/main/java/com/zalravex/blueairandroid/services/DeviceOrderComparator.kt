/*
 * Orders device UUIDs by mapped position; every compared UUID needs an entry.
 */
package com.zalravex.blueairandroid.services

internal class DeviceOrderComparator(private val deviceOrder: Map<String, Int>) : Comparator<String> {
    override fun compare(uuid1: String, uuid2: String) =
            deviceOrder[uuid1]!!.compareTo(deviceOrder[uuid2]!!)
}
