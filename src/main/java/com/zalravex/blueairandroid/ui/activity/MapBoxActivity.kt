/*
 * Shows a Mapbox map where the user adds, views, edits and removes favourite stations, and can lay
 * heatmap images from BreezometerService over the visible area. onCreate starts the map
 * asynchronously. Once onMapReady runs, it sets up gestures, location tracking and listeners. From
 * then on, each camera-idle event snapshots the bounds and zoom and rebuilds the overlays:
 * whole-country tiles below zoom 8, high-resolution region tiles at 8 and above. Glide loads each
 * overlay bitmap, which then becomes an ImageSource plus a RasterLayer under the marker layer;
 * several maps and sets record what is loading, shown or cancellable. Stations appear as markers
 * keyed by id, and a bottom-sheet MapStationManagerFragment switched between ADD, VIEW, EDIT and
 * SLEEP reports user actions through observers. Those observers update markers, persist changes
 * through OutdoorService and set activity results for a focused station passed in the intent.
 */
package com.zalravex.blueairandroid.ui.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.FloatingActionButton
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Intent

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.event_busses.UserStationRemovedBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BAStation
import com.zalravex.blueairandroid.models.BreezometerBounds
import com.zalravex.blueairandroid.models.BreezometerCountry
import com.zalravex.blueairandroid.models.BreezometerHeatmap
import com.zalravex.blueairandroid.models.BreezometerHighResImgOverlayTile
import com.zalravex.blueairandroid.models.BreezometerStation
import com.zalravex.blueairandroid.services.BreezometerService
import com.zalravex.blueairandroid.services.OutdoorService
import com.zalravex.blueairandroid.ui.fragment.MapStationManagerFragment
import com.zalravex.blueairandroid.utilities.LocationUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.MapUtils
import com.zalravex.blueairandroid.utilities.ViewUtils
import com.zalravex.blueairandroid.utilities.WebViewUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.github.salomonbrys.kodein.factory
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.lazy
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.ImageSource
import com.mapbox.services.android.location.LostLocationEngine
import com.mapbox.services.android.telemetry.location.LocationEngine
import com.mapbox.services.android.telemetry.location.LocationEngineListener
import com.mapbox.services.android.telemetry.location.LocationEnginePriority
import com.mapbox.services.android.telemetry.permissions.PermissionsListener
import com.mapbox.services.android.telemetry.permissions.PermissionsManager
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import rx.Completable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Acts as its own LocationEngineListener and PermissionsListener. The location engine calls
 * onConnected and onLocationChanged, and the PermissionsManager created in enableLocationPlugin
 * calls onExplanationNeeded and onPermissionResult.
 */
class MapBoxActivity : BaseServiceActivity(), LocationEngineListener, PermissionsListener {

    companion object {
        val LOG_TAG: String by lazy { MapBoxActivity::class.java.simpleName }
        /**
         * Intent extra key used in two places: for the station to focus on when the activity
         * starts, and for the replacement station returned with RESULT_CODE_FOCUSED_UPDATED.
         */
        val KEY_BASTATION = "key_bastastion"
        val REQUEST_CODE_UPDATE_STATION = 301
        val RESULT_CODE_FOCUSED_UPDATED = 302
        val RESULT_CODE_FOCUSED_REMOVED = 303
        /**
         * Id of the style layer that holds point annotations. Both addCountryLayerToMap and
         * addRegionLayerToMap insert their RasterLayer below it, so station markers stay drawn
         * above the heatmap.
         */
        val MARKER_LAYER = "com.mapbox.annotations.points"
        /**
         * Text-field token in braces, which Mapbox reads as a reference to a feature property
         * rather than as literal text; onMapReady applies it to every layer of the style.
         */
        val CHINA_LANGUAGE_CODE = "{name_zh-Hans}"
    }

    /**
     * Overlay quality the map currently holds: false for country tiles, true for high-resolution
     * regions. clearMapOnQualityChange flips it each time the zoom snapshot crosses
     * HIGH_RES_ZOOM_THRES.
     */
    private var loadHighRes = false
    /**
     * Last position forwarded to the bottom-sheet fragment by onLocationChange; showAddBottomSheet
     * pushes it again whenever the add sheet opens.
     */
    private var lastLocation: LatLng? = null
    /**
     * Set when the intent carries a station. onConnected then skips the first jump to the user's
     * own position, so the camera stays on that station.
     */
    private var isStationFocused = false
    private var focusStation: BAStation? = null
    private var zoomInBtn: ImageButton? = null
    private var zoomOutBtn: ImageButton? = null
    private var myLocationBtn: ImageButton? = null
    private var heatmapToggleBtn: ImageButton? = null

    /**
     * Snapshot of the visible region, taken in onMapReady, at camera idle and when the heatmap is
     * switched back on. Tile selection and layer intersection tests read this copy rather than the
     * live camera.
     */
    private var currentMapBounds: LatLngBounds? = null
    /**
     * Zoom snapshot taken together with currentMapBounds. It stays 0.0 until the first camera-idle
     * or toggle, so any overlay work before then runs in country mode.
     */
    private var currentMapZoom: Double = 0.0
    /**
     * ZOOM_LEVEL_FOCUS is the lowest zoom gotoLocation(LatLng) will use. ZOOM_LEVEL_MY_LOCATION is
     * the close zoom for the user's position, a chosen station, or a point of interest from
     * search.
     */
    private val ZOOM_LEVEL_FOCUS: Double = 7.0
    private val ZOOM_LEVEL_MY_LOCATION: Double = 16.0
    /**
     * Zoom at which overlays switch from country tiles (below 8) to high-resolution region tiles
     * (8 and above).
     */
    private val HIGH_RES_ZOOM_THRES = 8f

    private var rootView: View? = null
    private var fabBtn: FloatingActionButton? = null
    private var breezoLogo: LinearLayout? = null
    private var pinIcon: ImageView? = null
    private var markerTut: TextView? = null
    private var searchAutoComplete: GeocoderAutoCompleteView? = null
    private var mapView: MapView? = null
    private var map: MapboxMap? = null
    private var permissionsManager: PermissionsManager? = null
    private var locationEngine: LocationEngine? = null
    private var locationPlugin: LocationLayerPlugin? = null
    private var myLocation: Location? = null
    /**
     * Set only inside onMapReady. Overlay methods and toggleHeatmap check it because map is null
     * before that callback.
     */
    private var mapIsReady = false
    private val breezometerService: BreezometerService by Zalravex.kodein.lazy.instance()
    /**
     * Resolved once, when the activity is constructed. The Kodein factory receives
     * PreferenceHelper.isDemo(), so a change of that flag only reaches a new activity instance.
     */
    private val outdoorService = Zalravex.kodein.factory<Boolean, OutdoorService>().invoke(PreferenceHelper.isDemo())
    /**
     * Holds only the event-bus subscription from subscribeEventBusses. It is cleared in onPause
     * and refilled in onResume, while the other streams go into lifecycleSubs.
     */
    private val serviceRequestSubscriptions = CompositeSubscription()
    /**
     * Latest heatmap built from fetched country data. It is null until the first successful fetch,
     * and while it is null updateHeatmapOverlay returns without drawing.
     */
    private var breezometerHeatmap: BreezometerHeatmap? = null
    /**
     * User toggle for the overlay. When false, camera-idle events skip overlay work, and Glide
     * results that still arrive are discarded instead of added.
     */
    private var heatmapEnabled = true

