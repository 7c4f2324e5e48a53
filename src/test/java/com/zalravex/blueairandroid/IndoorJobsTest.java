/*
 * Covers the indoor device list and the device screen opened from it against BackendStandIn. Each
 * test seeds the backend with logInWith and own, then opens MainActivity with start and drives
 * views through synthesized touch events and clicks. It waits with AppTestRunner.idleUntil until
 * the backend attributes or the visible texts change. The helpers find the open DeviceDataDialog,
 * its DeviceDataFragment, and the one settings row shown in it; most of them need an earlier
 * openDevice. The @After method runs the looper until the app's Rx workers go quiet, so their
 * fetches end before the next test.
 */
package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalravex.blueairandroid.AppTestRunner.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarorix.liblabclient.Owner;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.adapter.DeviceSensorDataAdapter;
import com.satsuware.usefulviews.LabelledSpinner;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.zalravex.blueairandroid.ui.fragment.DatePickerFragment;
import com.zalravex.blueairandroid.ui.fragment.DeviceDataFragment;
import com.zalravex.blueairandroid.ui.fragment.device.DeviceInfoFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.InfoDialogFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.AutoModeConfirmDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.FilterTriggerInfoDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.FilterUsageInfoDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.IndoorNotificationsDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;

/** The indoor jobs from the app's start: the device list, the device screen, its settings and dialogs. */
@RunWith(AppTestRunner.class)
public class IndoorJobsTest {
    private static final String EMAIL = "in@mail.example";
    private final BackendStandIn backend = BackendStandIn.start();
    /**
     * Stays null when a test fails before start(); stop() skips it then.
     */
    private ActivityController<MainActivity> main;

    @After
    public void stop() throws Exception {
        // quiet counts rounds in a row with no busy Rx worker. Five in a row, at least 250 ms, end
        // the wait, and 600 rounds bound it at about half a minute. idleFor lets results posted
        // back to the main thread be handled meanwhile.
        if (main != null) main.pause().stop().destroy();
        // The screens' fetches (a month of data points) go on after the screens end; they end
        // here, before the next test's app takes over the content provider.
        for (int quiet = 0, i = 0; quiet < 5 && i < 600; i++) {
            Thread.sleep(50);
            idleFor(50);
            quiet = AppTestRunner.busyWorkers() ? 0 : quiet + 1;
        }
    }

    @Test
    public void theListShowsEachDeviceWithItsStateAndPullToRefreshBringsANewOne() throws Exception {
        logInWith("L1", "classic", "Kitchen");
        // Set before start(), so the first fetch already has the usage.
        backend.setAttribute("L1", "fan_usage", "0;0;0;0;8640"); // 30 days of use: 150 left
        start();
        idleUntil(() -> texts().contains("Kitchen") && texts().contains("Filter: 150 days left"));

        // The second device is owned only after the list is shown, so it can appear only through
        // the pull-to-refresh below.
        own("L2", "aware", "Nursery");
        // init_usage_period is in seconds: 90 × 86400 = 7,776,000 s before now.
        backend.setAttribute("L2", "init_usage_period", String.valueOf(System.currentTimeMillis() / 1000 - 90 * 86400));
        pull();
        idleUntil(() -> texts().contains("Nursery"));
        // String.valueOf turns a missing gauge text into "null", which fails the digit match until
        // a sensor value arrives.
        idleUntil(() -> String.valueOf(textIn(rowNamed("Nursery"), R.id.gauge_measure_val)).matches("\\d+")); // its sensor value
    }

