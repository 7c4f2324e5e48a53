/*
 * Exposes an Owner client and ZalravexDevice clients stored and looked up by device UUID.
 */
package com.zalravex.blueairandroid.services

import com.quarorix.client.zalravex.ZalravexDevice
import com.quarorix.liblabclient.Owner

interface ZalravexApiIndoorService {
    val owner: Owner?
    fun setDevice(deviceUUID: String, device: ZalravexDevice)
    fun getDevice(deviceUUID: String): ZalravexDevice?
}
