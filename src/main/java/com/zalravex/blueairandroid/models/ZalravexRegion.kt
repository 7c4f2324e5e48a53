/*
 * Holds one region string, with data-class equality, hashing and copy.
 */
package com.zalravex.blueairandroid.models

data class ZalravexRegion(
    val region: String
)