    @Test
    public void aSwipedRowIsReleasedAtTheBackendAndADraggedRowStoresTheOrder() throws Exception {
        logInWith("R1", "classic", "One");
        own("R2", "classic", "Two");
        own("R3", "classic", "Three");
        start();
        idleUntil(() -> texts().containsAll(Arrays.asList("One", "Two", "Three")));
        // Rows are found by drawn position, because RecyclerView's child order need not follow the
        // screen.
        RecyclerView list = main.get().findViewById(R.id.indoor_list);

        // A leftward swipe along the top row at half its height, from 10 px inside the right edge
        // in 30 px steps. With a width of 1080 that is 36 moves from 1070 down to 20, then a
        // release at x 0.
        View swiped = row(list, 0);
        String gone = uuid(list, swiped);
        float y = swiped.getY() + swiped.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, swiped.getWidth() - 10, y);
        for (float x = swiped.getWidth() - 10; x >= 0; x -= 30) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, 0, y);
        // Success needs both sides: the backend no longer has an owner for the device, and the
        // list has two rows left.
        idleUntil(() -> backend.ownerOf(gone) == null && list.getChildCount() == 2);

        // The drag starts at the centre of the first row and ends at the bottom edge of the
        // second, in 20 px steps.
        View top = row(list, 0), bottom = row(list, 1);
        String topUuid = uuid(list, top), bottomUuid = uuid(list, bottom);
        float x = top.getWidth() / 2f, from = top.getY() + top.getHeight() / 2f, to = bottom.getY() + bottom.getHeight();
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        idleFor(1000); // a long press starts the drag
        for (float ty = from; ty <= to; ty += 20) touch(list, MotionEvent.ACTION_MOVE, x, ty);
        touch(list, MotionEvent.ACTION_UP, x, to);
        // The stored order must list the former second row before the former first, with anything
        // between them.
        idleUntil(() -> String.valueOf(backend.userAttribute(EMAIL, "zalravex_device_order")).matches(".*" + bottomUuid + ".*" + topUuid + ".*"));
        // A released device must not stay in the stored order.
        assertFalse(backend.userAttribute(EMAIL, "zalravex_device_order").contains(gone));
    }

    @Test
    public void aTappedRowOpensTheDeviceScreenWithHistoryAndRealtimeGraphs() throws Exception {
        logInWith("S1", "aware", "Study");
        start();
        // Polls the adapter of the device screen's sensor list until history for day, week and
        // month, and then realtime points, have arrived.
        DeviceSensorDataAdapter sensors = openDevice("Study");
        idleUntil(() -> !sensors.getHistoricDayPoints().isEmpty() && !sensors.getHistoricWeekPoints().isEmpty()
                && !sensors.getHistoricMonthPoints().isEmpty());
        idleUntil(sensors::hasRealtimePoints);

        // Clicking the info area adds the InfoDialogFragment under the info_dialog tag.
        deviceFragment().getView().findViewById(R.id.info_layout).performClick();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("info_dialog") instanceof InfoDialogFragment);
    }

    @Test
    public void anOfflineDeviceShowsItsControlsOfflineAndAFailedRequestLeavesTheListAsStored() throws Exception {
        logInWith("O1", "sense", "Attic");
        // The backend reports O1 offline before the app starts, so the device screen must show its
        // offline row.
        backend.setOnline("O1", false);
        start();
        openDevice("Attic");
        idleUntil(() -> setting(R.id.device_offline).getVisibility() == View.VISIBLE);
        // Cancelling the device dialog returns to the list before the failing refresh.
        deviceDialog().getDialog().cancel();

        // While the backend is down, a refresh must fail and keep the row as stored. finally
        // brings the backend back up for later tests even if the assertion fails.
        backend.setDown(true);
        try {
            pull();
            idleFor(3000);
            assertTrue(texts().contains("Attic"));
        } finally {
            backend.setDown(false);
        }
    }

    @Test
    public void theDialsAndTheChildLockSetTheDeviceAndAChangeAtTheBackendReachesTheOpenScreen() throws Exception {
        logInWith("C1", "sense", "Bedroom");
        backend.setAttribute("C1", "mode", "auto");
        start();
        openDevice("Bedroom");
        // The first tap on the fan dial, in auto mode, only switches the backend to manual; the
        // second sets the fan speed.
        tap(setting(R.id.fanspeed)); // leaves auto mode
        idleUntil(() -> "manual".equals(backend.attribute("C1", "mode")));
        tap(setting(R.id.fanspeed));
        idleUntil(() -> "2".equals(backend.attribute("C1", "fan_speed")));

        // Each settingsButton click swaps the shown settings row, so setting() then finds the dial
        // or toggle of that row.
        settingsButton(R.id.sense_setting_brightness);
        tap(setting(R.id.dial_brightness));
        idleUntil(() -> "3".equals(backend.attribute("C1", "brightness")));

        settingsButton(R.id.sense_setting_childlock);
        setting(R.id.toggle_childlock).performClick();
        idleUntil(() -> "1".equals(backend.attribute("C1", "child_lock")));

        settingsButton(R.id.sense_setting_fanspeed);
        // A fan speed changed at the backend must reach the dial on the open screen, without any
        // input in the app.
        backend.setAttribute("C1", "fan_speed", "3");
        idleUntil(() -> ((DialFlow) setting(R.id.fanspeed)).getValue().fanspeed == 3);
    }

    @Test
    public void theNightModeScheduleFollowsTheSwitchTheTimesAndTheDays() throws Exception {
        logInWith("N1", "sense", "Hall");
        start();
        openDevice("Hall");
        settingsButton(R.id.sense_setting_nightmode);
        // Turning night mode on creates the device's daily jobs at the backend.
        setting(R.id.nightmode_switch).performClick();
        idleUntil(() -> !backend.dailyJobs("N1").isEmpty());

        setting(R.id.time_start_label).performClick();
        idleFor(500);
        // The time picker sits in the activity's framework fragment manager, not the support one.
        TimePickerDialog picker = (TimePickerDialog) main.get().getFragmentManager().findFragmentByTag("time_picker_start");
        ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(new Timepoint(22, 30));
        picker.getView().findViewById(R.id.ok).performClick();
        // Both daily jobs must carry the new 22:30 start; jobsMatching returns 2 only when there
        // are exactly two jobs and each one matches.
        idleUntil(() -> jobsMatching("N1", "\"startTime\":\"22:30\"") == 2);

        setting(R.id.weekday_monday).performClick();
        // The pattern wants a daysOfWeek array of exactly six single digits, so unticking Monday
        // must drop one day from each job.
        idleUntil(() -> jobsMatching("N1", "\"daysOfWeek\":\\[\\d(,\\d){5}]") == 2); // Monday is off

        setting(R.id.nightmode_switch).performClick();
        // Turning night mode off removes all of the device's daily jobs.
        idleUntil(() -> backend.dailyJobs("N1").isEmpty());
    }

    @Test
    public void anAirQualitySensorIsLinkedAsThePurifiersAutoModeSourceAndUnlinked() throws Exception {
        logInWith("K1", "sense", "Lounge");
        own("K2", "aware", "Sensor");
        start();
        openDevice("Lounge");
        settingsButton(R.id.sense_setting_link);
        ListView sources = (ListView) setting(R.id.automode_list);
        idleUntil(() -> sources.getAdapter().getCount() == 2); // the Aware and "None"
        // Row 0 is the Aware sensor K2. Picking it links K2 to the purifier at the backend.
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        idleUntil(() -> backend.links("K1").contains("K2"));

        // After the link the app asks to switch to auto mode; confirming must set the purifier's
        // mode to auto.
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag(AutoModeConfirmDialog.TAG) != null);
        AutoModeConfirmDialog auto = (AutoModeConfirmDialog) main.get().getSupportFragmentManager().findFragmentByTag(AutoModeConfirmDialog.TAG);
        ((AlertDialog) auto.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "auto".equals(backend.attribute("K1", "mode")));

        // The settings row is looked up again before row 1, None, is picked, and picking it must
        // leave the purifier with no links.
        ListView shown = (ListView) setting(R.id.automode_list);
        shown.performItemClick(shown.getChildAt(1), 1, 1);
        idleUntil(() -> backend.links("K1").isEmpty());
    }

    @Test
    public void theDeviceInfoScreenStoresFilterTypePurchaseDateAndSerialAndShowsThemAgain() throws Exception {
        logInWith("I1", "classic", "Office");
        start();
        openDevice("Office");
        DeviceInfoFragment info = openInfo();
        View view = info.getView();
        // The MAC field is filled only once the device data is loaded, so edits made before that
        // could be overwritten.
        idleUntil(() -> ((EditText) view.findViewById(R.id.deviceMacView)).getText().length() > 0);
        ((EditText) view.findViewById(R.id.deviceSerialView)).setText("SN-42");
        // Focusing the date field, not clicking it, opens the date picker.
        view.findViewById(R.id.deviceDateView).requestFocus();
        idleFor(500);
        DatePickerFragment datePicker = (DatePickerFragment) info.getFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog) datePicker.getDialog()).updateDate(2026, 2, 14);
        ((DatePickerDialog) datePicker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
        Spinner filters = ((LabelledSpinner) view.findViewById(R.id.deviceFilterView)).getSpinner();
        // Chooses the last filter type in the spinner; the save check only needs the stored type
        // to differ from row.
        filters.setSelection(filters.getAdapter().getCount() - 1);
        idleFor(500);
        // Each info button adds its dialog under its own tag, and the dialog is dismissed before
        // the next button is clicked.
        view.findViewById(R.id.btnFilterUsage).performClick();
        idleFor(500);
        assertTrue(info.getFragmentManager().findFragmentByTag("filter_usage_dialog") instanceof FilterUsageInfoDialog);
        ((FilterUsageInfoDialog) info.getFragmentManager().findFragmentByTag("filter_usage_dialog")).dismiss();
        view.findViewById(R.id.btnFilterTrigger).performClick();
        idleFor(500);
        assertTrue(info.getFragmentManager().findFragmentByTag("filter_trigger_dialog") instanceof FilterTriggerInfoDialog);
        ((FilterTriggerInfoDialog) info.getFragmentManager().findFragmentByTag("filter_trigger_dialog")).dismiss();

        // The toolbar's OK action sends serial, purchase date and filter type to the backend
        // together.
        toolbar().getMenu().performIdentifierAction(R.id.action_ok, 0);
        idleUntil(() -> "SN-42".equals(backend.attribute("I1", "serial")) && "14/3/2026".equals(backend.attribute("I1", "purchaseDate"))
                && !"row".equals(backend.attribute("I1", "filterType")));

        // Leaves the info screen, so openInfo builds a new one that must read the stored values
        // back.
        deviceDialog().getChildFragmentManager().popBackStack(); // as the toolbar's back arrow does
        idleFor(500);
        View again = openInfo().getView();
        idleUntil(() -> "SN-42".equals(((EditText) again.findViewById(R.id.deviceSerialView)).getText().toString()));
        assertEquals("14/3/2026", ((EditText) again.findViewById(R.id.deviceDateView)).getText().toString());
    }

    @Test
    public void notificationThresholdsAreReadAndStoredPerDevice() throws Exception {
        logInWith("T1", "aware", "Den");
        backend.setAttribute("T1", "init_usage_period", String.valueOf(System.currentTimeMillis() / 1000 - 90 * 86400));
        start();
        openDevice("Den");
        // The action is tapped only once its menu item has become visible.
        idleUntil(() -> toolbar().getMenu().findItem(R.id.device_notifications).isVisible());
        toolbar().getMenu().findItem(R.id.device_notifications).getActionView().performClick();
        idleFor(500);
        IndoorNotificationsDialog thresholds = (IndoorNotificationsDialog) deviceDialog().getChildFragmentManager().findFragmentByTag(IndoorNotificationsDialog.TAG);
        SeekBar pm = thresholds.getDialog().findViewById(R.id.seekbar_pm25);
        // Halves the PM2.5 threshold, for example from 40 to 20, so the stored notifications must
        // change.
        pm.setProgress(pm.getProgress() / 2);
        // Cancelling the dialog stores the thresholds. The earlier value was read before
        // cancelling, so the wait ends only on a real change.
        thresholds.getDialog().cancel();
        String stored = backend.notifications("T1");
        idleUntil(() -> !backend.notifications("T1").equals(stored));
        // After the change, the PM flag in the stored notifications must be on.
        assertTrue(backend.notifications("T1").contains("\"pmflag\":true"));
    }

    /** How many of the device's daily jobs at the stand-in there are, if each matches the pattern. */
    private int jobsMatching(String uuid, String pattern) {
        // Returns -1 if any job fails the pattern, otherwise the count. Two matching jobs give 2,
        // one failing job gives -1, and no jobs give 0, so 0 never counts as a match.
        List<?> jobs = backend.dailyJobs(uuid);
        for (Object job : jobs) {
            // find() matches anywhere in the job's toString text, and the pattern is compiled
            // again for each job.
            if (!java.util.regex.Pattern.compile(pattern).matcher(job.toString()).find()) return -1;
        }
        return jobs.size();
    }

    private Toolbar toolbar() {
        return deviceDialog().getView().findViewById(R.id.toolbar);
    }

    private DeviceDataDialog deviceDialog() {
        // Null when no device dialog is open; deviceFragment checks for that, while toolbar() and
        // openInfo expect one to be open.
        return (DeviceDataDialog) main.get().getSupportFragmentManager().findFragmentByTag(DeviceDataDialog.TAG);
    }

    private DeviceInfoFragment openInfo() throws Exception {
        toolbar().getMenu().performIdentifierAction(R.id.device_info, 0);
        idleUntil(() -> deviceDialog().getChildFragmentManager().findFragmentByTag(DeviceInfoFragment.TAG) != null);
        // The info screen is a child of the device dialog, found by tag once the toolbar action
        // has added it.
        return (DeviceInfoFragment) deviceDialog().getChildFragmentManager().findFragmentByTag(DeviceInfoFragment.TAG);
    }

    /** The view of the shown settings row (the dialog's settings list shows one at a time). */
    private View setting(int id) {
        // Only rows laid out as children are searched; a setting outside them ends the test with
        // an error naming its resource entry.
        RecyclerView settings = deviceFragment().getView().findViewById(R.id.settings_list);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View found = settings.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no setting " + main.get().getResources().getResourceEntryName(id));
    }

    private void settingsButton(int id) throws Exception {
        setting(id).performClick();
        // Half a second of looper time lets the settings list bind the newly chosen row.
        idleFor(500);
    }

    /** A finger's tap in the middle of a dial. */
    private static void tap(View dial) throws Exception {
        Thread.sleep(600); // the dials take one tap in each input interval
        // Down and up at the dial's centre with no move between them, each followed by 20 ms of
        // looper time in touch().
        touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f, dial.getHeight() / 2f);
        touch(dial, MotionEvent.ACTION_UP, dial.getWidth() / 2f, dial.getHeight() / 2f);
    }

    private DeviceSensorDataAdapter openDevice(String deviceName) throws Exception {
        // Waits for the named row, clicks its foreground layout, then waits until the device
        // fragment has a view.
        idleUntil(() -> texts().contains(deviceName));
        rowNamed(deviceName).findViewById(R.id.fg_layout).performClick();
        idleUntil(() -> deviceFragment() != null && deviceFragment().getView() != null);
        RecyclerView sensorList = deviceFragment().getView().findViewById(R.id.sensor_list);
        // Null when the device screen has no sensor list; the tests use the adapter only for a
        // device that shows sensors.
        return sensorList == null ? null : (DeviceSensorDataAdapter) sensorList.getAdapter();
    }

    private View rowNamed(String deviceName) {
        RecyclerView list = main.get().findViewById(R.id.indoor_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.device_name);
            // Rows are matched on the exact text of their device_name view; rows without one are
            // skipped.
            if (name != null && name.getText().toString().equals(deviceName)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + deviceName);
    }

    private static CharSequence textIn(View view, int id) {
        TextView text = view.findViewById(id);
        return text == null ? null : text.getText();
    }

    private DeviceDataFragment deviceFragment() {
        Fragment dialog = deviceDialog();
        // The fragment lives in the device dialog's child fragment manager, so it is null while no
        // dialog is open.
        return dialog == null ? null : (DeviceDataFragment) dialog.getChildFragmentManager().findFragmentByTag(DeviceDataFragment.TAG);
    }

    /** The list's n-th row from the top as drawn. */
    private static View row(RecyclerView list, int n) {
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Sorted by Y, because after swipes and drags the child order need not match the drawn
        // order.
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        return rows.get(n);
    }

    private static String uuid(RecyclerView list, View row) {
        // Works only for rows bound by a DeviceSummaryHolder; the uuid is read from the holder,
        // not from the row's texts.
        return ((DeviceSummaryHolder) list.getChildViewHolder(row)).getDeviceUuid();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now. The 20 ms of looper time after each event let
        // touch handlers and animations move on.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void logInWith(String uuid, String compat, String name) throws Exception {
        // Resets the backend, adds the user and logs the app in, then owns the first device. It
        // must run before own() and start().
        backend.reset();
        backend.addUser(EMAIL, "secret1");
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
        own(uuid, compat, name);
    }

    private void own(String uuid, String compat, String name) throws Exception {
        // The MAC is built from the uuid, for example 00:11:22:33:44:L1 for L1.
        backend.addDevice(uuid, "00:11:22:33:44:" + uuid, compat, "Model " + compat, name);
        // Uses the token the app stored at login, so the device goes to the logged-in user's
        // account; this needs logInWith first.
        Owner.Build(EMAIL, PreferenceHelper.getJwtAuthToken()).Add(uuid);
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.startFrom(main.get());
    }

    private List<String> texts() {
        return StartApp.visibleTexts(main.get());
    }

    /**
     * Drags the list down as a finger does; the spinner then runs the layout's refresh listener
     * when its animation ends in a drawn frame, which Robolectric does not draw, so it is run here.
     */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = main.get().findViewById(R.id.indoor_list_refresh);
        // Down at y 10, then moves every 40 px from 20 to 1180 (30 moves), then up at 1200, far
        // enough down to start the refresh.
        touch(layout, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 20; y <= 1200; y += 40) touch(layout, MotionEvent.ACTION_MOVE, 100, y);
        touch(layout, MotionEvent.ACTION_UP, 100, 1200);
        assertTrue(layout.isRefreshing());
        // Reads SwipeRefreshLayout's private listener field; a different field name makes
        // getDeclaredField throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
