package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quarorix.liblabclient.Owner;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.adapter.DeviceSensorDataAdapter;
import com.zalravex.blueairandroid.ui.fragment.DeviceDataFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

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
    private ActivityController<MainActivity> main;

    @After
    public void stop() throws Exception {
        if (main != null) main.pause().stop().destroy();
        Thread.sleep(500); // work the screens started on other threads ends in this test's app
        idleFor(500);
    }

    @Test
    public void theListShowsEachDeviceWithItsStateAndPullToRefreshBringsANewOne() throws Exception {
        logInWith("L1", "classic", "Kitchen");
        backend.setAttribute("L1", "fan_usage", "0;0;0;0;8640"); // 30 days of use: 150 left
        start();
        idleUntil(() -> texts().contains("Kitchen") && texts().contains("Filter: 150 days left"));

        own("L2", "aware", "Nursery");
        pull();
        idleUntil(() -> texts().contains("Nursery"));
    }

    @Test
    public void aDraggedRowStoresTheOrderAndASwipedRowIsReleasedAtTheBackend() throws Exception {
        logInWith("R1", "classic", "First");
        own("R2", "classic", "Second");
        start();
        idleUntil(() -> texts().contains("First") && texts().contains("Second"));
        RecyclerView list = main.get().findViewById(R.id.indoor_list);

        View top = row(list, 0), bottom = row(list, 1);
        String topUuid = uuid(list, top), bottomUuid = uuid(list, bottom);
        float x = top.getWidth() / 2f, from = top.getY() + top.getHeight() / 2f, to = bottom.getY() + bottom.getHeight();
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        idleFor(1000); // a long press starts the drag
        for (float y = from; y <= to; y += 20) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, to);
        idleUntil(() -> String.valueOf(backend.userAttribute(EMAIL, "zalravex_device_order")).matches(".*" + bottomUuid + ".*" + topUuid + ".*"));

        View swiped = row(list, 0);
        float y = swiped.getY() + swiped.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, swiped.getWidth() - 10, y);
        for (float sx = swiped.getWidth() - 10; sx >= 0; sx -= 30) touch(list, MotionEvent.ACTION_MOVE, sx, y);
        touch(list, MotionEvent.ACTION_UP, 0, y);
        idleUntil(() -> backend.ownerOf(bottomUuid) == null);
        assertEquals(EMAIL, backend.ownerOf(topUuid));
        String gone = bottomUuid.equals("R1") ? "First" : "Second";
        idleUntil(() -> !texts().contains(gone));
    }

    @Test
    public void aTappedRowOpensTheDeviceScreenWithHistoryAndRealtimeGraphs() throws Exception {
        logInWith("S1", "aware", "Study");
        start();
        DeviceSensorDataAdapter sensors = openDevice("Study");
        idleUntil(() -> !sensors.getHistoricDayPoints().isEmpty() && !sensors.getHistoricWeekPoints().isEmpty()
                && !sensors.getHistoricMonthPoints().isEmpty());
        idleUntil(sensors::hasRealtimePoints);
    }

    @Test
    public void theDialsAndTheChildLockSetTheDeviceAndAChangeAtTheBackendReachesTheOpenScreen() throws Exception {
        logInWith("C1", "sense", "Bedroom");
        start();
        openDevice("Bedroom");
        tap(setting(R.id.fanspeed));
        idleUntil(() -> "2".equals(backend.attribute("C1", "fan_speed")));

        settingsButton(R.id.sense_setting_brightness);
        tap(setting(R.id.dial_brightness));
        idleUntil(() -> "3".equals(backend.attribute("C1", "brightness")));

        settingsButton(R.id.sense_setting_childlock);
        setting(R.id.toggle_childlock).performClick();
        idleUntil(() -> "1".equals(backend.attribute("C1", "child_lock")));

        settingsButton(R.id.sense_setting_fanspeed);
        backend.setAttribute("C1", "fan_speed", "3");
        idleUntil(() -> ((DialFlow) setting(R.id.fanspeed)).getValue().fanspeed == 3);
    }

    /** The view of the shown settings row (the dialog's settings list shows one at a time). */
    private View setting(int id) {
        RecyclerView settings = deviceFragment().getView().findViewById(R.id.settings_list);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View found = settings.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no setting " + main.get().getResources().getResourceEntryName(id));
    }

    private void settingsButton(int id) throws Exception {
        setting(id).performClick();
        idleFor(500);
    }

    /** A finger's tap in the middle of a dial. */
    private static void tap(View dial) throws Exception {
        Thread.sleep(600); // the dials take one tap in each input interval
        touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f, dial.getHeight() / 2f);
        touch(dial, MotionEvent.ACTION_UP, dial.getWidth() / 2f, dial.getHeight() / 2f);
    }

    private DeviceSensorDataAdapter openDevice(String name) throws Exception {
        idleUntil(() -> texts().contains(name));
        RecyclerView list = main.get().findViewById(R.id.indoor_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fg_layout).performClick();
        idleUntil(() -> deviceFragment() != null && deviceFragment().getView() != null);
        RecyclerView sensorList = deviceFragment().getView().findViewById(R.id.sensor_list);
        return sensorList == null ? null : (DeviceSensorDataAdapter) sensorList.getAdapter();
    }

    private DeviceDataFragment deviceFragment() {
        Fragment dialog = main.get().getSupportFragmentManager().findFragmentByTag(DeviceDataDialog.TAG);
        return dialog == null ? null : (DeviceDataFragment) dialog.getChildFragmentManager().findFragmentByTag(DeviceDataFragment.TAG);
    }

    /** The list's n-th row from the top as drawn. */
    private static View row(RecyclerView list, int n) {
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        return rows.get(n);
    }

    private static String uuid(RecyclerView list, View row) {
        return ((DeviceSummaryHolder) list.getChildViewHolder(row)).getDeviceUuid();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void logInWith(String uuid, String compat, String name) throws Exception {
        backend.reset();
        backend.addUser(EMAIL, "secret1");
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
        own(uuid, compat, name);
    }

    private void own(String uuid, String compat, String name) throws Exception {
        backend.addDevice(uuid, "00:11:22:33:44:" + uuid, compat, "Model " + compat, name);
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
        touch(layout, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 20; y <= 1200; y += 40) touch(layout, MotionEvent.ACTION_MOVE, 100, y);
        touch(layout, MotionEvent.ACTION_UP, 100, 1200);
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main looper (its clock too) while the app's fetches answer on other threads. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}
