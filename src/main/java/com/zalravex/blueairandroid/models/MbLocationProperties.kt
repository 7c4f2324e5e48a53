/*
 * Holds the single address string carried in a location result's properties.
 */
package com.zalravex.blueairandroid.models

data class MbLocationProperties
(
    val address: String
)
