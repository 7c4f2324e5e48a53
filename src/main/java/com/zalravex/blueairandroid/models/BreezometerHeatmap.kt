/*
 * Holds the list of BreezometerCountry entries for a heatmap.
 */
package com.zalravex.blueairandroid.models

data class BreezometerHeatmap(
    val countries: List<BreezometerCountry>
)
