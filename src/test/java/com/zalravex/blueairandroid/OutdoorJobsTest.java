/*
 * Drives MainActivity's outdoor mode under Robolectric against a local backend, checking the
 * favourite station list, its drag and swipe editing, the station pages and the two map screens.
 * Each test starts with openOutdoor, which resets the backend, creates and logs in a user with the
 * given favourites, fixes the geocoder's answer and opens outdoor from the drawer. Later steps
 * find fragments by tag, reach private members by reflection and run the main looper through
 * idleUntil until the app's work on other threads shows up. The fields main, map and mapRequest
 * hold the activities a test built, and stop() tears them down after each test once the backend is
 * up again.
 */
package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.AuthData;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.activity.MapActivity;
import com.zalravex.blueairandroid.ui.activity.MapBoxActivity;
import com.zalravex.blueairandroid.ui.adapter.StationDataAdapter;
import com.zalravex.blueairandroid.ui.view.StationSummaryView;
import com.zalravex.blueairandroid.ui.viewholder.StationSummaryHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;

/** Outdoor mode from MainActivity: the station list, its rows, the station pages and the maps. */
@RunWith(AppTestRunner.class)
public class OutdoorJobsTest {
    /**
     * The account openOutdoor creates; every backend lookup of favourites or user attributes uses
     * it.
     */
    private static final String EMAIL = "out@mail.example";
    /**
     * Station ids the tests compare with backend.cities(EMAIL), and whose comma-joined order is
     * checked against the user's "cities" attribute.
     */
    private static final long STOCKHOLM = 2026357, OSLO = 2026358, PARIS = 2026359, BEIJING = 2026360, NEW_YORK = 2026361;
    private final BackendStandIn backend = BackendStandIn.start();
    private ActivityController<MainActivity> main;
    /**
     * Set by openMap; the wildcard is needed because the started class is MapActivity or
     * MapBoxActivity, depending on what MainActivity asked for.
     */
    private ActivityController<? extends Activity> map;
    /**
     * The intent MainActivity started for a result, kept so the map's result can be handed back to
     * MainActivity with receiveResult.
     */
    private Intent mapRequest;

    @After
    public void stop() {
        // Tests that take the backend down would otherwise leave it down.
        backend.setDown(false);
        // The map goes first, because openMap left main paused and stopped beneath it.
        if (map != null) {
            map.pause().stop().destroy();
        }
        if (main != null) {
            // Pausing happens only when main is resumed; after openMap without a restart, it is
            // already paused.
            if (main.get().isResumed()) main.pause();
            main.stop().destroy();
        }
    }

    @Test
    public void theStationListShowsFavouritesWithTheirDataAndTheGeocodedStationAtMyLocation() throws Exception {
        openOutdoor("Stockholm", STOCKHOLM);
        // Both the favourite's name and the data label must be on screen before the promotion is
        // checked.
        idleUntil(() -> texts().contains("Stockholm") && texts().contains("AQI"));
        // promo() fails the test unless the disclaimer fragment is showing on this first outdoor
        // visit.
        Fragment promo = promo();
        assertTrue(PreferenceHelper.getBreezoDialogShown());

        enableLocationThroughThePromotion(promo, 48.8566, 2.3522, "Paris");
        // The extra row for the device's position appears only after the grant, named by the
        // geocoder's answer.
        idleUntil(() -> texts().contains("Your location") && texts().contains("Paris"));

        drawer(101); // indoor and back: the promotion was the first visit's only
        drawer(102);
        // On the second outdoor visit the disclaimer fragment is no longer added.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("fragment_disclaimer"));
    }

