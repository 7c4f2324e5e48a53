/*
 * View holder for one list row whose label reads either as the current outdoor location or as a
 * general one. newInstance inflates the row through createView and wraps it, and update then sets
 * the label text on each bind.
 */
package com.zalravex.blueairandroid.ui.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalravex.blueairandroid.R

/**
 * The parent constructor needs a non-null view, so passing null here throws a
 * NullPointerException.
 */
class StationLocationInfoHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
    fun update(isCurrent: Boolean) {
        val labelResId = if (isCurrent) {
            R.string.outdoor_location_current
        } else {
            R.string.outdoor_location_general
        }

        val labelView = itemView.findViewById<TextView>(R.id.location_label)!!
        labelView.text = itemView.resources.getString(labelResId)
    }

    companion object {
        @JvmStatic
        fun createView(parentView: ViewGroup): View {
            // Inflates with attachToRoot false so the parent's layout params still apply, while
            // the RecyclerView itself adds the row to the list.
            val view = LayoutInflater.from(parentView.context)
                .inflate(R.layout.holder_station_location_info, parentView, false)
            return view
        }

        @JvmStatic
        fun newInstance(parentView: ViewGroup) = StationLocationInfoHolder(
            createView(parentView)
        )
    }
}
