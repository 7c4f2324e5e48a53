/*
 * Shows the user's saved stations as flag markers on a map, lets the user add, move or remove them
 * through a bottom-sheet fragment, and draws downloaded heatmap images as half-transparent ground
 * overlays. onCreate binds the views and asks for the map, onMapReady installs the camera, marker
 * and long-press listeners, loads the saved stations and draws the first heatmap, and onResume
 * subscribes to the fragment's add, remove, replace and mode events before fetching fresh heatmap
 * data. Below zoom 8 whole-country images are drawn, at or above it region tiles, and three pairs
 * of maps and sets (drawn overlays, keys still loading, pending Glide targets) are kept in step so
 * each image is requested once. Changes to the station passed in by the caller are reported back
 * through setResult.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.UserStationRemovedBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.models.BreezometerCountry;
import com.zalravex.blueairandroid.models.BreezometerHeatmap;
import com.zalravex.blueairandroid.models.BreezometerHighResImgOverlayTile;
import com.zalravex.blueairandroid.models.BreezometerStation;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.BreezometerService;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.fragment.MapStationManagerFragment;
import com.zalravex.blueairandroid.ui.fragment.MapStationManagerFragment.MapStationManagerState;
import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MapUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.zalravex.blueairandroid.utilities.WebViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.salomonbrys.kodein.TypesKt;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MapActivity extends BaseServiceActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected static final String LOG_TAG = MapActivity.class.getSimpleName();

    /**
     * Intent extra key used for the incoming station to focus in onCreate and for the replacement
     * station sent back with RESULT_CODE_FOCUSED_UPDATED, so the caller reads both under the same
     * key.
     */
    public static final String KEY_BASTATION = "key_bastastion";

    /**
     * Zoom that splits the two heatmap modes: below 8 country images are drawn, at 8 or above
     * region tiles; clearMapOnQualityChange and updateHeatmapOverlay both compare currentMapZoom
     * against it.
     */
    private static final float HIGH_RES_ZOOM_THRES = 8.0f;
    /**
     * Used only for the first automatic jump to the device's last known location in onConnected.
     */
    private static final float ZOOM_LEVEL_STREET = 13f;
    /**
     * Used for the jump after a permission grant, and as the floor in the one-argument
     * gotoLocation so moving to a point never leaves the camera zoomed out below 7.
     */
    private static final float ZOOM_LEVEL_FOCUS = 7f;
    /**
     * Applied as the map's maximum zoom in onMapReady and used when centring on a station in view
     * mode.
     */
    private static final float ZOOM_LEVEL_MAX = 18f;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult respectively; they
     * must stay distinct from each other and from other request codes this activity handles.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 200;
    private static final int REQUEST_LOCATION_PERMISSION = 100;

    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    /**
     * Starts as a provider-less Location seeded in onCreate, then is replaced by the fused
     * provider's last known location, which can be null.
     */
    private Location myLocation;

    private TextView mapSearchEdit;
    private ImageButton clearBtn;
    private ImageButton searchBtn;
    private ImageButton heatmapToggleBtn;
    private FloatingActionButton fabBtn;
    private ImageButton zoomInBtn;
    private ImageButton zoomOutBtn;
    private LinearLayout breezoLogo;
    private ImageView pinIcon;
    private TextView markerTut;

    private BottomSheetBehavior mBottomSheetBehavior;
    private MapStationManagerFragment stationPopupFragment;

    private View rootView;

    private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    private BreezometerService breezometerService = Zalravex.getKodein().Instance(TypesKt.TT(BreezometerService.class), null);
    /**
     * The outdoor service comes from a factory keyed on the demo flag, so which one is used is
     * fixed when the activity instance is constructed.
     */
    private OutdoorService outdoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(OutdoorService.class), null).invoke(PreferenceHelper.isDemo());

    /**
     * Holds only the event-bus subscription: onPause clears it and onResume adds one again, so a
     * single bus listener is active while the activity is resumed.
     */
    private CompositeSubscription serviceRequestSubscriptions = new CompositeSubscription();

    /**
     * True until the camera has made its first automatic jump to the device location; cleared
     * afterwards so later reconnects in onConnected leave the camera where the user put it.
     */
    private boolean initialZoom = true;
    /**
     * Starts true, so the heatmap is drawn on first show; toggled by the overlay button.
     */
    private boolean heatmapEnabled = true;

    /**
     * Records which overlay quality the map currently holds. clearMapOnQualityChange flips it
     * whenever the zoom crosses HIGH_RES_ZOOM_THRES, so starting false means the first zoom at or
     * above 8 triggers a full overlay clear.
     */
    private boolean loadHighRes = false;
    /**
     * Set in onMapReady once map is assigned; overlay methods check it because map is null until
     * then.
     */
    private boolean mapIsReady = false;

    /**
     * Latest chosen point in map coordinates, written only by onLocationChange and pushed into the
     * fragment again when the add sheet opens.
     */
    private LatLng lastLocation;

    /**
     * Overlays already drawn, keyed by the country or tile they came from, so updateHeatmapOverlay
     * can skip reloading them and remove those that leave the visible region.
     */
    private HashMap<BreezometerCountry, GroundOverlay> countryOverlays = new HashMap<>();
    private HashMap<BreezometerHighResImgOverlayTile, GroundOverlay> regionOverlays = new HashMap<>();

    /**
     * Keys whose images are still downloading; checked together with the overlay maps so the same
     * key is not requested twice while a download is in flight.
     */
    private Set<BreezometerCountry> loadingCountryOverlays = new HashSet<>();
    private Set<BreezometerHighResImgOverlayTile> loadingRegionOverlays = new HashSet<>();

    /**
     * Pending Glide targets per key, kept so clearCountryLoading and clearRegionLoading can cancel
     * downloads; each entry is removed when its load succeeds or fails.
     */
    private Map<BreezometerCountry, Target> glideCountryTargetMap = new HashMap<>();
    private Map<BreezometerHighResImgOverlayTile, Target> glideRegionTargetMap = new HashMap<>();

    /**
     * Both maps are keyed by station id string. stationMarkers holds only markers on the map,
     * while stations also keeps a station whose marker is taken off during edit mode, which lets
     * undoEditMode put it back.
     */
    private Map<String, Marker> stationMarkers = new HashMap<>();
    private Map<String, BAStation> stations = new HashMap<>();
    /**
     * Station passed in by the caller; isStationFocused blocks the first jump to the device
     * location so the camera stays on this station.
     */
    private BAStation focusStation;
    private boolean isStationFocused = false;

    /**
     * Snapshot of the camera taken on idle, on heatmap toggle and in onMapReady; currentMapZoom
     * stays 0 until the first idle, so the first overlay pass uses country images.
     */
    private LatLngBounds currentMapBounds;
    private float currentMapZoom;
    private BreezometerHeatmap breezometerHeatmap;
    /**
     * Null means no overlay mode is drawn yet, so the next updateHeatmapOverlay counts either mode
     * as a change.
     */
    private Boolean currentOverlayIsCountry = null;

    /**
     * Delay in milliseconds between the last camera move and the pin position update; each move
     * restarts it.
     */
    private static final int MAP_MOVE_UPDATE_STATION_DELAY = 800;

    /**
     * Turns the pin's screen position into a map point: x is the pin's horizontal centre and y
     * lies two thirds down its height, near the tip. For a pin 60 wide and 90 tall at (500, 300)
     * the sampled point is (530, 360), which the projection converts and passes to
     * onLocationChange.
     */
    private Runnable taskUpdateStationFromMapCamera = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "taskUpdateStationFromMapCamera execute: cam pos = " + map.getCameraPosition());
            Projection projection = map.getProjection();
            Log.d(LOG_TAG, "taskUpdateStationFromMapCamera execute: pin x,y pos = " + (pinIcon.getX() + pinIcon.getWidth() / 2f) + ", " + (pinIcon.getY() + pinIcon.getHeight()));
            LatLng geographicalPosition = projection.fromScreenLocation(new Point(
                    (int) (pinIcon.getX() + pinIcon.getWidth() / 2f), (int) (pinIcon.getY() + pinIcon.getHeight() / 3f * 2)
            ));
            Log.d(LOG_TAG, "taskUpdateStationFromMapCamera execute: pin geo pos = " + geographicalPosition);
            onLocationChange(geographicalPosition);
        }
    };

    /**
     * Public so the starting activity can match them; 302 carries the new station under
     * KEY_BASTATION, 303 carries no data.
     */
    public static final int REQUEST_CODE_UPDATE_STATION = 301;
    public static final int RESULT_CODE_FOCUSED_UPDATED = 302;
    public static final int RESULT_CODE_FOCUSED_REMOVED = 303;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        analyticsService.screen(this, getResources().getString(getScreenNameRes()));

        Intent intent = getIntent();
        // An incoming station puts the activity in focused mode: the jump to the device location
        // is skipped and, once saved stations load, the view sheet opens on this station.
        if (intent.hasExtra(KEY_BASTATION)){
            focusStation = intent.getParcelableExtra(KEY_BASTATION);
            isStationFocused = true;
        }

        // Asks for any location permission not yet held; the grant arrives later in
        // onRequestPermissionsResult.
        checkLocationPermission();

        // The client is built once here; connecting and disconnecting follow onResume and onPause.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // getMapAsync returns at once and onMapReady fires later, so map stays null and mapIsReady
        // false until then.
        mapFragment.getMapAsync(this);

        Log.d(LOG_TAG, "focusStation = " + focusStation);
        // Seeds a location before any fix arrives: the focused station's position if it has one,
        // otherwise a fixed default point.
        myLocation = new Location("");
        LatLng focusStationLatLng = focusStation != null ? focusStation.getPosition() : null;
        if (focusStationLatLng != null) {
            myLocation.setLatitude(focusStationLatLng.latitude);
            myLocation.setLongitude(focusStationLatLng.longitude);

        } else {
            // Default location when no station is focused
            myLocation.setLatitude(59.334591);
            myLocation.setLongitude(18.063240);
        }

        initUIComponents();
    }

    /**
     * Binds views and click listeners; must run after setContentView, and the stationPopupFragment
     * it finds is used by registerUIListeners in onResume.
     */
    private void initUIComponents(){
        rootView = findViewById(R.id.layout_activity_map);

        mapSearchEdit = (TextView) findViewById(R.id.search_edittext);
        searchBtn = (ImageButton) findViewById(R.id.map_search_icon);
        clearBtn = (ImageButton) findViewById(R.id.map_clear_search);
        heatmapToggleBtn = (ImageButton) findViewById(R.id.heatmap_toggle_btn);
        // Sets the toggle icon from heatmapEnabled before the first click.
        updateToggleHeatMapBttn();

        fabBtn = (FloatingActionButton) findViewById(R.id.fab_add);
        pinIcon = (ImageView) findViewById(R.id.pin_icon);
        markerTut = (TextView) findViewById(R.id.txt_marker_tut);
        markerTut.setTypeface(null, Typeface.BOLD);

        zoomInBtn = (ImageButton) findViewById(R.id.zoom_in_btn);
        zoomOutBtn = (ImageButton) findViewById(R.id.zoom_out_btn);
        breezoLogo = (LinearLayout) findViewById(R.id.logo_holder);

        mapSearchEdit.setOnClickListener(searchClickListener);
        searchBtn.setOnClickListener(searchClickListener);
        clearBtn.setOnClickListener(searchClickListener);

        heatmapToggleBtn.setOnClickListener(heatmapToggleClickListener);
        fabBtn.setOnClickListener(fabClickListener);
        zoomInBtn.setOnClickListener(zoomClickListener);
        zoomOutBtn.setOnClickListener(zoomClickListener);
        breezoLogo.setOnClickListener(breezoLogoClickListener);
        View bottomSheet = findViewById(R.id.station_popup_layout);

        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Hidden and collapsed both count as cancelling, so a swipe-down also restores a marker
        // taken off in edit mode and hides the pin.
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Log.d("MEW", "onStateChanged: newState = " + newState + ", STATE_HIDDEN = " + BottomSheetBehavior.STATE_HIDDEN);
                if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    onCancelledBottomSheet();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        stationPopupFragment = (MapStationManagerFragment) getSupportFragmentManager().findFragmentById(R.id.station_popup_fragment);
        // Shows the marker tutorial text unless the user has already placed a marker.
        checkMarkerFirstTime();
        Log.d("MEW", "stationPopupFragment = " + stationPopupFragment);
    }

    /**
     * Subscribes to the station fragment's six event streams. It runs on every onResume, so each
     * call adds a fresh set of subscriptions to lifecycleSubs; the add handler also reads the map
     * camera.
     */
    private void registerUIListeners(){
        lifecycleSubs.add(stationPopupFragment.getCancelObserver().subscribe(canceled -> {
            dismissBottomSheet();
        }, t -> {
            Log.e(LOG_TAG, "cancelObserver failed", t);
        }));
        // An id already in stations is skipped. Otherwise the marker is placed at the camera
        // centre rather than the station's own coordinates, and the station is saved and
        // favourited in the background.
        lifecycleSubs.add(stationPopupFragment.getAddObserver().subscribe(station -> {
            Log.d(LOG_TAG, "addObserver: station " + station.getStationId() + ", existing stations = " + stations.keySet());
            // Station keys are strings, so the id is turned into one by string concatenation
            // before the lookup.
            if (!stations.containsKey("" + station.getStationId())) {
                LatLng uiCoords = map.getCameraPosition().target;
                addLocationMarker(station.copyWithCoords(uiCoords.latitude, uiCoords.longitude).toBAStastion());
                addBreezometerStation(station);

            } else {
                Log.d(LOG_TAG, "addObserver: station " + station.getStationId() + " is duplicate -- do not add");
            }
            dismissBottomSheet();
        }, t -> {
            Log.e(LOG_TAG, "addObserver failed", t);
        }));
        // Removes the marker, the local entry and the saved favourite, then hides the sheet.
        lifecycleSubs.add(stationPopupFragment.getRemoveObserver().subscribe(stationId -> {
            removeLocationMarker(stationId);
            removeBreezometerStation(stationId);
            dismissBottomSheet();
            //Fire result intent
            if (focusStation != null && focusStation.stationId.equals(stationId)) {
                // Tells the caller its focused station is gone; no data intent is attached.
                setResult(RESULT_CODE_FOCUSED_REMOVED);
            }
        }, t -> {
            Log.e(LOG_TAG, "removeObserver failed", t);
        }));
        // Swaps one station for another: the old id's marker and favourite go, the new station's
        // marker and favourite are added.
        lifecycleSubs.add(stationPopupFragment.getReplaceObserver().subscribe(replaceEvt -> {
            Log.d(LOG_TAG, "replaceObserver: replaceEvt = " + replaceEvt);
            removeLocationMarker(replaceEvt.getRemoveStationId());
            removeBreezometerStation(replaceEvt.getRemoveStationId());
            addLocationMarker(replaceEvt.getAddStation().toBAStastion());
            addBreezometerStation(replaceEvt.getAddStation());
            analyticsService.evtMapEditLocation();
            // Passes false so undoEditMode is skipped for this dismissal and no marker is put back
            // for the edited station.
            dismissBottomSheet(false);
            //Fire result intent
            if (focusStation != null && focusStation.stationId.equals(replaceEvt.getRemoveStationId())) {
                // The caller receives the new station under KEY_BASTATION together with
                // RESULT_CODE_FOCUSED_UPDATED.
                Intent data = new Intent();
                data.putExtra(KEY_BASTATION, replaceEvt.getAddStation().toBAStastion());
                setResult(RESULT_CODE_FOCUSED_UPDATED, data);
            }
        }, t -> {
            Log.e(LOG_TAG, "removeObserver failed", t);
        }));

        // Entering edit mode looks up the station by id and opens the edit sheet, which takes its
        // marker off the map.
        lifecycleSubs.add(stationPopupFragment.getEditModeObserver().subscribe(stationId -> {
            analyticsService.evtMapEditMode();
            showEditBottomSheet(stations.get(stationId));
        }, t -> {
            Log.e(LOG_TAG, "editModeObserver failed", t);
        }));

        // Leaving edit mode without saving reopens the view sheet for the same station.
        lifecycleSubs.add(stationPopupFragment.getEditToViewModeObserver().subscribe(stationId -> {
            showViewBottomSheet(stations.get(stationId));
        }, t -> {
            Log.e(LOG_TAG, "editToViewModeObserver failed", t);
        }));

    }



    /**
     * Listeners and the bus are attached before the client connects, so events are handled once
     * the first callbacks arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerUIListeners();
        subscribeEventBusses();
        googleApiClient.connect();
        // onPause wiped every overlay, so a returning activity redraws from the cached heatmap
        // before the refetch below completes.
        if (mapIsReady && heatmapEnabled) {
            updateHeatmapOverlay();
        }

        //Refresh heatmap data
        fetchBreezometerData();
    }

    /**
     * Clears overlays and cancels image loads while the map still exists, drops the bus
     * subscription, and disconnects the client only if it is connected.
     */
    @Override
    public void onPause() {
        clearAllMapOverlayData();
        serviceRequestSubscriptions.clear();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onBackPressed() {
        // An expanded sheet is closed first; only a second back press leaves the activity.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            dismissBottomSheet();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The icon shows the action the button will take: the disable icon while the heatmap is on,
     * the enable icon while it is off.
     */
    private void updateToggleHeatMapBttn(){
        @DrawableRes int drawableRes = heatmapEnabled ? R.drawable.ic_disable_overlay_24dp
                : R.drawable.ic_enable_overlay_24dp;
        heatmapToggleBtn.setImageDrawable(getResources().getDrawable(drawableRes));
    }

    /**
     * Camera idle events are ignored while the heatmap is off, so turning it on first re-snapshots
     * bounds and zoom and aligns loadHighRes with the current zoom before redrawing; turning it
     * off clears every overlay.
     */
    private void updateToggleHeatMap(){
        updateToggleHeatMapBttn();
        Log.d(LOG_TAG, "updateToggleHeatMap heatmapEnabled = " + heatmapEnabled);
        if (heatmapEnabled) {
            if (mapIsReady) {
                currentMapBounds = map.getProjection().getVisibleRegion().latLngBounds;
                currentMapZoom = map.getCameraPosition().zoom;
                clearMapOnQualityChange();
            }
            updateHeatmapOverlay();
        } else {
            clearAllMapOverlayData();
        }
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.search_edittext:
                case R.id.map_search_icon:
                    startSearchIntent();
                    break;
                case R.id.map_clear_search:
                    // Clearing only empties the text; the camera and chosen point are unchanged.
                    mapSearchEdit.setText("");
                    break;
            }
        }
    };

    private View.OnClickListener heatmapToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.heatmap_toggle_btn:
                    toggleHeatmap();
                    break;
            }
        }
    };

    /**
     * Flips the flag, reports the new state to analytics, then redraws or clears.
     */
    private void toggleHeatmap(){
        heatmapEnabled = !heatmapEnabled;
        analyticsService.evtToggleHeatmap(heatmapEnabled);
        updateToggleHeatMap();
    }

    /**
     * Opens the full-screen place search; its result arrives in onActivityResult under
     * PLACE_AUTOCOMPLETE_REQUEST_CODE, and failures to start it are only logged.
     */
    private void startSearchIntent(){
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(LOG_TAG, "startSearchIntent: Google Play Services not available", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(LOG_TAG, "startSearchIntent: Google Play Services needs repair", e);
        }
    }

    /**
     * Records that the user has placed a marker and hides the tutorial text for good.
     */
    private void setMarkerFirstTime() {
        PreferenceHelper.setMapMarkerFirstTime();
        markerTut.setVisibility(View.GONE);
    }

    /**
     * The stored flag is true once a marker has been placed, so false shows the tutorial.
     */
    private void checkMarkerFirstTime() {
        boolean isFirstTime = PreferenceHelper.getMapMarkerFirstTime();
        if (!isFirstTime) {
            markerTut.setVisibility(View.VISIBLE);
        } else {
            markerTut.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // On a picked place the camera animates to its viewport with 10 pixels of padding,
                // its centre becomes the chosen point and the add sheet opens.
                Place place = PlaceAutocomplete.getPlace(this, data);

                Log.i(LOG_TAG, "Place: " + place.getName());
                if (map != null && place != null) {
                    analyticsService.evtSearchLocation(place.getName().toString());
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(place.getViewport(), 10));
                    onLocationChange(place.getLatLng());
                    showAddBottomSheet();
                }
                // The search field shows the place name whether or not the map was ready.
                mapSearchEdit.setText(place.getName());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(LOG_TAG, status.getStatusMessage());

            }
        }
    }

    /**
     * Keeps the current zoom unless it is below 7: at zoom 5 the camera moves to 7, at zoom 12 it
     * stays at 12.
     */
    private void gotoLocation(LatLng loc) {
        gotoLocation(loc, Math.max(map.getCameraPosition().zoom, ZOOM_LEVEL_FOCUS));
    }

    /**
     * Animates rather than jumps, so camera move and idle listeners fire along the way.
     */
    private void gotoLocation(LatLng loc, float zoom){
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(loc)
                .zoom(zoom)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Uses the camera centre as the chosen point, opens the add sheet and marks the tutorial as
     * seen.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.fab_add:
                    analyticsService.evtMapAddFab();
                    onLocationChange(map.getCameraPosition().target);
                    showAddBottomSheet();
                    setMarkerFirstTime();
                    break;
            }
        }
    };

    /**
     * Replace the map's built-in zoom controls, which onMapReady turns off; each click changes the
     * zoom by one level.
     */
    private View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.zoom_in_btn:
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                    break;

                case R.id.zoom_out_btn:
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                    break;
            }
        }
    };

    /**
     * With location permission, formats the visible region's centre latitude and longitude into
     * the location link; without it, the default link is used. Either opens in a custom tab when
     * supported, or else as a full-size web view added on top of the activity's content.
     */
    private View.OnClickListener breezoLogoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            analyticsService.evtBreezoLogo();

            String locationUrl = String.format(getResources().getString(R.string.breezo_location_link),
                    String.valueOf(map.getProjection().getVisibleRegion().latLngBounds.getCenter().latitude),
                    String.valueOf(map.getProjection().getVisibleRegion().latLngBounds.getCenter().longitude));

            String defaultUrl = getResources().getString(R.string.breezo_default_link);

            Context context = view.getContext();
            View rootView = view.getRootView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            );

            if (LocationUtils.INSTANCE.checkPermission(context)){
                if (WebViewUtils.INSTANCE.isChromeCustomTabsSupported(context)){
                    Log.d(LOG_TAG, "URL: " + locationUrl);
                    WebViewUtils.INSTANCE.launchChromeCustomTab(context, locationUrl);
                } else {
                    View webView = WebViewUtils.INSTANCE.launchStandardWebView(context, locationUrl);
                    addContentView(webView, params);
                }
            } else {
                if (WebViewUtils.INSTANCE.isChromeCustomTabsSupported(context)){
                    WebViewUtils.INSTANCE.launchChromeCustomTab(context, defaultUrl);
                } else {
                    View webView = WebViewUtils.INSTANCE.launchStandardWebView(context, defaultUrl);
                    addContentView(webView, params);
                }
            }

        }
    };

    /**
     * Supplies the screen name that onCreate reports to analytics.
     */
    @Override
    protected int getScreenNameRes() {
        return R.string.screen_google_map;
    }

    /**
     * Collects only the location permissions not yet granted and requests them in one call;
     * nothing is requested when both are held. The annotation covers the activity's own
     * requestPermissions, added in API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocationPermission() {
        List<String> permissions = new ArrayList<>();

        int hasFine = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarse = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasFine != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (hasCoarse != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * For each granted entry with a ready map, turns on the my-location layer and jumps to the
     * last known location at zoom 7. The loop runs once per granted permission, so granting fine
     * and coarse together repeats the jump; if the map is not ready yet, onMapReady enables the
     * layer itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_LOCATION_PERMISSION:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (LocationUtils.INSTANCE.checkPermission(this)) {
                            if (map != null) {
                                Log.d(LOG_TAG, "Permission granted for: " + permissions[i]);
                                map.setMyLocationEnabled(true);
                                // The last location can be null, in which case the camera stays
                                // put and initialZoom stays true for onConnected.
                                myLocation = LocationServices.FusedLocationApi
                                        .getLastLocation(googleApiClient);
                                if (myLocation != null) {
                                    gotoLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), ZOOM_LEVEL_FOCUS);
                                    initialZoom = false;
                                }
                            }
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    }
                }
                break;

            // Other request codes fall through to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Assigns the map, applies UI settings, installs camera, long-press and marker listeners,
     * loads saved stations, then attempts the first heatmap draw.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(LOG_TAG, "onMapReady");
        map = googleMap;
        mapIsReady = true;
        if (LocationUtils.INSTANCE.checkPermission(this)) {
            map.setMyLocationEnabled(true);
        }

        // Toolbar on; built-in zoom controls off because custom buttons replace them; rotation and
        // tilt off.
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.setMaxZoomPreference(ZOOM_LEVEL_MAX);

        // Only the bounds are captured here; currentMapZoom stays 0, which is below 8, so the
        // first overlay pass draws countries.
        currentMapBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // While the heatmap is on, each camera stop snapshots bounds and zoom, switches quality if
        // the zoom crossed 8, then adds and removes overlays for the new view.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (heatmapEnabled) {
                    currentMapBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    currentMapZoom = map.getCameraPosition().zoom;

                    // Clear the map when toggling between country and region overlays
                    clearMapOnQualityChange();

                    Log.d(LOG_TAG, "onCameraIdle");
                    updateHeatmapOverlay();
                }
            }
        });

        // A long press moves the camera there without zooming out below 7, makes that point the
        // chosen location and opens the add sheet.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                //goto location
                analyticsService.evtMapLongPress();
                gotoLocation(latLng);
                onLocationChange(latLng);
                showAddBottomSheet();
                setMarkerFirstTime();
            }
        });

        // Every move cancels the pending pin update; it is posted again only while the pin is
        // visible, so the update runs 800 ms after the last move event.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                handler.removeCallbacks(taskUpdateStationFromMapCamera);
                if (shouldTrackStation()) {
                    handler.postDelayed(taskUpdateStationFromMapCamera, MAP_MOVE_UPDATE_STATION_DELAY);

                } else {
                    Log.v(LOG_TAG, "taskUpdateStation execute ignore");
                }
            }
        });

        // The marker tag is the station id set in addLocationMarkerToMap; returning true stops the
        // map's default marker handling.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Log.d(LOG_TAG, "onMarkerClick");
                showViewBottomSheet(stations.get((String) marker.getTag()));
                return true;
            }
        });

        showLoading(getWindow().getDecorView().getRootView(), false);

        // Loads saved stations off the main thread and handles the result on it, replacing the id
        // maps with the list, then opens the focused station's view sheet if one was passed in;
        // the loading indicator hides on success and failure.
        lifecycleSubs.add(
                outdoorService.getFavouriteStationsForActiveUserAsync()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((stationList) -> {
                            Log.d(LOG_TAG, "getFavouriteStationsForActiveUserAsync success: " + stationList);
                            stationMarkers.clear();
                            stations.clear();
                            addLocationMarkers(stationList);
                            hideLoading(true);
                            if (focusStation != null) {
                                showViewBottomSheet(focusStation);
                            }
                        }, t -> {
                            Log.e(LOG_TAG, "getFavouriteStationsForActiveUserAsync failed", t);
                            hideLoading(true);
                        })
        );

        // Heatmap data may not have arrived yet; in that case this only logs, and
        // fetchBreezometerData draws once data lands.
        updateHeatmapOverlay();
    }

    // LOCATION LOGIC ==================================================================================================
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (LocationUtils.INSTANCE.checkPermission(this)) {
            myLocation = LocationServices.FusedLocationApi
                    .getLastLocation(googleApiClient);
        }
        if (map != null && myLocation != null && initialZoom && !isStationFocused) {
            gotoLocation(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                    ZOOM_LEVEL_STREET
            );
            initialZoom = false;
        } else {
            Log.d(LOG_TAG, "No last location found");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(LOG_TAG, "Google API Client connection suspended.");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Google API Client connection failed.");
    }

    //======================================== Breezometer Services ========================================================
    private void fetchBreezometerData() {
        lifecycleSubs.add(
                breezometerService.fetchBreezometerData()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((breezometerCountries) -> {
                            Log.d(LOG_TAG, "fetchBreezometerData success, breezometerCountries = " + breezometerCountries);
                            BreezometerHeatmap nuHeatmap = new BreezometerHeatmap(breezometerCountries);
                            if (breezometerHeatmap == null || !nuHeatmap.equals(breezometerHeatmap)) {
                                breezometerHeatmap = nuHeatmap;
                                if (heatmapEnabled) {
                                    updateHeatmapOverlay();
                                }
                            }
                        }, t -> {
                            Log.e(LOG_TAG, "fetchBreezometerData failed", t);
                        })

        );
    }

    /**
     * Clears overlays whenever the zoom and loadHighRes disagree. With loadHighRes false, zoom 9
     * clears and sets it true; a second zoom 9 does nothing; zoom 6 clears again and sets it
     * false.
     */
    private void clearMapOnQualityChange() {
        if ((currentMapZoom < HIGH_RES_ZOOM_THRES && loadHighRes) ||
                (currentMapZoom >= HIGH_RES_ZOOM_THRES && !loadHighRes)) {
            clearAllMapOverlayData();

            loadHighRes = !loadHighRes;
        }
    }

    /**
     * Iterates a copy and empties the live map first, so nothing that touches glideRegionTargetMap
     * during Glide.clear changes the map being looped over; each key also leaves the loading set
     * so it can be requested again.
     */
    private void clearRegionLoading() {
        if (!glideRegionTargetMap.isEmpty()) {
            Map<BreezometerHighResImgOverlayTile, Target> localGlideRegionTargetMap = new HashMap<>(glideRegionTargetMap);
            glideRegionTargetMap.clear();
            for (Map.Entry<BreezometerHighResImgOverlayTile, Target> glideRegionTargetEntry : localGlideRegionTargetMap.entrySet()) {
                BreezometerHighResImgOverlayTile region = glideRegionTargetEntry.getKey();
                Log.d(LOG_TAG, "clearRegionLoading " + region.getImagePath());
                Glide.clear(glideRegionTargetEntry.getValue());
                loadingRegionOverlays.remove(region);
            }
            localGlideRegionTargetMap.clear();
        }
    }

    /**
     * Same steps as clearRegionLoading, for country downloads.
     */
    private void clearCountryLoading() {
        if (!glideCountryTargetMap.isEmpty()) {
            Map<BreezometerCountry, Target> localGlideCountryTargetMap = new HashMap<>(glideCountryTargetMap);
            glideCountryTargetMap.clear();
            for (Map.Entry<BreezometerCountry, Target> glideCountryTargetEntry : localGlideCountryTargetMap.entrySet()) {
                BreezometerCountry country = glideCountryTargetEntry.getKey();
                Log.d(LOG_TAG, "clearCountryLoading " + country.getName());
                Glide.clear(glideCountryTargetEntry.getValue());
                loadingCountryOverlays.remove(country);
            }
            localGlideCountryTargetMap.clear();
        }
    }

    /**
     * Clear all cached map overlay data **and** all loading overlay images
     */
    private void clearAllMapOverlayData() {
        // Does nothing before the map exists. map.clear inside clearMapExceptMarkers removes the
        // ground overlays themselves, so the overlay maps are emptied to match, and resetting
        // currentOverlayIsCountry makes the next update treat its mode as new.
        if (mapIsReady) {
            clearRegionLoading();
            clearCountryLoading();

            regionOverlays.clear();
            countryOverlays.clear();

            // Do not clear user-specified markers
            clearMapExceptMarkers();
            currentOverlayIsCountry = null;
        }
    }

    /**
     * Fetch and update heatmap overlay from loaded country/region breezometer data
     */
    private void updateHeatmapOverlay() {
        Log.d(LOG_TAG, "updateHeatmapOverlay: breezometerHeatmap != null = " + (breezometerHeatmap != null));
        if (mapIsReady && breezometerHeatmap != null) {
            Boolean lastOverlayIsCountry = currentOverlayIsCountry;
            if (currentMapZoom < HIGH_RES_ZOOM_THRES) {
                currentOverlayIsCountry = true;
                // Switching from tiles to countries cancels tile downloads still in flight.
                if (!currentOverlayIsCountry.equals(lastOverlayIsCountry)) {
                    clearRegionLoading();
                }
                List<BreezometerCountry> displayCountries = MapUtils.getDisplayCountries(currentMapBounds, breezometerHeatmap);
                Log.d(LOG_TAG, "updateHeatmapOverlay: currentMapZoom < HIGH_RES_ZOOM_THRES, displayCountries.size() = " + displayCountries.size());
                // With no country in view nothing is added or removed, so overlays drawn earlier
                // stay on the map.
                if (displayCountries.size() > 0) {
                    // Add any country that is not loaded/loading currently
                    for (BreezometerCountry country : displayCountries) {
                        if (!countryOverlays.containsKey(country) && !loadingCountryOverlays.contains(country)) {
                            Log.d(LOG_TAG, "adding country: " + country.getName());
                            loadCountryTile(country);
                        } else {
                            Log.d(LOG_TAG, "ignore adding country: " + country.getName() + " since already added, in overlays = " + countryOverlays.containsKey(country) + ", in loadingCountryOverlays = " + loadingCountryOverlays.contains(country));
                        }
                    }

                    // Remove any country no longer in current map view
                    Set<Map.Entry<BreezometerCountry, GroundOverlay>> countryEntries = new HashSet<>(countryOverlays.entrySet());
                    // Loops over a copy of the entries because the body removes from
                    // countryOverlays; the overlay is taken off the map as well.
                    for (Map.Entry<BreezometerCountry, GroundOverlay> countryOverlayEntry : countryEntries) {
                        if (!displayCountries.contains(countryOverlayEntry.getKey())) {
                            Log.d(LOG_TAG, "removing country: " + countryOverlayEntry.getKey().getName());
                            countryOverlays.remove(countryOverlayEntry.getKey());
                            countryOverlayEntry.getValue().remove();
                        } else {
                            Log.d(LOG_TAG, "keep cached country: " + countryOverlayEntry.getKey().getName());
                        }
                    }
                }

            } else {
                currentOverlayIsCountry = false;
                // Switching from countries to tiles cancels country downloads still in flight.
                if (!currentOverlayIsCountry.equals(lastOverlayIsCountry)) {
                    clearCountryLoading();
                }
                List<BreezometerHighResImgOverlayTile> displayRegion = MapUtils.getImgOverlayTiles(currentMapBounds, breezometerHeatmap);
                Log.d(LOG_TAG, "updateHeatmapOverlay: currentMapZoom >= HIGH_RES_ZOOM_THRES, displayRegion.size() = " + displayRegion.size());
                // As with countries, an empty tile list leaves existing tiles in place.
                if (displayRegion.size() > 0) {
                    Log.d(LOG_TAG, "updateHeatmapOverlay: displayRegion.size() > 0");
                    // Add any region that is not loaded/loading currently
                    for (BreezometerHighResImgOverlayTile region : displayRegion) {
                        Log.d(LOG_TAG, "region = " + region + " legionOverlays.containsKey = " + regionOverlays.containsKey(region) + ", loadingRegionOverlays.containsKey = " + loadingRegionOverlays.contains(region));
                        if (!regionOverlays.containsKey(region) && !loadingRegionOverlays.contains(region)) {
                            Log.d(LOG_TAG, "adding region: " + region.getImagePath());
                            loadRegionImage(region);
                        }
                    }

                    // Remove any region no longer in current map view
                    Set<Map.Entry<BreezometerHighResImgOverlayTile, GroundOverlay>> regionEntries = new HashSet<>(regionOverlays.entrySet());
                    // Loops over a copy because entries are removed from regionOverlays inside the
                    // loop.
                    for (Map.Entry<BreezometerHighResImgOverlayTile, GroundOverlay> regionOverlayEntry : regionEntries) {
                        if (!displayRegion.contains(regionOverlayEntry.getKey())) {
                            Log.d(LOG_TAG, "removing region: " + regionOverlayEntry.getKey().getImagePath());
                            regionOverlays.remove(regionOverlayEntry.getKey());
                            regionOverlayEntry.getValue().remove();
                        } else {
                            Log.d(LOG_TAG, "keep cached region: " + regionOverlayEntry.getKey().getImagePath());
                        }
                    }
                }
            }
        } else {
            Log.i(LOG_TAG, "Breezometer Heatmap not ready.");
        }
    }

    /**
     * Load the Google Map GroundOverlay dimensions for the given region,
     * and then asynchronously load the image to be shown on the ground overlay
     */
    private void loadRegionImage(BreezometerHighResImgOverlayTile region) {
        Log.d(LOG_TAG, "load region image = " + region.getImagePath());
        loadingRegionOverlays.add(region);

        Target target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                GroundOverlayOptions heatmapOverlay = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .transparency(0.5f)
                        .positionFromBounds(region.getBreezometerBounds().getLatLngBoundsObject());
                // The overlay is added when the download completes, using the tile's bounds,
                // independent of where the camera is by then.
                regionOverlays.put(region, map.addGroundOverlay(heatmapOverlay));
                loadingRegionOverlays.remove(region);
                region.setLoaded(true);
                glideRegionTargetMap.remove(region);
            }

            @Override
            public void onLoadFailed(Exception ex, Drawable errorDrawable) {
                loadingRegionOverlays.remove(region);
                glideRegionTargetMap.remove(region);
            }
        };
        glideRegionTargetMap.put(region, target);

        Glide.with(getBaseContext())
                .load(region.getDownloadURL())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .override(600, 600)
                .fitCenter()
                .into(target);
    }

    /**
     * Load the Google Map GroundOverlay dimensions for the given country,
     * and then asynchronously load the image to be shown on the ground overlay
     */
    private void loadCountryTile(BreezometerCountry country) {
        Log.d(LOG_TAG, "load country tile = " + country.getName());
        loadingCountryOverlays.add(country);
        //Download image asynchronously from URL

        //Calculate image resolution based on current zoom
        int scale = (int) Math.floor(800 * (currentMapZoom / 10.0 + 0.1));

        Target target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                GroundOverlayOptions heatmapOverlay = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .transparency(0.5f)
                        .positionFromBounds(country.getCountryBounds().getLatLngBoundsObject());
                countryOverlays.put(country, map.addGroundOverlay(heatmapOverlay));
                loadingCountryOverlays.remove(country);
                Log.v(LOG_TAG, "zoomlevel: " + currentMapZoom);
                Log.v(LOG_TAG, "tile width: " + bitmap.getWidth());
                Log.v(LOG_TAG, "tile height: " + bitmap.getHeight());
                country.setLoaded(true);
                glideCountryTargetMap.remove(country);
            }

            @Override
            public void onLoadFailed(Exception ex, Drawable errorDrawable) {
                loadingCountryOverlays.remove(country);
                glideCountryTargetMap.remove(country);
            }

        };
        glideCountryTargetMap.put(country, target);

        // Size is floor(800 × (zoom / 10 + 0.1)): zoom 0 gives 80, zoom 5 gives 480, zoom 7.5
        // gives 680. The memory cache is skipped, and the full disk strategy keeps both source and
        // resized images.
        Glide.with(getBaseContext())
                .load(country.getDownloadURL())
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(scale, scale)
                .fitCenter()
                .into(target);
    }

    /**
     * Pin visibility also drives shouldTrackStation, so hiding it stops camera moves from changing
     * the chosen point.
     */
    private void hidePinIcon(){
        pinIcon.setVisibility(View.INVISIBLE);
    }

    private void showPinIcon(){
        pinIcon.setVisibility(View.VISIBLE);
    }

    private void dismissBottomSheet(){
        dismissBottomSheet(true);
    }

    /**
     * Puts the fragment to sleep and hides the sheet; passing false skips restoring a marker taken
     * off in edit mode.
     */
    private void dismissBottomSheet(boolean doUndoEditMode){
        if (doUndoEditMode) {
            undoEditMode();
        }
        stationPopupFragment.setState(MapStationManagerState.SLEEP);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void _showBottomSheet(){
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Shows the pin so camera moves keep updating the chosen point, and pushes the last chosen
     * point into the fragment before expanding the sheet.
     */
    private void showAddBottomSheet(){
        showPinIcon();
        stationPopupFragment.setState(MapStationManagerState.ADD);
        if (lastLocation != null) {
            stationPopupFragment.updateStation(lastLocation.latitude, lastLocation.longitude);
        }
        _showBottomSheet();
    }

    /**
     * Edit mode takes the station's marker off the map; if the fragment is still in edit mode, it
     * is drawn again from stations.
     */
    private void undoEditMode(){
        if (stationPopupFragment.getState() == MapStationManagerState.EDIT) {
            String focusedStationId = stationPopupFragment.getLastFocusedStationId();
            if (focusedStationId != null && !stationMarkers.containsKey(focusedStationId)) {
                //Return back marker if exist
                addLocationMarker(stations.get(focusedStationId));
            }
        }
    }

    /**
     * Draws the marker if the station is not on the map yet, zooms to 18 on it and hides the pin,
     * since viewing does not move the station.
     */
    private void showViewBottomSheet(BAStation station){
        undoEditMode();
        if (!stationMarkers.containsKey(station.stationId)) {
            //Maybe still loading station, add it in
            addLocationMarker(station);
        }
        gotoLocation(station.getPosition(), ZOOM_LEVEL_MAX);
        hidePinIcon();
        stationPopupFragment.setState(MapStationManagerState.VIEW);
        stationPopupFragment.updateStation(station);
        _showBottomSheet();
    }

    /**
     * Takes the marker off and shows the pin at the camera centre, so moving the map becomes
     * moving the station; the one-argument gotoLocation keeps zoom at least 7.
     */
    private void showEditBottomSheet(BAStation station){
        removeLocationMarker(station.stationId);
        gotoLocation(station.getPosition());
        showPinIcon();
        stationPopupFragment.setState(MapStationManagerState.EDIT);
        stationPopupFragment.updateStation(station);
        _showBottomSheet();
    }

    /**
     * Wraps one station in a list so single and bulk adds share addLocationMarkers.
     */
    private void addLocationMarker(BAStation station){
        List<BAStation> stationList = new ArrayList<>();
        Log.d(LOG_TAG, "STATION MARKER ADDED " +
                "-> \n" +
                "LAT: " + station.latitude + "\n" +
                "LON: " + station.longitude
        );
        stationList.add(station);
        addLocationMarkers(stationList);
    }

    /**
     * Builds the 90 by 90 blue flag icon from the drawable.
     */
    private BitmapDescriptor createMarkerIcon(){
        return ViewUtils.INSTANCE.getGoogleMarkerIconFromDrawable(
                getResources().getDrawable(R.drawable.ic_flag_black_18dp_bottomleft),
                90, 90,
                getResources().getColor(R.color.blue));
    }

    /**
     * Anchor (0, 1) places the icon's bottom-left corner on the point.
     */
    private MarkerOptions createMarkerOptions(LatLng point, BitmapDescriptor icon){
        return new MarkerOptions()
                .position(point)
                .icon(icon)
                .anchor(0,1);
    }

    /**
     * The tag lets the marker click listener find the station by id.
     */
    private void addLocationMarkerToMap(MarkerOptions markerOpts, String stationId){
        Marker marker = map.addMarker(markerOpts);
        marker.setTag(stationId);
        stationMarkers.put(stationId, marker);
    }

    /**
     * One icon is built and shared by every marker in the list; each station is recorded in both
     * id maps.
     */
    private void addLocationMarkers(List<BAStation> stationList) {
        BitmapDescriptor icon = createMarkerIcon();
        for (BAStation station : stationList) {
            String stationId = station.stationId;
            addLocationMarkerToMap(createMarkerOptions(station.getPosition(), icon),stationId);
            stations.put(stationId, station);
        }
    }

    /**
     * Wraps one id in a list so single and bulk removals share removeLocationMarkers.
     */
    private void removeLocationMarker(String stationId){
        List<String> stationIdList = new ArrayList<>();
        stationIdList.add(stationId);
        removeLocationMarkers(stationIdList);
    }

    /**
     * map.clear removes markers too, so positions are copied out first and markers rebuilt
     * afterwards; the copy also avoids changing stationMarkers while looping over it, since
     * rebuilding puts new Marker objects under the same ids.
     */
    private void clearMapExceptMarkers(){
        Log.d(LOG_TAG, "clearMapExceptMarkers");
        BitmapDescriptor icon = createMarkerIcon();
        Map<String,MarkerOptions> markerOptsMap = new HashMap<>();
        for (Map.Entry<String, Marker> stationEntry : stationMarkers.entrySet()) {
            Marker marker = stationEntry.getValue();
            markerOptsMap.put(stationEntry.getKey(), createMarkerOptions(marker.getPosition(), icon));
        }
        map.clear();
        for (Map.Entry<String,MarkerOptions> stationMarkerEntry : markerOptsMap.entrySet()){
            addLocationMarkerToMap(stationMarkerEntry.getValue(),stationMarkerEntry.getKey());
        }
    }

    /**
     * Ids with no marker on the map are skipped.
     */
    private void removeLocationMarkers(List<String> stationIdList) {
        for (String stationId : stationIdList) {
            Marker marker = stationMarkers.remove(stationId);
            Log.d(LOG_TAG, "removeLocationMarkers: stationId = " + stationId + ", marker = " + marker);
            if (marker != null) {
                marker.remove();
            }
        }
    }

    /**
     * Callers pass the camera centre, the pin tip, a searched place's centre or a long-press
     * point; the value is stored and sent to the fragment.
     */
    private void onLocationChange(LatLng latLng) { //UI coords!
        Log.d(LOG_TAG, "onChooseLocation: latLng = " + latLng);

        lastLocation = latLng;
        stationPopupFragment.updateStation(latLng.latitude, latLng.longitude);
    }


    /**
     * Runs when the sheet is hidden or collapsed: restores an edit-mode marker and hides the pin.
     */
    private void onCancelledBottomSheet() {
        undoEditMode();
        hidePinIcon();
    }

    /**
     * The pin is visible only in add and edit modes, so camera moves update the chosen point only
     * there.
     */
    private boolean shouldTrackStation() {
        return pinIcon != null && pinIcon.getVisibility() == View.VISIBLE;
    }

    /**
     * Inserts the station into the database if it is not there, then marks it as a favourite, with
     * a 30-second timeout on computation threads. The outcome is only logged and reported to
     * analytics, and nothing in this class cancels the subscription.
     */
    private void addBreezometerStation(@NonNull BreezometerStation station) {
        Log.d(LOG_TAG, "addBreezometerStation " + station);
        Completable.fromCallable(() -> {
            if (!outdoorService.isStationInDb("" + station.getStationId())) {
                Log.d(LOG_TAG, "addBreezometerStation: station not yet in db");
                outdoorService.addBreezometerStationToDb(station);
            } else {
                Log.d(LOG_TAG, "addBreezometerStation: station is in db -- continue directly favourite process");
            }
            return null;
        })
        .andThen(outdoorService.setFavouriteStationForActiveUserAsync("" + station.getStationId()))
        .timeout(30, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.computation())
        .observeOn(Schedulers.computation())
        .subscribe(() -> {
            Log.d(LOG_TAG, "addBreezometerStationToDbAsync completed");
            analyticsService.evtMapAddLocation(true);
        }, t -> {
            Log.e(LOG_TAG, "addBreezometerStationToDbAsync failed", t);
            analyticsService.evtMapAddLocation(false);
        });
    }

    /**
     * Drops the local entry immediately, then removes the favourite in the background with a
     * 30-second timeout; failures are only logged.
     */
    private void removeBreezometerStation(@NonNull String stationId){
        Log.d(LOG_TAG, "removeBreezometerStation " + stationId);
        stations.remove(stationId);
        outdoorService.removeFavouriteStationFromActiveUserAsync(stationId)
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .subscribe(() -> {
                    Log.d(LOG_TAG, "removeFavouriteStationFromActiveUserAsync success");
                }, t -> {
                    Log.e(LOG_TAG, "removeFavouriteStationFromActiveUserAsync fail", t);
                });
    }

    /**
     * Mirrors station removals made elsewhere on the main thread: the local entry and its marker
     * are removed.
     */
    private void subscribeEventBusses() {
        serviceRequestSubscriptions.add(
                UserStationRemovedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stationId -> {
                    stations.remove(stationId);
                    removeLocationMarker(stationId);
                }, t -> {
                    Log.e(LOG_TAG, "UserStationRemovedBus error", t);
                })
        );
    }
}