    /**
     * Lets onConnected centre on the user's location once; it becomes false after that first move.
     */
    private var initialZoom = true
    /**
     * Overlays actually added to the map, keyed by the tile they show. A tile counts as present
     * only once its RasterLayer is added, not when its source alone exists.
     */
    private val countryOverlays = HashMap<BreezometerCountry, RasterLayer>()
    private val regionOverlays = HashMap<BreezometerHighResImgOverlayTile, RasterLayer>()
    /**
     * Tiles with a Glide request in flight. updateHeatmapOverlay skips these so that a tile is not
     * requested twice while its bitmap is still loading.
     */
    private val loadingCountryOverlays = HashSet<BreezometerCountry>()
    private val loadingRegionOverlays = HashSet<BreezometerHighResImgOverlayTile>()
    /**
     * Glide targets of in-flight loads, kept so clearCountryLoading and clearRegionLoading can
     * cancel them; each load callback removes its own entry when it finishes or fails.
     */
    private val glideCountryTargetMap = HashMap<BreezometerCountry, Target<*>>()
    private val glideRegionTargetMap = HashMap<BreezometerHighResImgOverlayTile, Target<*>>()
    /**
     * Mode of the last updateHeatmapOverlay pass: true for countries, false for regions, null
     * after clearAllMapOverlayData. Comparing it with the previous value shows when the mode
     * changed, so that pending loads of the other kind can be cancelled.
     */
    private var currentOverlayIsCountry: Boolean? = null

    /**
     * stations holds every known favourite by id, while stationMarkers holds only the stations
     * drawn on the map. During editing a station stays in stations but is missing from
     * stationMarkers, and undoEditMode relies on that difference to redraw it.
     */
    private val stationMarkers = HashMap<String, Marker>()
    private val stations = HashMap<String, BAStation>()
    /**
     * Ids of the sources and layers this activity has added. They let removal go one by one, and
     * they let load callbacks detect a source or layer that is already present.
     */
    private val mapLayers = mutableSetOf<String>()
    private val mapSources = mutableSetOf<String>()

    // Bottom sheet
    private var mBottomSheetBehaviour: BottomSheetBehavior<View>? = null
    private var stationPopupFragment: MapStationManagerFragment? = null

    /**
     * Milliseconds, used twice: as the debounce before taskUpdateStationFromMapCamera runs after
     * camera movement, and as the easeCamera duration in gotoLocation.
     */
    private val MAP_MOVE_UPDATE_STATION_DELAY = 1000

    /**
     * Layer and source ids come from the tile itself, so the same tile maps to the same ids on
     * every load and removal. For example, a country named X gets layer X-layer and source
     * X-source; region ids use imagePath instead of a name.
     */
    private fun getCountryLayerId(country: BreezometerCountry): String {
        return country.name + "-layer"
    }

    private fun getRegionLayerId(region: BreezometerHighResImgOverlayTile): String {
        return region.imagePath + "-layer"
    }

    private fun getCountrySourceId(country: BreezometerCountry): String {
        return country.name + "-source"
    }

    private fun getRegionSourceId(region: BreezometerHighResImgOverlayTile): String {
        return region.imagePath + "-source"
    }

    /**
     * Reads an optional focused station, starts map loading and builds the views. Map-dependent
     * setup waits for onMapReady, but initUIComponents and initBottomSheet run right here, so
     * their listeners must cope with map still being null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mapbox)

        val starter = intent
        // A station in the intent puts the screen into focused mode. The camera centres on it when
        // the location engine starts, and its view sheet opens once the favourites have loaded.
        if (starter.hasExtra(KEY_BASTATION)) {
            focusStation = starter.getParcelableExtra(KEY_BASTATION)
            isStationFocused = true
        }

        // Registers the access token with Mapbox; searchAutoComplete later reads the same token
        // back through Mapbox.getAccessToken().
        Mapbox.getInstance(this, resources.getString(R.string.mapbox_auth_key))
        if (LocationUtils.checkPermission(this)) {
            map?.isMyLocationEnabled = true
        }

        mapView = findViewById(R.id.mapView) as MapView?
        mapView?.onCreate(savedInstanceState)
        // Until this callback runs, map is null and mapIsReady is false.
        mapView?.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapIsReady = true
                Log.d(LOG_TAG, "onMapReady")
                this@MapBoxActivity.map = mapboxMap

                // Zoom controls, rotation, tilt and the compass are turned off. Zooming stays
                // possible through gestures and through the activity's own zoom buttons.
                val uiSettings = map!!.getUiSettings()
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isZoomGesturesEnabled = true
                uiSettings.isRotateGesturesEnabled = false
                uiSettings.isTiltGesturesEnabled = false
                uiSettings.isCompassEnabled = false

                // enableLocationPlugin dereferences map with !!, so it can only run after map has
                // been assigned above.
                enableLocationPlugin()

                // log each style layer and show its labels with their Simplified Chinese names
                val arr = this@MapBoxActivity.map!!.layers
                for (l in arr) {
                    Log.d(LOG_TAG, "LAYER NAME IS: " + l.id + "\nLAYER " + l.visibility)
                    l.setProperties(PropertyFactory.textField(CHINA_LANGUAGE_CODE))
                }

                // Takes the initial visible region, so the layer-adding methods have bounds to
                // test against before the first camera-idle event.
                var projection = this@MapBoxActivity.map!!.projection
                currentMapBounds = projection.visibleRegion.latLngBounds

                // Listeners are attached before updateToggleHeatMap makes its first overlay
                // attempt. That attempt returns early if no heatmap data has arrived yet; the
                // fetch started in onResume triggers drawing later.
                initMapListeners()

                updateToggleHeatMap()
            }
        })

        // Placeholder location: the focused station's position when there is one, otherwise a
        // fixed pair of coordinates.
        myLocation = Location("")
        val stationPosition = focusStation?.position
        if(stationPosition != null) {
            myLocation?.latitude = stationPosition.latitude
            myLocation?.longitude = stationPosition.longitude
        } else {
            myLocation?.latitude = 59.334591
            myLocation?.longitude = 18.0632400
        }

        // initBottomSheet provides stationPopupFragment, which registerUIListeners dereferences
        // later in onResume.
        initUIComponents()
        initBottomSheet()
    }

    /**
     * Looks up views, wires the click handlers and configures geocoder search. Picking a search
     * result moves the camera, makes that point the candidate station location and opens the add
     * sheet.
     */
    fun initUIComponents() {

        rootView = findViewById(R.id.layout_activity_mapbox)

        fabBtn = findViewById(R.id.fab_add_mb) as FloatingActionButton?
        pinIcon = findViewById(R.id.pin_icon) as ImageView?
        markerTut = findViewById<View>(R.id.txt_marker_tut) as TextView
        markerTut?.setTypeface(null, Typeface.BOLD)
        breezoLogo = findViewById<View>(R.id.logo_holder) as LinearLayout
        breezoLogo?.setOnClickListener(breezoLogoClickListener)
        searchAutoComplete = findViewById<View>(R.id.search_autoComplete) as GeocoderAutoCompleteView
        searchAutoComplete?.setAccessToken(Mapbox.getAccessToken())

        // Limits geocoder suggestions to these place types.
        val searchTypes = mutableListOf("address", "country", "neighborhood", "place", "poi")
        searchAutoComplete?.setTypes(searchTypes.toTypedArray())

        searchAutoComplete?.setOnFeatureListener(object : GeocoderAutoCompleteView.OnFeatureListener {
            override fun onFeatureClick(feature: CarmenFeature?) {
                ViewUtils.hideSoftKeyboard(rootView!!)
                val position = feature!!.asPosition()

                val bbox = feature.bbox
                // The feature's bounding box is read with indices 0 and 2 as longitudes and 1 and
                // 3 as latitudes, the west-south-east-north order of GeoJSON. A box of [10.0,
                // 50.0, 11.0, 51.0] gives corners (50, 10) and (51, 11), and the camera then fits
                // that area.
                if(bbox != null && bbox.size > 0) {
                    for(it in bbox.indices) {
                        Log.d(LOG_TAG, "BBOX index " + it + " is: " + bbox[it])
                    }
                    val bounds = LatLngBounds.Builder()
                            .include(LatLng(bbox[1], bbox[0]))
                            .include(LatLng(bbox[3], bbox[2]))
                            .build()
                    gotoSearchLocation(bounds)
                } else {
                    val placeType = feature.placeType
                    // Without a box, a point of interest zooms in to 16. Other place types go
                    // through gotoLocation(LatLng), which keeps the current zoom unless it is
                    // below 7.
                    if(placeType.contains("poi")) {
                        gotoLocation(LatLng(position.latitude, position.longitude), ZOOM_LEVEL_MY_LOCATION)
                    } else {
                        gotoLocation(LatLng(position.latitude, position.longitude))
                    }
                }
                // The feature's centre point, not its box, becomes the station location shown in
                // the add sheet.
                onLocationChange(LatLng(position.latitude, position.longitude))
                showAddBottomSheet()
            }
        })
        heatmapToggleBtn = findViewById<View>(R.id.heatmap_toggle_btn) as ImageButton
        myLocationBtn = findViewById<View>(R.id.location_toggle_btn) as ImageButton
        zoomInBtn = findViewById<View>(R.id.zoom_in_btn) as ImageButton
        zoomOutBtn = findViewById<View>(R.id.zoom_out_btn) as ImageButton

        fabBtn?.setOnClickListener(fabClickListener)
        zoomInBtn?.setOnClickListener(zoomClickListener)
        zoomOutBtn?.setOnClickListener(zoomClickListener)
        myLocationBtn?.setOnClickListener(locationClickListener)
        heatmapToggleBtn?.setOnClickListener(heatmapToggleClickListener)

        //Check if user has clicked on the marker at least once
        checkMarkerFirstTime()
    }


