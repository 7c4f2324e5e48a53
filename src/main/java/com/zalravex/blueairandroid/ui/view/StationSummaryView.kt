/*
 * Shows one outdoor station as a card: name, city, an air-quality gauge, a colored status label
 * and an "updated" date. The layout is inflated in init, and the child views are looked up lazily
 * on first use afterwards. Callers set the station with updateStation, which first clears old
 * content through reset. They then pass readings to updateStationData, which either marks the
 * station broken when its date has expired or sends the AQI to the gauge and status label.
 * showLoading and hideLoading swap the gauge for a progress bar, and setIsSelected recolors the
 * card background.
 */
package com.zalravex.blueairandroid.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BAStation
import com.zalravex.blueairandroid.models.BAStationDatum
import com.zalravex.blueairandroid.ui.views.AutofitTextView
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.MiscUtils
import com.zalravex.blueairandroid.utilities.SensorRangeUtils
import com.zalravex.blueairandroid.utilities.StringUtils
import com.zalravex.blueairandroid.utilities.TimeUtils
import com.zalravex.blueairandroid.utilities.ViewUtils

class StationSummaryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    val namePlaceholder: String by lazy {
        resources.getString(R.string.dash_placeholder)
    }

    /**
     * These lookups work only after init has inflated the layout; each !! throws if the id is
     * missing from that layout.
     */
    private val bgLayout: ViewGroup by lazy {
        findViewById<LinearLayout>(R.id.bg_layout)!!
    }
    private val cityName: TextView by lazy {
        bgLayout.findViewById<AutofitTextView>(R.id.city_name)!!
    }
    private val stationName: TextView by lazy {
        bgLayout.findViewById<AutofitTextView>(R.id.station_name)!!
    }
    private val stationStatus: TextView by lazy {
        bgLayout.findViewById<AutofitTextView>(R.id.datum_status)!!
    }
    private val dateContainer: View by lazy {
        bgLayout.findViewById<LinearLayout>(R.id.datum_date_container)!!
    }
    private val stationDate: TextView by lazy {
        dateContainer.findViewById<AutofitTextView>(R.id.datum_date)!!
    }
    private val stationProgress: ProgressBar by lazy {
        bgLayout.findViewById<ProgressBar>(R.id.station_progress)!!
    }

    /**
     * Evaluated once, during init, and cached, so both the init layout tweak and the date text
     * format in updateStationData use the same answer.
     */
    private val isNonTabletLowDensity: Boolean by lazy {
        ViewUtils.isLowDensityCheck(rootView) && !ViewUtils.isTabletCheck(rootView) && !ViewUtils.isCustomTablet(
            rootView
        )
    }

    private val gaugeManager: MedGaugeManagerOutdoor by lazy {
        MedGaugeManagerOutdoor()
    }

    init {
        inflate(context, R.layout.view_station_summary, this)

        // Init gauge
        gaugeManager.init(this)
        // Must follow gaugeManager.init, because the gauge it resizes is only available after that
        // call.
        ViewUtils.resizeWidgetCircleToFlowCircleOnLayout(gaugeManager.gauge, true)

        // On non-tablet low density devices, let the station date wrap onto two lines
        if (isNonTabletLowDensity) {
            val params = stationDate.layoutParams
            val dateHeight =
                stationDate.context.resources.getDimensionPixelSize(R.dimen.mapsheet_peek_status_height)
            // Makes room for two lines of date text; for example, a 20px peek status height gives
            // a 40px date view.
            params.height = (dateHeight * 2)
            stationDate.layoutParams = params
            stationDate.maxLines = 2
            // Update list item horizontal weight for low density devices
            ViewUtils.updateListItemHorizontalWeightForLowDensity(
                findViewById<View>(R.id.layout_left)!!,
                findViewById<View>(R.id.cityDetails)!!
            )
        }
    }

    /**
     * Hides the progress bar first so the gauge is visible while it shows its broken state; the
     * broken flag itself lives in gaugeManager.
     */
    fun setBrokenStation() {
        hideLoading()

        stationStatus.visibility = View.GONE;
        dateContainer.visibility = View.INVISIBLE;
        stationName.text = "";
        cityName.text = "";
        gaugeManager.setBroken()
    }

    val isBrokenStation: Boolean
        get() {
            return gaugeManager.isBroken
        }

    /**
     * Clearing the status background to null is what makes updateStationData create and tint a
     * fresh drawable for the next station; status visibility and selection color are left as they
     * are.
     */
    fun reset() {
        Log.d(LOG_TAG, "reset")
        gaugeManager.reset()

        stationName.text = "";
        cityName.text = "";
        stationStatus.background = null;
        stationStatus.text = "";
        dateContainer.visibility = View.INVISIBLE;
        stationDate.text = "";
    }

    fun updateStation(station: BAStation) {
        Log.d(LOG_TAG, "updateStation")
        reset()

        stationName.text = when {
            // Names longer than 30 characters keep their first 29 and get an ellipsis, so a
            // 45-character name becomes exactly 30 characters; a null name counts as length 0 and
            // falls through to the placeholder.
            station.stationName?.length ?: 0 > STATION_NAME_MAX_LENGTH -> station.stationName.substring(
                0,
                STATION_NAME_MAX_LENGTH - 1
            ) + "…"
            station.stationName.isNullOrEmpty() -> namePlaceholder
            else -> {
                station.stationName
            }
        }

        // A city name that is null, empty or the literal text "null" shows the placeholder
        // instead.
        cityName.text = if (station.getCityName(cityName.context.applicationContext)
                .isNullOrEmpty() || station.getCityName(cityName.context.applicationContext) == "null"
        )
            namePlaceholder
        else
            station.getCityName(cityName.context.applicationContext)
    }

    fun updateStationData(stationDatum: BAStationDatum) {
        // The date block after this if/else runs in both branches, so the date container becomes
        // visible again even after setBrokenStation hid it.
        if (TimeUtils.checkStationExpiredDate(stationDatum.date)) {
            setBrokenStation()
        } else {
            stationStatus.visibility = View.VISIBLE

            gaugeManager.setAqi(SensorRangeUtils.checkDataMaxValueList(stationDatum.aqi))
            val currentStatus = stationDatum.getAqiLevel(context)
            val currentValue = stationStatus.text.toString()
            // The label is rewritten and re-tinted only when the level text has changed and is not
            // empty, so repeated readings at the same level leave it untouched.
            if (!MiscUtils.equals(
                    currentStatus,
                    currentValue
                ) && !StringUtils.isNullOrEmpty(currentStatus)
            ) {
                (stationStatus as AutofitTextView).setTextAndResetAutofit(currentStatus)
                val color = SensorRangeUtils.mapValueToColorOutdoor(context, stationDatum.aqi)
                // mutate gives this view its own drawable state, so tinting it does not recolor
                // other uses of the same drawable resource.
                if (stationStatus.background == null) {
                    val backgroundDrawable = context.resources.getDrawable(R.drawable.eq_colors)
                    backgroundDrawable?.let {
                        stationStatus.background = it.mutate()
                    }
                }
                ViewUtils.tintDrawable(stationStatus.background, color)
            } else if (StringUtils.isNullOrEmpty(currentStatus)) {
                Log.w(
                    LOG_TAG,
                    "updateStationData: status text is empty for stationDatum $stationDatum"
                )
                stationStatus.visibility = View.GONE
            }
        }
        // Demo mode always shows the fixed demo date; the low-density branch adds a line break to
        // fit the two-line date view set up in init.
        val currentDateString: String = if (PreferenceHelper.isDemo()) {
            resources.getString(R.string.updated) + " " + TimeUtils.getDateStringFromLong(
                TimeUtils.demoDate
            )
        } else if (isNonTabletLowDensity) {
            resources.getString(R.string.updated) + "\n " + stationDatum.relativeDate
        } else {
            resources.getString(R.string.updated) + " " + stationDatum.relativeDate
        }
        (stationDate as AutofitTextView).setTextAndResetAutofit(currentDateString)
        dateContainer.visibility = View.VISIBLE
    }

    /**
     * Changes only the card background color; the text and gauge keep their colors.
     */
    fun setIsSelected(selected: Boolean) {
        Log.d(LOG_TAG, "setIsSelected $selected")
        val color =
            context.resources.getColor(if (selected) R.color.dark_blue else R.color.outdoor_list_blue)
        bgLayout.setBackgroundColor(color)
    }

    fun isShowLoading(): Boolean {
        return stationProgress.visibility == View.VISIBLE;
    }

    fun showLoading() {
        // INVISIBLE keeps the gauge's space in the layout, so the card does not change size while
        // loading.
        gaugeManager.gauge.visibility = View.INVISIBLE
        stationProgress.visibility = View.VISIBLE
    }

    fun hideLoading() {
        stationProgress.visibility = View.GONE;
        gaugeManager.gauge.visibility = View.VISIBLE
    }


    companion object {
        /**
         * This limit includes the ellipsis character added by updateStation.
         */
        private const val STATION_NAME_MAX_LENGTH = 30
        val LOG_TAG: String by lazy {
            StationSummaryView::class.java.simpleName
        }
    }
}
