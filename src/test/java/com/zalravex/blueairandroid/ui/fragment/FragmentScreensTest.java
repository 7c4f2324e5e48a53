/*
 * Opens three screens under Robolectric and checks what they show against data set up through the
 * app's own services. The dialog tests log a new user into the BackendStandIn backend and store a
 * device or a favourite station through services from the shared Kodein container. Each then shows
 * its dialog, waits until the dialog's adapter holds the fetched data, and compares that data with
 * the toolbar text and with the texts a gauge draws. Every wait goes through idleUntil, because
 * the fetches answer on other threads.
 */
package com.zalravex.blueairandroid.ui.fragment;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.salomonbrys.kodein.Kodein;
import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.listeners.OnNavigationRequest;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.activity.SettingsActivity;
import com.zalravex.blueairandroid.ui.adapter.DeviceSensorDataAdapter;
import com.zalravex.blueairandroid.ui.adapter.StationDataAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.AlertDialogFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.StationPagerFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

import standin.backend.BackendStandIn;

/** The device dialog, the station pager and the preferences screen. */
@RunWith(AppTestRunner.class)
public class FragmentScreensTest {
    private final Kodein kodein = Zalravex.getKodein();

    /** Hosts the navigation dialogs as MainActivity does. */
    public static class Host extends AppCompatActivity implements OnNavigationRequest {
        /**
         * Each callback does nothing, so a dialog that asks its host to navigate leaves the test
         * where it is.
         */
        @Override public void addDevice() {}
        @Override public void addLocation() {}
        @Override public void showAlertDialog(AlertDialogFragment fragment) {}
    }

    @Test
    public void theDeviceDialogShowsTheSensorValuesOfADeviceFromTheBackend() throws Exception {
        // Logs in and adds device A1, whose name Study is what the dialog's toolbar must show
        // below.
        logIn("dd@mail.example").addDevice("A1", "00:11:22:33:44:A1", "aware", "Aware", "Study");
        IndoorService indoor = kodein.Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false);
        // The query below expects these two calls to have put A1's row in the content provider.
        indoor.addDeviceRemote("A1");
        indoor.getDeviceListForActiveUser();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BADevice device;
        // The dialog gets the device as read back from the content provider by uuid, not one built
        // by hand.
        try (Cursor c = activity.getContentResolver().query(DeviceEntry.getContentUri(), BADevice.PROJECTION, "uuid=?", new String[]{"A1"}, null)) {
            c.moveToFirst();
            device = BADevice.populateFromCursor(c);
        }

        DeviceDataDialog.newInstance(device).show(activity.getSupportFragmentManager(), DeviceDataDialog.TAG);
        View root = idleUntilShown(activity, DeviceDataDialog.TAG);
        DeviceSensorDataAdapter sensors = (DeviceSensorDataAdapter) ((RecyclerView) root.findViewById(R.id.sensor_list)).getAdapter();
        // The adapter fills only after its fetch answers, so the assertions wait for hasData.
        idleUntil(sensors::hasData);

        BADeviceSensorData data = sensors.getGaugeData();
        assertEquals("A1", data.uuid);
        assertEquals("Study", ((TextView) root.findViewById(R.id.toolbar_title)).getText().toString());
        // The gauge draws its value with no decimals, so ppm 12.4 is looked for as "12" and 12.6
        // as "13".
        assertTrue(drawnTexts(root.findViewById(R.id.mini_pm)).contains(String.format("%.0f", data.ppm)));
    }

    @Test
    public void theStationPagerShowsAFavouriteStationsData() throws Exception {
        logIn("sp@mail.example");
        OutdoorService outdoor = kodein.Factory(TT(Boolean.class), TT(OutdoorService.class), null).invoke(false);
        String stockholm = outdoor.addLatestBreezometerStationToDb(59.3293, 18.0686);
        // Only a favourite is in the list the pager is given, and only a favourite shows the save
        // icon checked below.
        outdoor.setFavouriteStationForActiveUser(stockholm);
        Host activity = Robolectric.buildActivity(Host.class).setup().get();

        StationPagerFragment.newInstance(outdoor.getFavouriteStationsForActiveUserAsync().toBlocking().value(), stockholm)
                .show(activity.getSupportFragmentManager(), StationPagerFragment.TAG);
        View root = idleUntilShown(activity, StationPagerFragment.TAG);
        StationDataAdapter stationData = (StationDataAdapter) ((RecyclerView) root.findViewById(R.id.data_list)).getAdapter();
        idleUntil(stationData::hasLatestData);

        BAStationData latest = stationData.getLatestStationData();
        assertEquals(stockholm, latest.stationId);
        assertTrue(drawnTexts(root.findViewById(R.id.mini_aqi)).contains(String.format("%.0f", latest.aqi)));
        idleUntil(() -> root.findViewById(R.id.save_icon_detail).getVisibility() == View.VISIBLE); // favourite: editable
    }

    @Test
    public void thePreferencesScreenListsItsRows() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // getChildCount counts only rows the RecyclerView has laid out, so this waits for layout,
        // and rows scrolled out of view would not be counted.
        idleUntil(() -> rowTitles(preferences).size() == 3);
        assertEquals(Arrays.asList("Temperature in Celsius", "Show the station at my location", "Version"), rowTitles(preferences));
    }

    private static BackendStandIn logIn(String email) {
        // Adds the user with password secret1 and logs in with the same pair through AuthService;
        // the backend is returned so a test can add devices for that user.
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        backend.addUser(email, "secret1");
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(email, "secret1");
        return backend;
    }

    private static List<String> rowTitles(PreferenceFragmentCompat fragment) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The texts a view draws (the gauges draw their values). */
    private static List<String> drawnTexts(View view) {
        // createBitmap rejects a width or height of 0, which an unlaid view has, so the canvas is
        // at least 1 by 1; texts come from the shadow's record of drawText calls, not from pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static View idleUntilShown(AppCompatActivity activity, String tag) throws Exception {
        // show() commits its transaction asynchronously, so the fragment and its view appear only
        // after the main looper runs.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }

    /** Runs the main looper (its clock too) while the screens' fetches answer on other threads. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms real sleep plus 100 ms of looper time: about 10 s of waiting
        // and 20 s of looper clock.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checks once more after the loop, so a condition still false fails the test here.
        assertTrue(condition.call());
    }
}
