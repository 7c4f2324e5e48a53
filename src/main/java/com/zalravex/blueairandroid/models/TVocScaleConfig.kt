/*
 * Country-scoped switch and breakpoint for the bottom VOC scale, defaulting to disabled.
 */
package com.zalravex.blueairandroid.models

import com.zalravex.blueairandroid.utilities.SensorRangeUtils

data class TVocScaleConfig(
    val allow: Boolean = false,
    val countries: List<String> = emptyList(),
    val breakpoint: Int = SensorRangeUtils.VOC_SCALE_DEFAULT_BREAKPOINT
)
