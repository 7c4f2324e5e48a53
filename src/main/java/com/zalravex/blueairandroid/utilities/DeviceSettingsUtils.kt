/*
 * Builds anti-aliased, stroke-only Paint objects whose colour depends on a checked flag, scaled by
 * an integer stroke width. The active and inactive builders differ only in which colours they
 * pick, and each call returns a new Paint.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context
import android.graphics.Color
import android.graphics.Paint

import com.zalravex.blueairandroid.R

object DeviceSettingsUtils {

    fun getActivePaint(context: Context, checked: Boolean, strokeWidth: Int): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Checked gives plain white; unchecked gives the accent colour resource.
        paint.color = if (checked) Color.WHITE else context.resources.getColor(R.color.accent)
        paint.strokeWidth = strokeWidth.toFloat()
        paint.style = Paint.Style.STROKE
        return paint
    }

    fun getInactivePaint(context: Context, checked: Boolean, strokeWidth: Int): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Checked picks transparent_white, unchecked picks extra_light_gray.
        paint.color = if (checked) context.resources.getColor(R.color.transparent_white) else context.resources.getColor(R.color.extra_light_gray)
        paint.strokeWidth = strokeWidth.toFloat()
        paint.style = Paint.Style.STROKE
        return paint
    }

}
