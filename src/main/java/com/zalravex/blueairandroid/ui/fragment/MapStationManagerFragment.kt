/*
 * Drives a map popup that shows outdoor air data for a location and lets the user add, view, edit
 * or remove a station. Callers set `state` and push positions through either `updateStation`
 * overload. Each request goes through a throttled subject to the outdoor service off the main
 * thread, and the result comes back on the main thread to fill `stationView` and
 * `lastStationData`. Button clicks only emit on one of the exposed observables, chosen by `state`,
 * for the owner to act on. The location pipeline exists only between `onResume` and `onPause`, and
 * `rootView` must be inflated before `state` changes.
 */
package com.zalravex.blueairandroid.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BAStation
import com.zalravex.blueairandroid.models.BreezometerStation
import com.zalravex.blueairandroid.models.BreezometerStationData
import com.zalravex.blueairandroid.services.AnalyticsService
import com.zalravex.blueairandroid.services.OutdoorService
import com.zalravex.blueairandroid.ui.view.StationSummaryView
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.TimeUtils
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.lazy
import com.github.salomonbrys.kodein.with
import com.google.android.gms.maps.model.LatLng

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

class MapStationManagerFragment : Fragment() {

    /**
     * Receives a report when a location request takes five seconds or more.
     */
    private val analyticsService: AnalyticsService = Zalravex.kodein.instance()

    /**
     * Buttons per state: ADD is cancel/add, VIEW is remove/edit, EDIT is cancel/update, and SLEEP
     * gets no new titles and a disabled positive button.
     */
    enum class MapStationManagerState {
        SLEEP,
        ADD,
        VIEW,
        EDIT
    }

    /**
     * Emitted by the positive button in EDIT, pairing the focused station id with the newly
     * fetched station.
     */
    data class ReplaceEvent(val removeStationId: String, val addStation: BreezometerStation)

    /**
     * `delCache` stays true for free map positions and is false for saved stations, as sent by
     * `updateStation(BAStation)`.
     */
    private data class LocationInfoRequest(
            val latlng: LatLng,
            val delCache: Boolean = true
    )

    /**
     * Set true after the first displayed result and never reset, so later coordinate updates skip
     * the loading indicator.
     */
    private var hasData = false
    private val rxSubs: CompositeSubscription by lazy { CompositeSubscription() }
    val outdoorService by Zalravex.kodein.lazy.with(PreferenceHelper.isDemo()).instance<OutdoorService>()

    /**
     * Plain PublishSubjects keep nothing, so anything emitted while no one is subscribed, such as
     * before `onResume`, is lost.
     */
    private val updateLocPublisher by lazy { PublishSubject.create<LocationInfoRequest>() }
    private val cancelPublisher by lazy { PublishSubject.create<Boolean>() }
    private val editModePublisher by lazy { PublishSubject.create<String>() }
    private val editToViewModePublisher by lazy { PublishSubject.create<String>() }
    private val removePublisher by lazy { PublishSubject.create<String>() }
    private val replacePublisher by lazy { PublishSubject.create<ReplaceEvent>() }
    private val addPublisher by lazy { PublishSubject.create<BreezometerStation>() }


    val cancelObserver: Observable<Boolean>
        get() = cancelPublisher.asObservable()

    val addObserver: Observable<BreezometerStation>
        get() = addPublisher.asObservable()

    val editModeObserver: Observable<String>
        get() = editModePublisher.asObservable()

    val editToViewModeObserver: Observable<String>
        get() = editToViewModePublisher.asObservable()

    val removeObserver: Observable<String>
        get() = removePublisher.asObservable()

    val replaceObserver: Observable<ReplaceEvent>
        get() = replacePublisher.asObservable()

    var lastFocusedStationId: String? = null
        private set

    /**
     * The setter touches `stationView` and the buttons, so assigning it before `onCreateView`
     * fails on the uninitialized `rootView`.
     */
    var state: MapStationManagerState = MapStationManagerState.SLEEP
        set(value) {
            val oldState = field
            field = value

            if (oldState != state) {
                // Writes the backing field directly so the button-enabling setter is skipped and
                // `updateButtons` alone decides the button state.
                _lastStationData = null

                if (field == MapStationManagerState.SLEEP ||
                        field == MapStationManagerState.ADD) {
                    stationView.reset()

                    if (field == MapStationManagerState.SLEEP) {
                        lastFocusedStationId = null
                    }
                }

                updateButtons()
            }
        }

    private var _lastStationData: BreezometerStationData? = null

