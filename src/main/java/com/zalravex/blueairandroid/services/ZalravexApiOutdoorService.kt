/*
 * Exposes a possibly null Outdoor client to callers.
 */
package com.zalravex.blueairandroid.services

import com.quarorix.liblabclient.Outdoor

interface ZalravexApiOutdoorService {
    val outdoor: Outdoor?
}