    @Test
    public void withoutTheBackendTheStationAtMyLocationOpensTheNoDataPage() throws Exception {
        openOutdoor("Stockholm", STOCKHOLM);
        idleUntil(() -> texts().contains("Stockholm"));
        // The backend is taken down before location is enabled, so the location station's data
        // request fails.
        backend.setDown(true);
        enableLocationThroughThePromotion(promo(), 48.8566, 2.3522, "Paris");
        RecyclerView list = main.get().findViewById(R.id.outdoor_list);
        // Two rows: the favourite plus the station at the device's position.
        idleUntil(() -> stationHolders(list).size() == 2);
        // Row 0 by adapter position is expected to be the location row, because the page that
        // opens below carries "Paris".
        stationHolders(list).get(0).fgLayout.performClick();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("NoStationDataFragment") != null);
        View page = main.get().getSupportFragmentManager().findFragmentByTag("NoStationDataFragment").getView();
        assertEquals("Paris", ((TextView) page.findViewById(R.id.station_city_name)).getText().toString());
    }

    @Test
    public void stationsAreReorderedAndRemovedInTheList() throws Exception {
        // With "-" as the place name, the geocoder answers "-" for any point.
        openOutdoor("-", STOCKHOLM, OSLO);
        promo().getView().findViewById(R.id.breezo_ok).performClick(); // "no thanks" to location
        assertFalse(PreferenceHelper.getCurrentLocationEnabled());
        RecyclerView list = main.get().findViewById(R.id.outdoor_list);
        // The rows must appear in the order given to AddUserCities, with Stockholm first.
        idleUntil(() -> stationHolders(list).size() == 2 && stationHolders(list).get(0).station.stationId.equals(String.valueOf(STOCKHOLM)));
        assertNull(backend.userAttribute(EMAIL, "cities")); // the backend's order is shown as it is, and not written back
        ItemTouchHelper.Callback drag = touchCallback(list);
        List<StationSummaryHolder> rows = stationHolders(list);
        // onMove swaps rows 0 and 1; the new order is written only once clearView ends the drag,
        // as the attribute "OSLO,STOCKHOLM".
        drag.onMove(list, rows.get(0), rows.get(1));
        idle();
        drag.clearView(list, rows.get(0));
        idleUntil(() -> (OSLO + "," + STOCKHOLM).equals(backend.userAttribute(EMAIL, "cities")));

        // Oslo's holder is looked up by station id because the drag changed the row order.
        StationSummaryHolder oslo = stationHolders(list).stream().filter(h -> h.station.stationId.equals(String.valueOf(OSLO))).findFirst().get();
        drag.onSwiped(oslo, ItemTouchHelper.LEFT);
        // Runs three seconds of looper time so the removal, held back while the undo snackbar
        // shows, can go ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only Stockholm is left in the stored favourites.
        idleUntil(() -> Collections.singletonList(STOCKHOLM).equals(backend.cities(EMAIL)));
    }

    @Test
    public void anUndoneRemovalKeepsTheStationAndOneTheBackendRefusesIsReported() throws Exception {
        openOutdoor("-", STOCKHOLM);
        promo().getView().findViewById(R.id.breezo_ok).performClick();
        RecyclerView list = main.get().findViewById(R.id.outdoor_list);
        idleUntil(() -> stationHolders(list).size() == 1);
        ItemTouchHelper.Callback swipe = touchCallback(list);
        swipe.onSwiped(stationHolders(list).get(0), ItemTouchHelper.LEFT);
        idle();
        // Undo is tapped before the three seconds below pass, so the removal must not happen.
        main.get().findViewById(R.id.snackbar_action).performClick(); // Undo
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.get().findViewById(R.id.fab_add).performClick(); // adding a location after the undo
        // Real time for work on other threads to reach the backend before the favourites are read.
        Thread.sleep(1000);
        assertEquals(Collections.singletonList(STOCKHOLM), backend.cities(EMAIL));

        idleUntil(() -> stationHolders(list).size() == 1);
        // The second swipe runs against a downed backend, so the removal fails and an error
        // snackbar is expected.
        backend.setDown(true);
        swipe.onSwiped(stationHolders(list).get(0), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idleUntil(() -> texts().contains("Station not removed"));
        backend.setDown(false);
        // The refused removal leaves the stored favourites unchanged.
        assertEquals(Collections.singletonList(STOCKHOLM), backend.cities(EMAIL));
    }

    @Test
    public void stationPagesShowLatestAndMonthDataSwipeBetweenStationsAndOpenInfo() throws Exception {
        openOutdoor("-", STOCKHOLM, OSLO);
        promo().getView().findViewById(R.id.breezo_ok).performClick();
        RecyclerView list = main.get().findViewById(R.id.outdoor_list);
        idleUntil(() -> stationHolders(list).size() == 2);
        StationSummaryHolder tapped = stationHolders(list).get(0);
        // The id of whichever of the two stations was not tapped, so that the check does not
        // depend on row order.
        String other = tapped.station.stationId.equals(String.valueOf(OSLO)) ? String.valueOf(STOCKHOLM) : String.valueOf(OSLO);
        tapped.fgLayout.performClick();
        idleUntil(() -> pager() != null && page() != null);
        // The first page's adapter is kept so a later change of page can be detected by identity.
        StationDataAdapter first = dataAdapter();
        // Latest data and the month's data points both arrive before the station id is compared.
        idleUntil(() -> first.hasLatestData() && first.hasDataPoints());
        assertEquals(tapped.station.stationId, first.getLatestStationData().stationId);

        ((ViewPager) pager().getView().findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 must build its own adapter and load latest data, which is expected to be for the
        // other station.
        idleUntil(() -> dataAdapter() != first && dataAdapter().hasLatestData());
        assertEquals(other, dataAdapter().getLatestStationData().stationId);

        // Tapping the info area opens the fragment tagged "info_dialog".
        page().getView().findViewById(R.id.info_layout).performClick();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("info_dialog") != null);
    }

    @Test
    public void aStationIsReplacedAndAddedOnTheGoogleMapOpenedFromItsPage() throws Exception {
        openOutdoor("-", STOCKHOLM);
        promo().getView().findViewById(R.id.breezo_ok).performClick();
        RecyclerView list = main.get().findViewById(R.id.outdoor_list);
        idleUntil(() -> stationHolders(list).size() == 1);
        stationHolders(list).get(0).fgLayout.performClick();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("StationPagerFragment") != null);
        // The save icon on the station page makes MainActivity start the map for a result, which
        // openMap picks up.
        main.get().getSupportFragmentManager().findFragmentByTag("StationPagerFragment").getView().findViewById(R.id.save_icon_detail).performClick();
        MapActivity activity = (MapActivity) openMap();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the lambda hand the map out to the test.
        GoogleMap[] google = new GoogleMap[1];
        fragment.getMapAsync(m -> google[0] = m);
        // The map is ready once it has ground overlays and exactly one marker, for the focused
        // station.
        idleUntil(() -> google[0] != null && !google[0].groundOverlays.isEmpty() && google[0].markers.size() == 1);

        View sheet = activity.getSupportFragmentManager().findFragmentById(R.id.station_popup_fragment).getView();
        sheet.findViewById(R.id.loc_popup_pos).performClick(); // edit the focused station, then move the map under the pin
        idleUntil(() -> sheet.findViewById(R.id.loc_popup_pos).isEnabled()); // its data is in
        geocodeAs("Paris");
        // Moving the camera to Paris at zoom 16 puts the point under the pin; the geocoder answers
        // "Paris" for it.
        google[0].animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(48.8566, 2.3522)).zoom(16).build()));
        addFromTheSheet(activity, R.id.station_popup_fragment, "Paris");
        // Paris replaces Stockholm rather than being added beside it, because editing started from
        // the focused station.
        idleUntil(() -> Collections.singletonList(PARIS).equals(backend.cities(EMAIL)));

        geocodeAs("Oslo");
        activity.findViewById(R.id.map_search_icon).performClick();
        // The search icon starts a search activity for a result; the test answers it directly with
        // a name, a point and a four-value viewport.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("name", "Oslo")
                .putExtra("latLng", new double[]{59.9139, 10.7522}).putExtra("viewport", new double[]{59.911, 10.750, 59.917, 10.755}));
        addFromTheSheet(activity, R.id.station_popup_fragment, "Oslo");
        // Oslo is added beside Paris, as this sheet was opened by the search and not by editing.
        idleUntil(() -> favourites().equals(new HashSet<>(Arrays.asList(PARIS, OSLO))));

        geocodeAs("New York");
        // A long press opens the sheet at that point, and New York is added as a third favourite.
        google[0].performLongClick(new LatLng(40.7128, -74.0060));
        addFromTheSheet(activity, R.id.station_popup_fragment, "New York");
        idleUntil(() -> favourites().equals(new HashSet<>(Arrays.asList(PARIS, OSLO, NEW_YORK))));

        activity.onBackPressed(); // back on the station page, which now shows the replacing station
        assertTrue(activity.isFinishing());
        // main is restarted, and only then handed the map's result and code, as the platform would
        // deliver them before resuming.
        main.restart();
        shadowOf(main.get()).receiveResult(mapRequest, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.resume();
        idle();
        // The page now names the replacing station, Paris, and not Stockholm.
        assertEquals("Paris", ((TextView) pager().getView().findViewById(R.id.station_city_name)).getText().toString());
    }

    @Test
    public void aStationIsFoundAndAddedOnTheMapboxMap() throws Exception {
        // With country code "cn", MainActivity starts MapBoxActivity, which the cast below relies
        // on.
        PreferenceHelper.setCountryCodePref("cn");
        openOutdoor("-", STOCKHOLM);
        promo().getView().findViewById(R.id.breezo_ok).performClick();
        main.get().findViewById(R.id.fab_add).performClick();
        MapBoxActivity activity = (MapBoxActivity) openMap();
        MapboxMap[] mapbox = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> mapbox[0] = m);
        // Ready once the style has sources and exactly one marker is shown.
        idleUntil(() -> mapbox[0] != null && !mapbox[0].sources.isEmpty() && mapbox[0].markers.size() == 1);

        GeocoderAutoCompleteView search = activity.findViewById(R.id.search_autoComplete);
        CarmenFeature beijing = CarmenFeature.fromJson("{\"type\":\"Feature\",\"place_type\":[\"place\"],\"text\":\"Beijing\","
                + "\"bbox\":[116.405,39.902,116.41,39.906],\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.4074,39.9042]},\"center\":[116.4074,39.9042]}");
        // The search's click listener reads the tapped item from the given adapter view, so a list
        // holding only the Beijing feature stands in at position 0.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.singletonList(beijing)));
        search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        addFromTheSheet(activity, R.id.station_popup_fragment_mb, "Beijing");
        // Beijing is added beside Stockholm.
        idleUntil(() -> favourites().equals(new HashSet<>(Arrays.asList(STOCKHOLM, BEIJING))));

        backend.setDown(true); // no station data: the sheet shows none and cannot add
        mapbox[0].performLongClick(new com.mapbox.mapboxsdk.geometry.LatLng(31.2304, 121.4737));
        View sheet = activity.getSupportFragmentManager().findFragmentById(R.id.station_popup_fragment_mb).getView();
        // With no station data, the sheet's summary view flags the station as broken and the add
        // button stays disabled.
        idleUntil(() -> ((StationSummaryView) sheet.findViewById(R.id.station_popup_content)).isBrokenStation());
        assertFalse(sheet.findViewById(R.id.loc_popup_pos).isEnabled());
    }

    /** Logs in a user with the given favourite stations, starts MainActivity and picks outdoor in the drawer. */
    private void openOutdoor(String placeName, long... stations) throws Exception {
        // reset() clears earlier users and favourites, so each test starts from this one account.
        backend.reset();
        backend.addUser(EMAIL, "secret1");
        User user = User.Build(EMAIL, new AuthData(EMAIL, "secret1"));
        // Login must succeed before AddUserCities, which stores the favourites in the order given.
        assertTrue(user.Login());
        List<Long> ids = new ArrayList<>();
        // Copies the varargs into the List<Long> that AddUserCities takes.
        for (long id : stations) ids.add(id);
        user.AddUserCities(ids);
        // Set before MainActivity starts, so the first geocoding already gets this answer.
        geocodeAs(placeName);
        // Logs in the app's own AuthService separately from the client User above, so MainActivity
        // starts as that user.
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.startFrom(main.get());
        // Item 102 is outdoor in the drawer; 101, used in the first test, leaves it.
        drawer(102);
    }

    /**
     * Acts as a tap on the drawer item with that id, then runs the looper for 500 ms so the
     * fragment change is done.
     */
    private void drawer(int item) {
        ((NavigationView) main.get().findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The device's position and the platform geocoder's answer, then the promotion's "enable location" and the grant. */
    private void enableLocationThroughThePromotion(Fragment promo, double lat, double lon, String place) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        // The last known GPS position is what the app reads once the permission is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        geocodeAs(place);
        promo.getView().findViewById(R.id.enable_locations).performClick();
        // The shadow grants both location permissions before the fragment is told, so a permission
        // check inside the callback succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant straight to the promotion with request code 101 and fine location
        // only.
        promo.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** What the platform geocoder (Robolectric's) answers for any point. */
    private static void geocodeAs(String place) throws Exception {
        OutdoorService outdoor = Zalravex.getKodein().Factory(TT(Boolean.class), TT(OutdoorService.class), null).invoke(false);
        Method getter = OutdoorService.class.getDeclaredMethod("getGeocoder");
        getter.setAccessible(true);
        Address address = new Address(Locale.ENGLISH);
        address.setLocality(place);
        address.setFeatureName(place + " centre");
        shadowOf((Geocoder) getter.invoke(outdoor)).setFromLocation(Collections.singletonList(address));
    }

    /** Starts the map screen MainActivity was asked for. */
    private Activity openMap() throws Exception {
        Intent intent = mapRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();
        map = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return map.get();
    }

    /** Waits for the station sheet to show the place, then taps its add (or update) button. */
    private static void addFromTheSheet(FragmentActivity activity, int sheet, String place) throws Exception {
        View view = activity.getSupportFragmentManager().findFragmentById(sheet).getView();
        View add = view.findViewById(R.id.loc_popup_pos);
        ArrayList<View> shown = new ArrayList<>();
        idleUntil(() -> {
            view.findViewsWithText(shown, place, View.FIND_VIEWS_WITH_TEXT);
            return add.isEnabled() && !shown.isEmpty();
        });
        add.performClick();
        idle();
    }

    private Fragment promo() {
        Fragment promo = main.get().getSupportFragmentManager().findFragmentByTag("fragment_disclaimer");
        assertNotNull(promo);
        return promo;
    }

    private List<String> texts() {
        return StartApp.visibleTexts(main.get());
    }

    /** The list's station rows in list order. */
    private static List<StationSummaryHolder> stationHolders(RecyclerView list) {
        List<StationSummaryHolder> holders = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof StationSummaryHolder) holders.add((StationSummaryHolder) holder);
        }
        holders.sort((a, b) -> a.getAdapterPosition() - b.getAdapterPosition());
        return holders;
    }

    /** The list's drag and swipe handling as the app registered it. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no touch helper");
    }

    /**
     * Null until a station row has been tapped.
     */
    private Fragment pager() {
        return main.get().getSupportFragmentManager().findFragmentByTag("StationPagerFragment");
    }

    /** The station page in front. */
    private Fragment page() {
        for (Fragment page : pager().getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible() && page.getView() != null) return page;
        }
        return null;
    }

    private StationDataAdapter dataAdapter() {
        return (StationDataAdapter) ((RecyclerView) page().getView().findViewById(R.id.data_list)).getAdapter();
    }

    /**
     * A set, so the checks do not depend on the order the backend stores favourites in.
     */
    private Set<Long> favourites() {
        return new HashSet<>(backend.cities(EMAIL));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper while the app works on other threads. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        AppTestRunner.idleUntil(condition, Duration.ofMillis(500));
    }
}
