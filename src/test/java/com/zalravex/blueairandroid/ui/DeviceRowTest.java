/*
 * Builds DeviceSummaryHolder rows inside a FrameLayout and checks the device name, the fan dial
 * value and the filter text they show. The first test inserts a device row straight into the
 * provider and binds the holder from a cursor. The second test sets up the device at
 * BackendStandIn and loads it through the live indoor service. DeviceSummaryPresenter then fills
 * the holder, and idleUntil pumps the main looper until the presenter's work off the main thread
 * has reached the views.
 */
package com.zalravex.blueairandroid.ui;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceStatus;
import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceCareData;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import rx.subjects.PublishSubject;
import standin.backend.BackendStandIn;

/** A device's row in the indoor list. */
@RunWith(AppTestRunner.class)
public class DeviceRowTest {
    /**
     * The holder inflates into this parent, and the wrapper gives its views the AppCompat light
     * theme on top of a started activity.
     */
    private final ViewGroup parent = new FrameLayout(new ContextThemeWrapper(
            Robolectric.buildActivity(Activity.class).setup().get(), R.style.Theme_AppCompat_Light));
    /**
     * Comes from the same context as the views, so rows inserted here are the ones the presenter
     * test reads back.
     */
    private final ContentResolver resolver = parent.getContext().getContentResolver();

    @Test
    public void aDeviceFromTheDatabaseShowsItsNameFanSpeedAndFilterDays() {
        ContentValues row = new ContentValues();
        row.put(DeviceEntry.COLUMN_UUID, "D1");
        row.put(DeviceEntry.COLUMN_NAME, "Hall");
        row.put(DeviceEntry.COLUMN_MAC_ADDRESS, "00:11:22:33:44:01");
        row.put(DeviceEntry.COLUMN_USER_KEY, 1);
        row.put(DeviceEntry.COLUMN_COMPATIBILITY, "classic");
        // Fan speed 2 must come back as the dial's value.
        row.put(DeviceEntry.COLUMN_SETTINGS_FAN_SPEED, 2);
        // A filter usage of "150" must show as "Filter: 150 days left".
        row.put(DeviceEntry.COLUMN_FILTER_USAGE, "150");
        resolver.insert(DeviceEntry.getContentUri(), row);

        DeviceSummaryHolder holder = DeviceSummaryHolder.newInstance(parent);
        // A null projection returns every column, so the three populateFromCursor calls each find
        // the columns they read.
        try (Cursor c = resolver.query(DeviceEntry.getContentUri(), null, "uuid=?", new String[]{"D1"}, null)) {
            c.moveToFirst();
            BADevice device = BADevice.populateFromCursor(c);
            // The settings are parsed with the device's UUID and compatibility code, both taken
            // from the device just read.
            holder.initDeviceViews(DeviceSummaryPresenter.FAN_WIDGET, false, false, device,
                    BADeviceCareData.populateFromCursor(c), null,
                    BADeviceSettingsData.populateFromCursor(c, device.deviceUuid, device.getDeviceCompatibilityCode()), false);
        }

        assertEquals("Hall", text(holder, R.id.device_name));
        assertEquals(2, ((DialFlow) holder.itemView.findViewById(R.id.flowSpeed)).getValue().fanspeed);
        assertEquals("Filter: 150 days left", text(holder, R.id.device_status));
    }

    @Test
    public void thePresenterFillsTheRowFromTheBackend() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        // Clears the backend before adding this test's user and device.
        backend.reset();
        backend.addUser("row@mail.example", "secret1");
        backend.addDevice("D2", "00:11:22:33:44:02", "classic", "Classic 480", "Bedroom");
        backend.setAttribute("D2", "fan_speed", "3");
        backend.setAttribute("D2", "fan_usage", "0;0;0;0;8640"); // 30 days of use: 150 left
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser("row@mail.example", "secret1");
        IndoorService indoor = Zalravex.getKodein().Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false);
        // Adds the device remotely, stores it locally through the list fetch, and then marks its
        // status OK in the stored row before the presenter reads it.
        indoor.addDeviceRemote("D2");
        indoor.getDeviceListForActiveUser();
        indoor.updateDeviceStatusLocal("D2", DeviceStatus.OK);

        BADevice device;
        // Reads with BADevice.PROJECTION, the column set this populateFromCursor call is given.
        try (Cursor c = resolver.query(DeviceEntry.getContentUri(), BADevice.PROJECTION, "uuid=?", new String[]{"D2"}, null)) {
            c.moveToFirst();
            device = BADevice.populateFromCursor(c);
        }
        DeviceSummaryHolder holder = DeviceSummaryHolder.newInstance(parent);
        // The three subjects receive nothing in this test; updateHolder starts the presenter's
        // work.
        new DeviceSummaryPresenter(PublishSubject.create(), PublishSubject.create(), PublishSubject.create(), device)
                .updateHolder(holder);

        // The filter text is the condition to wait for; the name and the fan value are checked
        // only after it appears.
        idleUntil(() -> "Filter: 150 days left".equals(text(holder, R.id.device_status)));
        assertEquals("Bedroom", text(holder, R.id.device_name));
        assertEquals(3, ((DialFlow) holder.itemView.findViewById(R.id.flowSpeed)).getValue().fanspeed);
    }

    private static String text(DeviceSummaryHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while the presenter's fetches answer on other threads. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so the loop ends at once when it holds;
        // otherwise it gives up after 100 rounds of 50 ms (about 5 s) and the assertion fails.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