    /**
     * Attaches the map listeners and loads the user's favourite stations. It is called from
     * onMapReady, so map is already set when these callbacks fire.
     */
    fun initMapListeners() {

        map?.addOnCameraIdleListener(object : MapboxMap.OnCameraIdleListener{
            // With the heatmap off nothing is captured here; toggleHeatmap takes a fresh bounds
            // and zoom snapshot when the heatmap is switched back on.
            override fun onCameraIdle() {
                Log.d(LOG_TAG, "camera idle")
                if (heatmapEnabled) {
                    currentMapBounds = map!!.projection.visibleRegion.latLngBounds
                    currentMapZoom = map!!.cameraPosition!!.zoom
                    clearMapOnQualityChange()
                    updateHeatmapOverlay()
                }
            }
        })

        // A long press makes that point the new station location, opens the add sheet and marks
        // the marker tutorial as seen.
        map?.setOnMapLongClickListener(object : MapboxMap.OnMapLongClickListener{
            override fun onMapLongClick(latLng: LatLng) {
                gotoLocation(latLng)
                onLocationChange(latLng)
                showAddBottomSheet()
                setMarkerFirstTime()
            }
        })

        map?.addOnCameraMoveListener(object : MapboxMap.OnCameraMoveListener{
            override fun onCameraMove() {
                Log.v(LOG_TAG, "setOnCameraMoveListener, cam pos = " + map?.cameraPosition)
                // Debounce: each camera move cancels the pending update and, while the pin is
                // visible, schedules a new one. The station location is therefore read once, 1000
                // ms after movement stops.
                handler.removeCallbacks(taskUpdateStationFromMapCamera) // removes the previous action
                if(shouldTrackStation()) {
                    handler.postDelayed(taskUpdateStationFromMapCamera, MAP_MOVE_UPDATE_STATION_DELAY.toLong())
                } else {
                    Log.v(LOG_TAG, "taskUpdateStation execute ignore")
                }
            }
        })

        map?.setOnMarkerClickListener(object : MapboxMap.OnMarkerClickListener{
            override fun onMarkerClick(marker: Marker) : Boolean {
                Log.d(LOG_TAG, "onMarkerClick")
                // Markers carry their station id as title (set in addLocationMarkerToMap), which
                // leads straight to the station; the !! requires that title to be a key of
                // stations. Returning true consumes the click.
                val station: BAStation = stations[marker.title]!!
                showViewBottomSheet(station)
                return true
            }
        })

        showLoading(window.decorView.rootView,false)
        // The load runs on the computation scheduler, and results come back on the main thread,
        // where markers can be added to the map.
        lifecycleSubs.add(outdoorService.getFavouriteStationsForActiveUserAsync()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<List<BAStation>> {
                    Log.d(LOG_TAG, "getFavouriteStationsForActiveUserAsync success: " + it)
                    // Both id maps are emptied before the list is added, so the loaded favourites
                    // replace earlier entries. The focused station's sheet opens only afterwards,
                    // and showViewBottomSheet adds its marker if the station is not among the
                    // favourites.
                    stationMarkers.clear()
                    stations.clear()
                    addLocationMarkers(it)
                    hideLoading(true)
                    if(focusStation != null) {
                       showViewBottomSheet(focusStation!!)
                    }
                }, Action1<Throwable> {
                    Log.e(LOG_TAG, "getFavouriteStationsForActiveUserAsync failed", it)
                    hideLoading(true)
                }))
    }

    // Callbacks for ui comp
    private val fabClickListener = View.OnClickListener { v ->
            when (v.id) {
                // Takes the current camera centre as the candidate location, so a new station
                // starts wherever the map is looking.
                R.id.fab_add_mb -> {
                    map?.getCameraPosition()?.target?.let{ onLocationChange(it) }
                    showAddBottomSheet()
                    setMarkerFirstTime()
                }
            }
        }

    /**
     * Each button steps one zoom level with animation; while map is still null, nothing happens.
     */
    private val zoomClickListener = View.OnClickListener {v ->
        when (v.id) {
            R.id.zoom_in_btn -> {
                map?.animateCamera(CameraUpdateFactory.zoomIn())
            }

            R.id.zoom_out_btn -> {
                map?.animateCamera(CameraUpdateFactory.zoomOut())
            }
        }
    }

    private val heatmapToggleClickListener = View.OnClickListener { v ->
    run {
        when (v.id) {
            R.id.heatmap_toggle_btn -> {
                toggleHeatmap()
            }
        }
    }
    }

    /**
     * Opens an external page from the logo. With location permission and a ready map,
     * breezo_location_link is filled with the visible region's centre latitude and longitude as
     * strings; otherwise breezo_default_link is used. Chrome Custom Tabs are preferred; if they
     * are not supported, a web view covering the whole content area is added instead.
     */
    private val breezoLogoClickListener = View.OnClickListener { v ->

        val breezo_default_link = resources.getString(R.string.breezo_default_link)
        val breezo_location_link: String
        val context = v.context
        val viewLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)

        if (LocationUtils.checkPermission(context)) {

            var url = breezo_default_link
            if (map != null && map!!.projection != null) {
                breezo_location_link = resources.getString(R.string.breezo_location_link)
                url = String.format(breezo_location_link, map!!.projection!!.visibleRegion.latLngBounds.center.latitude.toString(), map!!.projection.visibleRegion.latLngBounds.center.longitude.toString())
            }

            if (WebViewUtils.isChromeCustomTabsSupported(context)) {
                Log.d(LOG_TAG, "URL: " + url)
                WebViewUtils.launchChromeCustomTab(context, url)
            } else {
                val webView = WebViewUtils.launchStandardWebView(context, url)
                this@MapBoxActivity.addContentView(webView, viewLp)
            }
        } else {
            if (WebViewUtils.isChromeCustomTabsSupported(context)) {
                WebViewUtils.launchChromeCustomTab(context, breezo_default_link)
            } else {
                val webView = WebViewUtils.launchStandardWebView(context, breezo_default_link)
                this@MapBoxActivity.addContentView(webView, viewLp)
            }
        }
    }

    private val locationClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.location_toggle_btn -> {
                gotoMyLocation()
            }
        }
    }

    /**
     * Binds the bottom-sheet behaviour to the station popup layout and keeps a reference to the
     * fragment inside it.
     */
    fun initBottomSheet(){
        mBottomSheetBehaviour = BottomSheetBehavior.from(findViewById(R.id.station_popup_layout))

        //set callback for changes
        mBottomSheetBehaviour?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.d("MEW", "onStateChanged: newState = " + newState + ", STATE_HIDDEN = " + BottomSheetBehavior.STATE_HIDDEN)
                // Hiding and collapsing both count as cancelling: the edited station's marker is
                // restored and the pin is hidden. dismissBottomSheet sets the fragment to SLEEP
                // before hiding, so for its own dismissals the undo here finds no EDIT state.
                if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    onCancelledBottomSheet()
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
         // Looked up once. registerUIListeners dereferences it with !!, so the layout must contain
         // this fragment.
         stationPopupFragment = supportFragmentManager.findFragmentById(R.id.station_popup_fragment_mb) as MapStationManagerFragment
    }

    /**
     * Subscribes to the fragment's six event streams: cancel, add, remove, replace, enter edit and
     * leave edit. The handlers update markers and the stations map, persist changes through
     * addBreezometerStation or removeBreezometerStation where needed, and dismiss or switch the
     * sheet.
     */
    private fun registerUIListeners() {
        lifecycleSubs.add(stationPopupFragment?.cancelObserver!!
                .subscribe(Action1<Boolean> { dismissBottomSheet() },
                        Action1<Throwable> { t -> Log.e(LOG_TAG, "cancelObserver failed", t) }))

        lifecycleSubs.add(stationPopupFragment?.addObserver!!
                .subscribe(Action1<BreezometerStation> { it ->
                    Log.d(LOG_TAG, "addObserver: station " + it.stationId + ", existing stations = " + stations.keys)
                    // The station id is turned into a string with "" + so that it matches the keys
                    // of stations. A duplicate id adds nothing, but the sheet is still dismissed.
                    if (!stations.containsKey("" + it.stationId)) {
                        // The marker is placed at the camera centre: copyWithCoords replaces the
                        // station's coordinates before conversion to BAStation.
                        // addBreezometerStation, however, persists the station object as it
                        // arrived.
                        val uiCoords = map!!.cameraPosition!!.target
                        addLocationMarker(it.copyWithCoords(uiCoords.latitude, uiCoords.longitude).toBAStastion())
                        addBreezometerStation(it)
                    } else {
                        Log.d(LOG_TAG, "addObserver: station " + it.stationId + " is duplicate -- do not add")
                    }
                    dismissBottomSheet()
                }, Action1<Throwable> { t -> Log.e(LOG_TAG, "addObserver failed", t) }))

        // Removing a station drops its marker and local entry and deletes the favourite remotely.
        // If it is the station passed in the intent, the caller receives
        // RESULT_CODE_FOCUSED_REMOVED.
        lifecycleSubs.add(stationPopupFragment?.removeObserver!!.subscribe(Action1<String> { stationId ->
            removeLocationMarker(stationId)
            removeBreezometerStation(stationId)
            dismissBottomSheet()
            if(focusStation != null) {
                if(focusStation?.stationId == stationId) {
                    setResult(RESULT_CODE_FOCUSED_REMOVED)
                }
            }
        }, Action1<Throwable> { t -> Log.e(LOG_TAG, "removeObserver failed", t) }))

        // A replace swaps one station for another in a single step. When the replaced id is the
        // focused station, the caller receives RESULT_CODE_FOCUSED_UPDATED, with the new station
        // under KEY_BASTATION.
        lifecycleSubs.add(stationPopupFragment?.replaceObserver!!.subscribe(Action1<MapStationManagerFragment.ReplaceEvent> { (removeStationId, addStation) ->
            removeLocationMarker(removeStationId)
            removeBreezometerStation(removeStationId)
            addLocationMarker(addStation.toBAStastion())
            addBreezometerStation(addStation)
            // Passing false skips undoEditMode. That step would try to redraw a marker for the old
            // id, which removeBreezometerStation has just deleted from stations.
            dismissBottomSheet(false)
            if(focusStation != null) {
                if(focusStation?.stationId == removeStationId) {
                    val data = Intent()
                    data.putExtra(KEY_BASTATION, addStation.toBAStastion())
                    setResult(RESULT_CODE_FOCUSED_UPDATED, data)
                }
            }
        }, Action1<Throwable> { t -> Log.e(LOG_TAG, "replaceObserver failed", t) }))

        // Entering edit mode needs the id to be in stations; the same holds for returning to view
        // mode below.
        lifecycleSubs.add(stationPopupFragment?.editModeObserver!!.subscribe(Action1<String> { s ->
            val station: BAStation = stations[s]!!
            showEditBottomSheet(station)
        }, Action1<Throwable> { t -> Log.e(LOG_TAG, "editModeObserver failed", t) }))

        lifecycleSubs.add(stationPopupFragment?.editToViewModeObserver!!.subscribe(Action1<String> { s ->
            val station: BAStation = stations[s]!!
            showViewBottomSheet(station)
        }, Action1<Throwable> { t -> Log.e(LOG_TAG, "editToViewModeObserver failed", t) }))
    }

    /**
     * Fetches country data and builds a BreezometerHeatmap from it. The overlay is redrawn only
     * when the new heatmap differs from the held one by equals, so an unchanged fetch after
     * onResume causes no extra work.
     */
    private fun fetchBreezometerData() {

        lifecycleSubs.add(breezometerService.fetchBreezometerData()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<List<BreezometerCountry>> { breezometerCountries ->
                            Log.d(LOG_TAG, "fetchBreezometerData success, breezometerCountries = " + breezometerCountries)
                            val nuHeatmap = BreezometerHeatmap(breezometerCountries)
                            if (breezometerHeatmap == null || nuHeatmap != breezometerHeatmap) {
                                breezometerHeatmap = nuHeatmap
                                if (heatmapEnabled) {
                                    updateHeatmapOverlay()
                                }
                            }

                        }, Action1<Throwable> { t -> Log.e(LOG_TAG, "fetchBreezometerData failed", t) }))
    }

    /**
     * Single place where a chosen location is recorded and forwarded to the fragment as the
     * station's coordinates.
     */
    private fun onLocationChange(latLng: LatLng) {
        lastLocation = latLng

        stationPopupFragment?.updateStation(latLng.latitude, latLng.longitude)
    }

    /**
     * Keeps the current zoom unless it is below ZOOM_LEVEL_FOCUS. For example, at zoom 4 the
     * camera goes to 7, and at zoom 12 it stays at 12. Requires a ready map.
     */
    private fun gotoLocation(latLng: LatLng) {

        Log.d(LOG_TAG, "MAP ZOOM LEVEL: " + map!!.cameraPosition.zoom)
        val zoomFocus = Math.max(map!!.cameraPosition.zoom.toDouble(), ZOOM_LEVEL_FOCUS)
        gotoLocation(latLng, zoomFocus)
    }

    private fun gotoSearchLocation(bounds: LatLngBounds){

        // Fits the bounds into the view with 50 px padding and moves there at once, without
        // animation.
        map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
    }

    private fun gotoLocation(latLng: LatLng, zoom: Double) {

        val position = CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .build()

        // Eases over 1000 ms, the same value the camera-move debounce uses.
        map?.easeCamera(CameraUpdateFactory.newCameraPosition(position), MAP_MOVE_UPDATE_STATION_DELAY, true)
    }

    /**
     * Does nothing when the location engine does not exist or has no fix yet.
     */
    fun gotoMyLocation() {
        val myLoc: Location? = locationEngine?.lastLocation
        if (myLoc != null) {
            setCameraPosition(myLoc)
        }
    }

    private fun setCameraPosition(location: Location) {

        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(location.latitude, location.longitude), ZOOM_LEVEL_MY_LOCATION))
    }

    /**
     * Without permission, this method asks for it, and onPermissionResult calls it again once
     * permission is granted. With permission, it starts the engine and attaches the
     * LocationLayerPlugin, which draws the user's position on the map.
     */
    @SuppressLint("MissingPermission")
    fun enableLocationPlugin() {
        if (LocationUtils.checkPermission(this)) {
            initializeLocationEngine()
            locationPlugin = LocationLayerPlugin(mapView!!, map!!, locationEngine)
            locationPlugin?.setLocationLayerEnabled(18)
        } else {
            permissionsManager = PermissionsManager(this)
            permissionsManager?.requestLocationPermissions(this)
        }
    }

    /**
     * Activates a high-accuracy engine and picks the first camera target. The focused station
     * comes first, at zoom 16. Otherwise the engine's last known fix is used, with at least zoom
     * 7. Otherwise it waits for the first fix through onLocationChanged.
     */
    @SuppressLint("MissingPermission")
    fun initializeLocationEngine() {
        locationEngine = LostLocationEngine(this)
        locationEngine?.priority = LocationEnginePriority.HIGH_ACCURACY
        locationEngine?.activate()

        val lastLocation = locationEngine?.lastLocation

        val focusCoords = focusStation?.position
        if(focusCoords != null) {
            gotoLocation(MapUtils.convertToMapBoxLatLng(focusCoords), ZOOM_LEVEL_MY_LOCATION)
        } else if (lastLocation != null) {
            gotoLocation(LatLng(lastLocation.latitude, lastLocation.longitude))
        } else {
            locationEngine?.addLocationEngineListener(this)
        }
    }

    /**
     * Works as a one-shot: after moving to the first non-null fix the listener removes itself, so
     * later fixes do not move the camera.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            gotoLocation(LatLng(location.latitude, location.longitude))
            locationEngine?.removeLocationEngineListener(this)
        }
    }

    // drop all overlays when the zoom crosses the threshold between country tiles and high-res regions
    fun clearMapOnQualityChange() {
        // Clears the overlays when the zoom snapshot and loadHighRes disagree. With the flag false
        // and zoom 9, the second clause holds: everything is cleared and the flag becomes true. A
        // later zoom of 6 then hits the first clause and flips it back. Zoom 7.5 with the flag
        // false changes nothing.
        if (currentMapZoom < HIGH_RES_ZOOM_THRES && loadHighRes || currentMapZoom >= HIGH_RES_ZOOM_THRES && !loadHighRes) {
            clearAllMapOverlayData()
            loadHighRes = !loadHighRes
        }
    }

    fun showPinIcon() {
        pinIcon?.setVisibility(View.VISIBLE)
    }

    fun hidePinIcon() {
        pinIcon?.setVisibility(View.INVISIBLE)
    }

    /**
     * The pin is shown by showAddBottomSheet and showEditBottomSheet, and hidden by
     * showViewBottomSheet and onCancelledBottomSheet. Camera movement therefore updates the
     * station location only while a location is being chosen.
     */
    fun shouldTrackStation() : Boolean {
        return pinIcon?.getVisibility() == View.VISIBLE
    }

    /**
     * Opens the sheet in ADD mode with the pin visible, so panning the map keeps moving the
     * candidate location.
     */
    fun showAddBottomSheet(){
        showPinIcon()
        stationPopupFragment?.state = MapStationManagerFragment.MapStationManagerState.ADD
        lastLocation?.let{ stationPopupFragment?.updateStation(it.latitude, lastLocation!!.longitude) }
        _showBottomSheet()
    }

    /**
     * Runs from the bottom-sheet callback whenever the sheet is hidden or collapsed.
     */
    fun onCancelledBottomSheet() {
        undoEditMode()
        hidePinIcon()
    }

    fun _showBottomSheet() {
        mBottomSheetBehaviour?.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    fun dismissBottomSheet() {
        dismissBottomSheet(true)
    }

    /**
     * Callers that have already replaced the edited station pass false, so the old station is not
     * redrawn.
     */
    fun dismissBottomSheet(doUndoEditMode : Boolean) {
        if (doUndoEditMode) undoEditMode()
        stationPopupFragment?.state = MapStationManagerFragment.MapStationManagerState.SLEEP
        mBottomSheetBehaviour?.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    // restore the previously hidden station if this is being undone
    fun undoEditMode() {
        // Acts only in EDIT mode, where showEditBottomSheet removed the station's marker. If the
        // last focused station has no marker, it is drawn again from stations; the !! expects that
        // id to still be present.
        if (stationPopupFragment?.state == MapStationManagerFragment.MapStationManagerState.EDIT) {
            val stationId: String? = stationPopupFragment?.lastFocusedStationId
            if (stationId != null && !stationMarkers.containsKey(stationId)) {
                val station : BAStation = stations[stationId]!!

                addLocationMarker(station)
            }
        }
    }


    /**
     * Switches to VIEW for one station. A pending edit is restored first, the marker is added if
     * missing, the camera centres on the station at zoom 16, and the pin is hidden so panning no
     * longer changes the location.
     */
    fun showViewBottomSheet(station : BAStation) {
        undoEditMode()

        // if this is coming from search for station on focus, need to add it first
        if (!stationMarkers.containsKey(station.stationId)) {
            addLocationMarker(station)
        }

        val coords = station.position
        gotoLocation(MapUtils.convertToMapBoxLatLng(coords), ZOOM_LEVEL_MY_LOCATION)
        hidePinIcon()
        stationPopupFragment?.state = MapStationManagerFragment.MapStationManagerState.VIEW
        stationPopupFragment?.updateStation(station)
        _showBottomSheet()
    }

    /**
     * In EDIT mode the camera centres on the station with at least zoom 7. From then on, camera
     * moves update its location through taskUpdateStationFromMapCamera.
     */
    fun showEditBottomSheet(station: BAStation) {

        val stationId = station.stationId

        // the pin icon stands in for the station's marker while editing
        removeLocationMarker(stationId)

        val coords = station.position
        gotoLocation(MapUtils.convertToMapBoxLatLng(coords))
        showPinIcon()
        stationPopupFragment?.state = MapStationManagerFragment.MapStationManagerState.EDIT
        stationPopupFragment?.updateStation(station)

        _showBottomSheet()
    }

    // updates the station location from the map point under the pin icon
    private val taskUpdateStationFromMapCamera = Runnable {
        Log.d(LOG_TAG, "taskUpdateStationFromMapCamera execute: cam pos = " + map?.cameraPosition)
        // Reads the map coordinate at the pin's horizontal centre, one sixth of its height below
        // its top. For example, a pin at x=100, y=200 with width 40 and height 60 gives screen
        // point (120, 210). The x and y values below are only logged.
        val p = map?.projection?.fromScreenLocation(PointF(pinIcon!!.x + pinIcon!!.width / 2f, pinIcon!!.y + pinIcon!!.height / 6f))
        val x = pinIcon?.let { it.x + it.width / 2f }
        val y = pinIcon?.let { it.y + it.height }
        Log.d(LOG_TAG, "taskUpdateStationFromMapCamera execute: pin x,y pos = " + x + ", " + y)
        onLocationChange(p!!)
    }

    /**
     * Flips the toggle. When switching on with a ready map, it takes a fresh bounds and zoom
     * snapshot and rechecks the quality mode before updateToggleHeatMap draws. When switching off,
     * updateToggleHeatMap clears everything.
     */
    fun toggleHeatmap() {
        Log.d(LOG_TAG, "toggleHeatmap from " + heatmapEnabled + " to " + !heatmapEnabled)
        heatmapEnabled = !heatmapEnabled
        if (heatmapEnabled && mapIsReady) {
            currentMapBounds = map!!.projection.visibleRegion.latLngBounds
            currentMapZoom = map!!.cameraPosition!!.zoom
            clearMapOnQualityChange()
        }
        updateToggleHeatMap()
    }

    /**
     * The icon shows what the button will do next: the disable icon appears while the overlay is
     * on.
     */
    private fun updateToggleHeatMapBttn() {
        val res: Int
        if (heatmapEnabled) {
            res = R.drawable.ic_disable_overlay_24dp
        } else {
            res = R.drawable.ic_enable_overlay_24dp
        }
        heatmapToggleBtn?.setImageDrawable(resources.getDrawable(res))
    }

    /**
     * Keeps the button icon and the map in step with heatmapEnabled: on redraws the overlay from
     * the current snapshot, off removes all overlay data.
     */
    private fun updateToggleHeatMap() {
        updateToggleHeatMapBttn()
        Log.d(LOG_TAG, "updateToggleHeatMap heatmapEnabled = " + heatmapEnabled)
        if (heatmapEnabled) {
            updateHeatmapOverlay()
        } else {
            clearAllMapOverlayData()
        }
    }


    /**
     * The map is copied and the original emptied before the loop, so load callbacks that remove
     * their own entries cannot change what the loop iterates. Each pending request is cancelled
     * and its tile leaves the loading set, so a later update can request it again.
     */
    private fun clearRegionLoading() {
        if (glideRegionTargetMap.isEmpty()) return
        val targetMap = HashMap(glideRegionTargetMap)
        glideRegionTargetMap.clear()
        for ((key, value) in targetMap) {
            Log.d(LOG_TAG, "clearRegionLoading " + key.imagePath)
            Glide.clear(value)
            loadingRegionOverlays.remove(key)
        }
        targetMap.clear()
    }

    /**
     * Same steps as clearRegionLoading, applied to country tiles.
     */
    private fun clearCountryLoading() {
        if (glideCountryTargetMap.isEmpty()) return
        val targetMap = HashMap(glideCountryTargetMap)
        glideCountryTargetMap.clear()
        for ((key, value) in targetMap) {
            Log.d(LOG_TAG, "clearCountryLoading " + key.name)
            Glide.clear(value)
            loadingCountryOverlays.remove(key)
        }
        targetMap.clear()
    }

    /**
     * Cancels pending loads, removes every tracked layer and source, forgets the shown overlays,
     * and clears the map while keeping station markers. Resetting currentOverlayIsCountry to null
     * makes the next update treat its mode as new.
     */
    private fun clearAllMapOverlayData() {

        // Before the map is ready nothing is removed, and the pending-load maps are left as they
        // are.
        if (!mapIsReady) return

        clearRegionLoading()
        clearCountryLoading()

        // Layers are removed before the sources they read from.
        removeLayersFromMap()
        removeSourcesFromMap()

        regionOverlays.clear()
        countryOverlays.clear()
        clearMapExceptMarkers()
        currentOverlayIsCountry = null
    }

    /**
     * Brings the overlay in line with the current snapshot. Tiles in view that are neither shown
     * nor loading start loading, and shown tiles no longer in view lose their layer and source.
     * Loads finish asynchronously, so new layers appear later through the Glide callbacks.
     */
    private fun updateHeatmapOverlay() {
        Log.d(LOG_TAG, "updateHeatmapOverlay: mapIsReady = " + mapIsReady + ", breezometerHeatmap.notNull() = " + (null != breezometerHeatmap))
        if (!mapIsReady || null == breezometerHeatmap) {
            Log.i(LOG_TAG, "Breezometer Heatmap not ready.")
            return
        }

        val heatmap = breezometerHeatmap!!
        // The previous mode is kept so that a switch between countries and regions can cancel
        // pending loads of the old kind.
        val lastOverlayIsCountry = currentOverlayIsCountry
        if (currentMapZoom < HIGH_RES_ZOOM_THRES) {
            currentOverlayIsCountry = true
            if (currentOverlayIsCountry!! != lastOverlayIsCountry) {
                clearRegionLoading()
            }
            val bounds = MapUtils.convertToGoogleLatLngBounds(currentMapBounds!!)
            val countries = MapUtils.getDisplayCountries(bounds, heatmap)
            // When no country is in view, the removal loop is skipped as well, so country overlays
            // already on the map stay there. The region branch below behaves the same way.
            if (countries.size > 0) {
                for (country in countries) {
                    if (!countryOverlays.containsKey(country) && !loadingCountryOverlays.contains(country)) {
                        Log.d(LOG_TAG, "adding: " + country.name)
                        loadCountryTile(country)
                    }
                }

                // A copy is iterated because entries are removed from countryOverlays inside the
                // loop; regionOverlaysCopy serves the same purpose below.
                val countryOverlaysCopy = countryOverlays.toMap()
                for (entry in countryOverlaysCopy) {
                    if (!countries.contains(entry.key)) {
                        Log.d(LOG_TAG, "removing country: " + entry.key.name)
                        countryOverlays.remove(entry.key)
                        removeLayerFromMap(getCountryLayerId(entry.key))
                        removeSourceFromMap(getCountrySourceId(entry.key))
                    } else {
                        Log.d(LOG_TAG, "keep cached country: " + entry.key.name)
                    }
                }
            }

        } else {
            currentOverlayIsCountry = false
            if (currentOverlayIsCountry!! != lastOverlayIsCountry) {
                clearCountryLoading()
            }
            val bounds = MapUtils.convertToGoogleLatLngBounds(currentMapBounds!!)
            val regions = MapUtils.getImgOverlayTiles(bounds, heatmap)

            if (regions.size > 0) {
                for (region in regions) {
                    Log.d(LOG_TAG, "region = " + region + " legionOverlays.containsKey = " + regionOverlays.containsKey(region) + ", loadingRegionOverlays.containsKey = " + loadingRegionOverlays.contains(region))
                    if (!regionOverlays.containsKey(region) && !loadingRegionOverlays.contains(region)) {
                        Log.d(LOG_TAG, "adding region: " + region.imagePath)
                        loadRegionImage(region)
                    }
                }

                val regionOverlaysCopy = regionOverlays.toMap()
                for (entry in regionOverlaysCopy) {
                    if (!regions.contains(entry.key)) {
                        Log.d(LOG_TAG, "removing region: " + entry.key.imagePath)
                        regionOverlays.remove(entry.key)
                        removeLayerFromMap(getRegionLayerId(entry.key))
                        removeSourceFromMap(getRegionSourceId(entry.key))
                    } else {
                        Log.d(LOG_TAG, "keep cached region: " + entry.key.imagePath)
                    }
                }
            }

        }
    }

    /**
     * Marks the region as loading, keeps its Glide target for cancellation, and requests a bitmap
     * scaled to fit 600 by 600, with only the transformed result cached on disk.
     */
    private fun loadRegionImage(region: BreezometerHighResImgOverlayTile) {

        loadingRegionOverlays.add(region)
        val target = object : SimpleTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                Log.d(LOG_TAG, "loadRegionImage: onResourceReady, heatmapEnabled = " + heatmapEnabled)
                // The image source and the raster layer are each added only if their id is not yet
                // tracked. A source left over from an earlier attempt whose layer was skipped is
                // therefore reused. isLoaded is set only when the overlay was meant to be shown.
                if (heatmapEnabled) {
                    if (!mapSources.contains(getRegionSourceId(region))) {
                        addRegionImageSourceToMap(region, resource)
                    } else {
                        Log.w(LOG_TAG, "Region source for " + region.imagePath + " is allready added")
                    }
                    if (!mapLayers.contains(getRegionLayerId(region))) {
                        addRegionLayerToMap(region)
                    } else {
                        Log.w(LOG_TAG, "Region layer for " + region.imagePath + " is allready added")
                    }
                    region.isLoaded = true
                }

                // Loading bookkeeping is cleared in both outcomes, so the tile can be requested
                // again on a later update.
                loadingRegionOverlays.remove(region)
                glideRegionTargetMap.remove(region)
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                loadingRegionOverlays.remove(region)
                glideRegionTargetMap.remove(region)
                if (null != e) {
                    Log.w(LOG_TAG, "loadRegionImage failed", e)
                } else {
                    Log.w(LOG_TAG, "loadRegionImage failed")
                }
            }
        }

        glideRegionTargetMap[region] = target

        Glide.with(baseContext)
                .load(region.downloadURL)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .override(600, 600)
                .fitCenter()
                .into(target)
    }

    private fun loadCountryTile(country: BreezometerCountry) {

        loadingCountryOverlays.add(country)
        // Bitmap size grows with zoom as floor(800 × (zoom / 10 + 0.1)). At zoom 5 this gives 480
        // px, at zoom 7.9 it gives 712 px, and before any camera-idle, at zoom 0, it gives 80 px.
        // The zoom is read when the load starts.
        val tileDim = Math.floor(800 * (currentMapZoom / 10.0 + 0.1)).toInt()
        val target = object : SimpleTarget<Bitmap>() {

            override fun onResourceReady(bitmap: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                Log.d(LOG_TAG, "loadCountryTile onResourceReady: heatmapEnabled = " + heatmapEnabled)
                if (heatmapEnabled) {
                    if (!mapSources.contains(getCountrySourceId(country))) {
                        addCountryImageSourceToMap(country, bitmap)
                    } else {
                        Log.w(LOG_TAG, "Country source for " + country.name + " is allready added")
                    }
                    if (!mapLayers.contains(getCountryLayerId(country))) {
                        addCountryLayerToMap(country)
                    } else {
                        Log.w(LOG_TAG, "Country layer for " + country.name + " is allready added")
                    }

                    Log.v(LOG_TAG, "zoomlevel: " + currentMapZoom)
                    Log.v(LOG_TAG, "tile width: " + bitmap.width)
                    Log.v(LOG_TAG, "tile height: " + bitmap.height)
                    country.isLoaded = true
                }

                loadingCountryOverlays.remove(country)
                glideCountryTargetMap.remove(country)
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                loadingCountryOverlays.remove(country)
                glideCountryTargetMap.remove(country)
                if (null != e) {
                    Log.w(LOG_TAG, "loadCountryTile failed", e)
                } else {
                    Log.w(LOG_TAG, "loadCountryTile failed")
                }
            }
        }

        glideCountryTargetMap[country] = target

        // Country tiles skip Glide's memory cache but keep both the source and the transformed
        // images on disk, unlike region tiles, which keep only the transformed result.
        Glide.with(baseContext)
                .load(country.downloadURL)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(tileDim, tileDim)
                .fitCenter()
                .into(target)
    }

    /**
     * Registers the bitmap as an ImageSource whose corners come from the country's coordinates. On
     * failure the error is logged and the id is not tracked, so a later load tries again.
     */
    fun addCountryImageSourceToMap(country: BreezometerCountry, bitmap: Bitmap) {
        try {
            val heatmapOverlay = ImageSource(getCountrySourceId(country), MapUtils.getLatLngQuadFromCountry(country), bitmap)
            map?.addSource(heatmapOverlay)

            mapSources.add(heatmapOverlay.id)
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "Cannot add source", t)
        }

    }

    fun addRegionImageSourceToMap(region: BreezometerHighResImgOverlayTile, bitmap: Bitmap) {

        try {
            val heatmapOverlay = ImageSource(getRegionSourceId(region), MapUtils.getLatLngQuadFromRegion(region), bitmap)
            map?.addSource(heatmapOverlay)
            mapSources.add(heatmapOverlay.id)
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "Cannot add source", t)
        }

    }

    /**
     * Adds the layer only when the country's bounds intersect currentMapBounds. Otherwise nothing
     * is recorded, so the next update requests the country again while its tracked source is
     * reused. Opacity 0.6 keeps the base map visible.
     */
    fun addCountryLayerToMap(country: BreezometerCountry) {
        try {
            if(currentMapBounds != null) {
                val intersectingBounds = MapUtils.doBoundsIntersect(country.countryBounds, currentMapBounds!!)
                if (intersectingBounds) {
                    val overlay = RasterLayer(getCountryLayerId(country), getCountrySourceId(country))
                    overlay.setProperties(
                            PropertyFactory.rasterOpacity(0.6f)
                    )
                    map?.addLayerBelow(overlay, MARKER_LAYER)
                    countryOverlays[country] = overlay
                    mapLayers.add(getCountryLayerId(country))
                    // After each layer is added, the map view receives the synthetic touch
                    // described at simulateMapTapHack.
                    simulateMapTapHack()
                }
            }
        } catch (e: CannotAddLayerException) {
            Log.e(LOG_TAG, "Cannot add layer", e)
        }
    }

    fun addRegionLayerToMap(region: BreezometerHighResImgOverlayTile) {

        try {
            if(currentMapBounds != null) {
                // Builds bounds from the region's south-west and north-east corners for the
                // intersection test.
                val regionBounds = BreezometerBounds(region.getSW_Lat(), region.getSW_Lng(), region.getNE_Lat(), region.getNE_Lng())
                val intersectingBounds = MapUtils.doBoundsIntersect(regionBounds, currentMapBounds!!)

                if (intersectingBounds) {
                    val overlay = RasterLayer(getRegionLayerId(region), getRegionSourceId(region))
                    overlay.setProperties(
                            PropertyFactory.rasterOpacity(0.6f)
                    )

                    map?.addLayerBelow(overlay, MARKER_LAYER)
                    regionOverlays[region] = overlay
                    mapLayers.add(getRegionLayerId(region))
                    simulateMapTapHack()
                    return
                }
            }
            // Reached when there are no bounds yet or the region lies outside them; nothing is
            // recorded, so the region can be requested again.
            Log.d(LOG_TAG, "addRegionLayerToMap: ignored since region not intersect with currentMapBounds " + currentMapBounds)
        } catch (e: CannotAddLayerException) {
            Log.e(LOG_TAG, "Cannot add layer", e)
        }

    }

    /**
     * Removes one layer by id and stops tracking it; removeLayersFromMap calls it for every
     * tracked id.
     */
    fun removeLayerFromMap(layerId: String) {
        Log.d(LOG_TAG, "removeLayerFromMap: layerId = " + layerId)
        map?.removeLayer(layerId)
        mapLayers.remove(layerId)
    }

    fun removeLayersFromMap() {
        // A copy is iterated because removeLayerFromMap deletes from mapLayers during the loop;
        // removeSourcesFromMap does the same for mapSources.
        mapLayers.toSet().forEach { layerId -> removeLayerFromMap(layerId) }
    }

    fun removeSourceFromMap(sourceId: String) {
        Log.d(LOG_TAG, "removeSourcesFromMap: sourceId = " + sourceId)
        map?.removeSource(sourceId)
        mapSources.remove(sourceId)
    }

    fun removeSourcesFromMap() {
        mapSources.toSet().forEach { sourceId -> removeSourceFromMap(sourceId) }
    }

    /**
     * Persists a newly added station. It is stored in the database if absent, and only after that
     * step completes is it set as a favourite for the active user. The chain times out after 30 s
     * and runs off the main thread; the outcome is only logged, and the subscription is not kept.
     */
    private fun addBreezometerStation(station: BreezometerStation) {
        Log.d(LOG_TAG, "addBreezometerStation " + station)
        Completable.fromCallable(Callable<Any?> {
            if (!outdoorService.isStationInDb("" + station.stationId)) {
                Log.d(LOG_TAG, "addBreezometerStation: station not yet in db")
                outdoorService.addBreezometerStationToDb(station)
            } else {
                Log.d(LOG_TAG, "addBreezometerStation: station is in db -- continue directly favourite process")
            }
            // The Callable returns null because a Completable signals only completion or error.
            null
        }).andThen(outdoorService.setFavouriteStationForActiveUserAsync("" + station.stationId))
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe(Action0 { Log.d(LOG_TAG, "addBreezometerStation success") },
                        Action1<Throwable> { t -> Log.e(LOG_TAG, "addBreezometerStation failed", t) })
    }


    /**
     * The local entry is dropped at once, before the remote removal completes. A failure is only
     * logged, so the station stays absent locally.
     */
    private fun removeBreezometerStation(stationId: String) {
        Log.d(LOG_TAG, "removeBreezometerStation " + stationId)

        stations.remove(stationId)

        outdoorService.removeFavouriteStationFromActiveUserAsync(stationId)
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .subscribe(Action0 { Log.d(LOG_TAG, "removeBreezometerStation success") },
                        Action1<Throwable> { t -> Log.e(LOG_TAG, "removeBreezometerStation failed", t) })
    }


    /**
     * Builds the shared flag icon: 45 px on low-density screens, 90 px otherwise, tinted with the
     * blue colour resource.
     */
    fun createMarkerIcon(): Icon {
        val iconFactory = IconFactory.getInstance(this)
        val markerSize = if (ViewUtils.isLowDensityCheck(rootView!!)) 45 else 90
        val markerBitmap = resources.getDrawable(R.drawable.ic_flag_black_18dp_bottomleft)
        val icon = iconFactory.fromBitmap(ViewUtils.getMapBoxIconFromDrawable(markerBitmap, markerSize, markerSize, resources.getColor(R.color.blue)))

        return icon
    }

    fun createMarkerOptions(point: LatLng, icon: Icon): MarkerOptions {
        return MarkerOptions()
                .position(point)
                .icon(icon)
    }

    fun addLocationMarker(station: BAStation) {
        val arr = ArrayList<BAStation>()
        arr.add(station)
        addLocationMarkers(arr)
    }

    /**
     * Stores the station id as the marker's title, the key onMarkerClick uses to find the station.
     */
    fun addLocationMarkerToMap(markerOpts: MarkerOptions, stationId: String) {
        val marker = map?.addMarker(markerOpts)
        marker?.title = stationId
        stationMarkers[stationId] = marker!!
    }

    /**
     * Draws each station with one shared icon, and records both the marker and the station under
     * its id.
     */
    fun addLocationMarkers(stationList: List<BAStation>) {

        //One icon for all markers
        val icon = createMarkerIcon()

        for (station in stationList) {

            val stationId = station.stationId
            Log.d(LOG_TAG, "addLocationMarkers: stationId = " + stationId)
            val coords = station.position
            val options = createMarkerOptions(MapUtils.convertToMapBoxLatLng(coords), icon)

            addLocationMarkerToMap(options, stationId)
            stations[stationId] = station
        }
    }

    fun removeLocationMarker(stationId: String) {
        val arr = ArrayList<String>()
        arr.add(stationId)
        removeLocationMarkers(arr)
    }

    // map.clear() also removes the markers, so they are collected first and added back afterwards
    fun clearMapExceptMarkers() {
        // Marker options are rebuilt from each marker's position alone and added again after
        // map.clear(). addLocationMarkerToMap restores the titles, so clicks keep working, while
        // stationMarkers ends up holding the newly created Marker objects.
        Log.d(LOG_TAG, "clearMapExceptMarkers")

        //Collect current markers
        val icon = createMarkerIcon()
        val data = HashMap<String, MarkerOptions>()
        for (entry in stationMarkers) {
            val point = entry.value.getPosition()
            data.put(entry.key, createMarkerOptions(point, icon))
        }

        //Clear and re-add markers
        map?.clear()

        for (entry in data) {
            addLocationMarkerToMap(entry.value, entry.key)
        }
    }

    /**
     * Ids without a marker are skipped: remove returns null and the safe call does nothing. The
     * station stays in stations, which is what lets undoEditMode redraw it later.
     */
    fun removeLocationMarkers(stationIdList: List<String>) {
        for (stationId: String in stationIdList) {
            val point = stationMarkers.remove(stationId)
            Log.d(LOG_TAG, "removeLocationMarkers: stationId = " + stationId + ", marker = " + point)
            point?.remove()
        }
    }


    //Saving the first time use and checking if user has used it once before
    fun setMarkerFirstTime() {
        PreferenceHelper.setMapMarkerFirstTime()
        markerTut?.setVisibility(View.GONE)
    }

    /**
     * Shows the marker tutorial only while the stored flag is false. setMarkerFirstTime stores the
     * flag and hides the text the first time the user long-presses the map or taps add.
     */
    fun checkMarkerFirstTime(){
        val checkTime = PreferenceHelper.getMapMarkerFirstTime()

        if(checkTime == false) markerTut?.setVisibility(View.VISIBLE)
        else markerTut?.setVisibility(View.GONE)
    }

    /**
     * Back first dismisses an expanded sheet, which undoes any edit, and only leaves the screen
     * when the sheet is not expanded.
     */
    override fun onBackPressed() {

        if (mBottomSheetBehaviour?.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            dismissBottomSheet()
        } else {
            super.onBackPressed()
        }
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_mapbox_activity
    }

    /**
     * Location updates start here and stop in onStop. locationEngine and locationPlugin stay null
     * until enableLocationPlugin creates them, and until then the safe calls do nothing.
     */
    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        locationEngine?.requestLocationUpdates()
        locationPlugin?.onStart()
    }

    /**
     * registerUIListeners and subscribeEventBusses run on every resume. Overlays removed in
     * onPause are rebuilt from the held heatmap, and fresh data is fetched, which redraws only if
     * it differs.
     */
    override fun onResume() {
        super.onResume()
        Log.d(LOG_TAG, "onResume")

        mapView?.onResume()
        registerUIListeners()
        subscribeEventBusses()

        if (mapIsReady && heatmapEnabled) {
            updateHeatmapOverlay()
        }
        fetchBreezometerData()
    }

    override fun onPause() {
        // While paused, every overlay is removed and pending Glide loads are cancelled; the
        // event-bus subscription is dropped next.
        clearAllMapOverlayData()

        serviceRequestSubscriptions.clear()
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (locationEngine != null) {
            locationEngine?.removeLocationUpdates()
        }
        if (locationPlugin != null) {
            locationPlugin?.onStop()
        }
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroy() {
        if (locationEngine != null) {
            locationEngine?.deactivate()
        }
        mapView?.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mapView != null) {
            mapView?.onSaveInstanceState(outState!!)
        }
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>?) {
        Log.d(LOG_TAG, "onExplanationNeeded")
    }

    override fun onPermissionResult(granted: Boolean) {
        Log.d(LOG_TAG, "OnPermissionsResult")
        if (granted) {
            enableLocationPlugin()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnected() {
        locationEngine?.requestLocationUpdates()
        // Centres on the user only on the first connection, and only when there is no focused
        // station; later connections just request updates.
        if (initialZoom && !isStationFocused) {
            gotoMyLocation()
            initialZoom = false
        } else {
            Log.d(LOG_TAG, "No last location found")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // dispatches a synthetic ACTION_UP at (0, 0) to the map view
    private fun simulateMapTapHack() {
        // Both times use SystemClock.uptimeMillis, the time base MotionEvent expects, with the
        // event time 100 ms after the down time.
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis() + 100
        val x = 0.0f
        val y = 0.0f
        val metaState = 0
        val motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        )
        mapView?.dispatchTouchEvent(motionEvent)
    }

    /**
     * Listens for stations removed elsewhere and drops their marker and local entry on the main
     * thread. The subscription lives in serviceRequestSubscriptions and ends in onPause.
     */
    private fun subscribeEventBusses() {
        serviceRequestSubscriptions.add(UserStationRemovedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<String> { stationId ->
                    stations.remove(stationId)
                    removeLocationMarker(stationId)
                }, Action1<Throwable> { t -> Log.e(LOG_TAG, "UserStationRemovedBus failed", t) }))
    }

}