    /**
     * Only ADD and EDIT need fetched data to confirm, so only there does the positive button
     * follow whether data exists; VIEW keeps it enabled.
     */
    private var lastStationData: BreezometerStationData?
        get() = _lastStationData
        set(value) {
            _lastStationData = value
            if (state == MapStationManagerState.ADD || state == MapStationManagerState.EDIT) {
                rootView.findViewById<Button>(R.id.loc_popup_pos)!!.isEnabled = (_lastStationData != null)
            }
        }

    lateinit var rootView: View
    val stationView: StationSummaryView by lazy { rootView.findViewById<StationSummaryView>(R.id.station_popup_content)!! }

    companion object {
        val LOG_TAG: String by lazy { MapStationManagerFragment::class.java.simpleName }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a container the view is inflated against it for layout params but not attached;
        // without one it is inflated bare.
        rootView =
                if (container != null) {
                    inflater.inflate(R.layout.fragment_map_station_popup, container, false)
                } else {
                    inflater.inflate(R.layout.fragment_map_station_popup, null)

                }

        rootView.findViewById<Button>(R.id.loc_popup_neg)!!.setOnClickListener {
            onNegClick()
        }

        // Stays disabled until fetched data arrives or `updateButtons` enables it.
        rootView.findViewById<Button>(R.id.loc_popup_pos)!!.isEnabled = false
        rootView.findViewById<Button>(R.id.loc_popup_pos)!!.setOnClickListener {
            onPosClick()
        }

        return rootView
    }

    private fun startLocationChangeOberserver() {
        // Shared by the fetch step and both result handlers, and reset at each fetch so the
        // duration covers only the latest request.
        var startTime: Long = System.currentTimeMillis()
        // throttleLast emits only the newest request per 750 ms window. For example, requests at
        // 0, 200 and 600 ms send only the 600 ms one.
        rxSubs.add(updateLocPublisher
                .asObservable()
                .throttleLast(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .map { locReq ->
                    Log.d(LOG_TAG, "updateLocPublisher: thread = ${Thread.currentThread()}")
                    Log.d(LOG_TAG, "LatLng sent to breezo -> \nLat: ${locReq.latlng.latitude}\nLon: ${locReq.latlng.longitude}")
                    startTime = System.currentTimeMillis()
                    // Its return value, possibly null, is passed straight to the subscriber as the
                    // station data.
                    outdoorService.fetchLatestBreezometerStationData(locReq.latlng.latitude,
                            locReq.latlng.longitude,
                            locReq.delCache)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stationInfo ->
                    Log.d(LOG_TAG, "LatLng received from breezo -> \nLat: ${stationInfo?.station?.lat}\nLon: ${stationInfo?.station?.lon}")
                    Log.d(LOG_TAG, "updateLocPublisher success")
                    var endTime = System.currentTimeMillis()
                    // The duration is whole seconds by integer division, so 7300 ms reports 7,
                    // flagged as failed when no data came back.
                    if (endTime - startTime >= 5000) {
                        val durationSeconds = (endTime - startTime) / 1000
                        analyticsService.evtBreezoLongLocationRequest(durationSeconds, stationInfo == null)
                    }
                    when {
                        stationInfo != null -> {
                            lastStationData = stationInfo
                            updateUi(stationInfo)
                        }
                        else -> {
                            lastStationData = null
                            stationView.setBrokenStation()
                        }
                    }
                }, { e ->
                    Log.e(LOG_TAG, "updateLocPublisher fail", e)
                    Log.d(LOG_TAG, "setBrokenStation()")
                    var endTime = System.currentTimeMillis()
                    if (endTime - startTime >= 5000) {
                        val durationSeconds = (endTime - startTime) / 1000
                        analyticsService.evtBreezoLongLocationRequest(durationSeconds, true)
                    }
                    lastStationData = null
                    stationView.setBrokenStation()
                    // An error ends this subscription, so a new one is started to keep handling
                    // later location updates.
                    startLocationChangeOberserver()
                })
        )
    }

    override fun onResume() {
        super.onResume()
        startLocationChangeOberserver()
    }

    override fun onPause() {
        // `clear` unsubscribes but leaves the composite reusable, so the next `onResume` can add a
        // fresh pipeline.
        rxSubs.clear()
        super.onPause()
    }

    /**
     * In SLEEP nothing is emitted. VIEW and EDIT send the focused station id, which may be null if
     * none was focused.
     */
    private fun onNegClick() {
        when (state) {
            MapStationManagerState.ADD -> {
                cancelPublisher.onNext(true)
            }
            MapStationManagerState.VIEW -> {
                removePublisher.onNext(lastFocusedStationId)
            }
            MapStationManagerState.EDIT -> {
                editToViewModePublisher.onNext(lastFocusedStationId)
            }
            else -> {

            }
        }
    }

