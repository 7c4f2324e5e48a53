package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalravex.blueairandroid.AppTestRunner.waitFor;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.github.salomonbrys.kodein.Kodein;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceDataEntry;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;

/** The Application as the app starts it: its container, start-up tasks and provider. */
@RunWith(AppTestRunner.class)
public class ZalravexStartTest {

    static final String STANDIN_SCREENSAVER = "https://zalravex.example/screensaver";

    Zalravex app = (Zalravex) RuntimeEnvironment.getApplication();
    Kodein kodein = Zalravex.getKodein();

    @After
    public void backendUp() {
        BackendStandIn.start().setDown(false);
    }

    @Test
    public void everyBoundTypeResolvesAndTheDemoKeyGivesTheDemoServices() {
        Class<?>[] bound = {Application.class, Context.class, Resources.class, ContentResolver.class,
                ZalravexApiService.class, ZalravexApiUserService.class, ZalravexApiIndoorService.class,
                ZalravexApiOutdoorService.class, ThreadSafeStompClient.class, MetaService.class,
                AnalyticsService.class, ScreensaverService.class, AppConfigService.class, LocationService.class,
                BroadcastService.class, UserService.class, StompService.class, PushService.class,
                BreezometerService.class, MbGeoService.class, AddDeviceService.class, AuthService.class, WearDataService.class};
        for (Class<?> type : bound) {
            assertNotNull(type.getName(), kodein.Instance(TT(type), null));
        }
        assertTrue(kodein.Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(true) instanceof DemoIndoorService);
        assertTrue(kodein.Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false) instanceof LiveIndoorService);
        assertTrue(kodein.Factory(TT(Boolean.class), TT(OutdoorService.class), null).invoke(true) instanceof DemoOutdoorService);
        assertTrue(kodein.Factory(TT(Boolean.class), TT(OutdoorService.class), null).invoke(false) instanceof LiveOutdoorService);
    }

    @Test
    public void startUpTakesTheManifestFromTheBackendAndTheBundledOneWhenItIsDown() throws Exception {
        ScreensaverService screensaver = kodein.Instance(TT(ScreensaverService.class), null);
        waitFor(() -> STANDIN_SCREENSAVER.equals(screensaver.getScreensaverUrl()));

        BackendStandIn.start().setDown(true);
        app.asyncStartupTasks();
        waitFor(() -> "http://localhost:18080/screensaver/".equals(screensaver.getScreensaverUrl()));
    }

    @Test
    public void startUpLogsAStoredUserInAgain() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        backend.addUser("cy@mail.example", "secret1");
        PreferenceHelper.setLoginInfo("cy@mail.example", "secret1");
        PreferenceHelper.setJwtAuthToken("stale");
        app.asyncStartupTasks();
        waitFor(() -> !"stale".equals(PreferenceHelper.getJwtAuthToken()));
        assertNotEquals("", PreferenceHelper.getJwtAuthToken());
    }

    @Test
    public void providerStoresADeviceAndItsDataRows() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues device = new ContentValues();
        device.put(DeviceEntry.COLUMN_UUID, "DEV9");
        device.put(DeviceEntry.COLUMN_NAME, "Hall");
        device.put(DeviceEntry.COLUMN_MAC_ADDRESS, "00:11:22:33:44:99");
        device.put(DeviceEntry.COLUMN_USER_KEY, 1);
        long id = Long.parseLong(resolver.insert(DeviceEntry.getContentUri(), device).getLastPathSegment());
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put(DeviceDataEntry.COLUMN_DEVICE_KEY, id);
            row.put(DeviceDataEntry.COLUMN_DATE, 1_700_000_000L + i * 300);
            row.put(DeviceDataEntry.COLUMN_PARTS_PER_MILLION, 10f + i);
            resolver.insert(DeviceDataEntry.getContentUri(), row);
        }
        try (Cursor c = resolver.query(DeviceEntry.buildUriWithData(id), null, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals(11f, c.getFloat(c.getColumnIndex(DeviceDataEntry.COLUMN_PARTS_PER_MILLION)), 0f);
        }
    }
}
