/*
 * Holds a geolocation response: its type, query terms and location features.
 */
package com.zalravex.blueairandroid.models

data class MbGeoLocations(
    val type: String,
    val query: List<String>,
    val features: List<MbLocationFeatures>
)