    /**
     * ADD and EDIT emit only when fetched data holds a station. EDIT expects a station focused
     * through `updateStation(BAStation)`, since the id is force-unwrapped.
     */
    private fun onPosClick() {
        when (state) {
            MapStationManagerState.ADD -> {
                lastStationData?.station?.let {
                    addPublisher.onNext(it)
                }
            }
            MapStationManagerState.VIEW -> {
                editModePublisher.onNext(lastFocusedStationId)
            }
            MapStationManagerState.EDIT -> {
                lastStationData?.station?.let {
                    replacePublisher.onNext(ReplaceEvent(lastFocusedStationId!!, it))
                }
            }
            else -> {

            }
        }
    }

    private fun updateButtons() {
        // Zero marks an unchanged title, so in SLEEP the buttons keep their previous text.
        var negButtonTitleRes: Int = 0
        var posButtonTitleRes: Int = 0
        var enablePos = false
        when (state) {
            MapStationManagerState.ADD -> {
                negButtonTitleRes = R.string.btn_cancel
                posButtonTitleRes = R.string.add_location
            }
            MapStationManagerState.VIEW -> {
                negButtonTitleRes = R.string.station_remove
                posButtonTitleRes = R.string.edit_location
                enablePos = true
            }
            MapStationManagerState.EDIT -> {
                negButtonTitleRes = R.string.btn_cancel
                posButtonTitleRes = R.string.update_location
                enablePos = false
            }
            else -> {

            }
        }

        if (negButtonTitleRes != 0) {
            val button = rootView.findViewById<Button>(R.id.loc_popup_neg)!!
            // Normalizes the case of the negative title, for example "REMOVE" becomes "Remove".
            button.text = rootView.resources.getString(negButtonTitleRes).lowercase().replaceFirstChar { it.titlecase() }
        }

        if (posButtonTitleRes != 0) {
            rootView.findViewById<Button>(R.id.loc_popup_pos)!!.text = rootView.resources.getString(posButtonTitleRes)
        }

        // ADD and EDIT start disabled. They become enabled through `lastStationData` once a fetch
        // returns data.
        rootView.findViewById<Button>(R.id.loc_popup_pos)!!.isEnabled = enablePos
    }

    /**
     * Ignored unless the user is placing or moving a location, so map movement in VIEW or SLEEP
     * triggers no fetch.
     */
    fun updateStation(lat: Double, lon: Double) {
        if (state != MapStationManagerState.ADD && state != MapStationManagerState.EDIT) {
            return
        }
        Log.d(LOG_TAG, "updateStation, hasData = ${hasData}, lat = ${lat}, lon = ${lon}")
        if (!hasData) {
            //if we don't have data yet show loading
            Log.d(LOG_TAG, "stationView.showLoading()")
            stationView.showLoading()
        }

        updateLocPublisher.onNext(LocationInfoRequest(LatLng(lat, lon)))
    }

    /**
     * Runs in any state and shows loading every time. The summary is redrawn only when a different
     * station is focused.
     */
    fun updateStation(station: BAStation) {
        Log.d(LOG_TAG, "updateStation, hasData = ${hasData}")
        stationView.showLoading()
        if (lastFocusedStationId != station.stationId) {
            stationView.updateStation(station)
            lastFocusedStationId = station.stationId
        }
        updateLocPublisher.onNext(LocationInfoRequest(LatLng(station.latitude.toDouble(),
                station.longitude.toDouble()), false))
    }

    private fun updateUi(stationDatum: BreezometerStationData) {
        // Results can arrive after the fragment is removed, so view updates happen only while it
        // is attached.
        if (isAdded() && !isDetached()) {
            Log.d(LOG_TAG, "updateUi, hasData = ${hasData}, isShowLoading() = ${stationView.isShowLoading()}")
            if (stationView.isShowLoading()) {
                stationView.hideLoading()
            }
            hasData = true
            stationView.updateStation(stationDatum.station.toBAStastion())
            val baStationDatum = stationDatum.toBAStationData()

            // An expired reading date shows the station as broken rather than displaying old data.
            if (TimeUtils.checkStationExpiredDate(baStationDatum.date)) {
                stationView.setBrokenStation()
            } else {
                stationView.updateStationData(baStationDatum)
            }
        }
    }
}
