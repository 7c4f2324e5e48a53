/*
 * Logs in as the demo user while BackendStandIn is down. The demo indoor and outdoor services must
 * give a fixed device list and station, whose latest stored dates match the ones PreferenceHelper
 * keeps. It then changes a demo device's fan speed, logs out and back in, and requires the device
 * count and the stored fan speed of a fresh demo login. The @After method brings the backend up
 * again.
 */
package com.zalravex.blueairandroid.data;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.github.salomonbrys.kodein.Kodein;
import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceDataEntry;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.data.ZalravexContract.LocationEntry;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.services.OutdoorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.backend.BackendStandIn;

/** Demo mode: the demo account's devices and station come from the demo provider alone. */
@RunWith(AppTestRunner.class)
public class ZalravexDemoProviderTest {

    /**
     * The device whose fan speed the test changes; it is the second of the three demo devices.
     */
    static final String SENSE = "2507576707302A7D";

    Kodein kodein = Zalravex.getKodein();
    AuthService auth = kodein.Instance(TT(AuthService.class), null);

    @After
    public void backendUp() {
        BackendStandIn.start().setDown(false);
    }

    @Test
    public void demoLoginShowsTheDemoDataWithoutTheBackendAndExitingDemoRestoresIt() {
        // With the backend down, any data the checks find must come from the demo provider.
        BackendStandIn.start().setDown(true);
        auth.loginUser(AuthService.DEMO_USER, "demo");
        assertTrue(PreferenceHelper.isDemo() && PreferenceHelper.isLoggedIn());
        IndoorService indoor = kodein.Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(true);
        assertEquals(Arrays.asList("2507576707301CE9", SENSE, "2507576707303B41"), indoor.getDeviceUUIDs());
        // Latest date among the data rows of device_id 1; the order string also carries the LIMIT
        // clause, which keeps the result to one row.
        try (Cursor latest = query(DeviceDataEntry.getContentUri(), "date", "device_id = ?", "date DESC LIMIT 1", "1")) {
            assertTrue(latest.moveToFirst());
            assertEquals(PreferenceHelper.getDemoLatestIndoorDate(), latest.getLong(0));
        }
        OutdoorService outdoor = kodein.Factory(TT(Boolean.class), TT(OutdoorService.class), null).invoke(true);
        List<BAStation> stations = outdoor.getFavouriteStationsForActiveUser();
        assertEquals("2026356", stations.get(0).stationId);
        // An aggregate over the station's rows with aggregation 3 gives exactly one row, holding
        // the newest date.
        try (Cursor data = query(LocationEntry.buildUriWithData(stations.get(0).stationDbId), "MAX(date)", "aggregation = ?", null, "3")) {
            assertTrue(data.moveToFirst() && data.getCount() == 1);
            assertEquals(PreferenceHelper.getDemoLatestOutdoorDate(), data.getLong(0));
        }

        // The value is set to "3" here, but after logging in again the stored value must be "2",
        // so a demo login rewrites the demo device rows.
        indoor.setFanSpeed(SENSE, "3");
        auth.logoutActiveUser();
        auth.loginUser(AuthService.DEMO_USER, "demo");
        // Still three devices after logging in again, so the second login does not add duplicates.
        assertEquals(3, indoor.getDeviceUUIDs().size());
        try (Cursor fan = query(DeviceEntry.getContentUri(), "s_fan_speed", "uuid = ?", null, SENSE)) {
            assertTrue(fan.moveToFirst());
            assertEquals("2", fan.getString(0));
        }
    }

    /**
     * One column and one selection argument; the caller closes the cursor, and order may be null.
     */
    static Cursor query(android.net.Uri uri, String column, String selection, String order, String arg) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, selection, new String[]{arg}, order);
    }
}
