/*
 * Exercises the app's work outside its screens against BackendStandIn: Pushy and GCM pushes,
 * firmware dialogs, the update check, connectivity changes, wear data items, analytics and the
 * STOMP live link. Each test calls startLoggedIn first, which resets the backend, logs in a user
 * owning one Sense+ and brings MainActivity up through StartApp. Pushes arriving while
 * MainActivity is in front go through pushInFront and close. Pushes arriving while it is paused go
 * through GcmMessageListenerService and the notifications it posts. Waits either run the main
 * looper (waitOnMain) or only sleep (AppTestRunner.waitFor) for work on other threads.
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
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMapItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.gms.wearable.Wearable;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.AuthData;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.GcmInstanceIdListenerService;
import com.zalravex.blueairandroid.services.GcmMessageListenerService;
import com.zalravex.blueairandroid.services.StompService;
import com.zalravex.blueairandroid.ui.activity.LoginActivity;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.activity.OTADialogActivity;
import com.zalravex.blueairandroid.ui.activity.PushDialogActivity;
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.UpdateAppDialog;
import com.zalravex.blueairandroid.utilities.WearDataUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.backend.BackendStandIn;

/** Work that runs beside the screens: push, firmware dialog, app update, offline, wear, analytics, live link. */
@RunWith(AppTestRunner.class)
public class BackgroundJobsTest {
    /**
     * A filter-reset payload for DEV7; the push tests expect it to yield push_type filter and a
     * filter extra holding DEV7.
     */
    private static final String FILTER_PUSH = "{\"filter_reset\":true,\"uuid\":\"DEV7\"}";
    private final BackendStandIn backend = BackendStandIn.start();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startLoggedIn runs; stopMain checks for that.
     */
    private ActivityController<MainActivity> main;

    @After
    public void stopMain() {
        // Also called mid-test to end one MainActivity before the next starts. The isDestroyed
        // check keeps the @After call from repeating its lifecycle, and pause is skipped for an
        // activity that is finishing.
        if (main != null && !main.get().isDestroyed()) {
            if (!main.get().isFinishing()) main.pause();
            main.stop().destroy();
        }
    }

    @Test
    public void pushOpensTheDialogInFrontAndANotificationBehind() throws Exception {
        // 2.6.4 is the feed version that makes no update dialog appear (see the update test), so
        // it cannot cover the push dialog.
        startLoggedIn("2.6.4");
        ActivityController<PushDialogActivity> push = pushInFront("Time for a new filter", FILTER_PUSH);
        // push_type is derived from the payload's filter_reset flag.
        assertEquals("filter", push.getIntent().getStringExtra("push_type"));
        assertEquals("Time for a new filter", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.push_dialog_message)).getText().toString());
        close(push);

        // With MainActivity paused, the same message must go to the status bar as one notification
        // instead of opening a dialog.
        main.pause();
        Robolectric.buildService(GcmMessageListenerService.class, new Intent().putExtra("from", "/topics/global")
                .putExtra("message", "Time for a new filter").putExtra("payload", FILTER_PUSH)).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's content intent opens PushDialogActivity with the device uuid under
        // the filter extra.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(PushDialogActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("DEV7", opens.getStringExtra("filter"));

        // A message without a payload; its notification, read at index 0, falls back to opening
        // MainActivity.
        Robolectric.buildService(GcmMessageListenerService.class, new Intent().putExtra("message", "Hello")).create().startCommand(0, 2);
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A pm threshold payload. Tapping its notification opens DeviceDataDialog for DEV7, titled
        // with the device name Office from startLoggedIn.
        Robolectric.buildService(GcmMessageListenerService.class, new Intent().putExtra("message", "PM is high")
                .putExtra("payload", "{\"threshold\":\"pm\",\"uuid\":\"DEV7\"}")).create().startCommand(0, 3);
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        ActivityController<PushDialogActivity> tapped = Robolectric.buildActivity(PushDialogActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent()).setup();
        // The dialog fragment shows up only after the looper has run, so it is polled instead of
        // read at once.
        waitOnMain(() -> tapped.get().getSupportFragmentManager().findFragmentByTag(DeviceDataDialog.TAG) != null);
        View dialog = ((DeviceDataDialog) tapped.get().getSupportFragmentManager().findFragmentByTag(DeviceDataDialog.TAG)).getView();
        assertEquals("Office", ((TextView) dialog.findViewById(R.id.toolbar_title)).getText().toString());
        close(tapped);
    }

    @Test
    public void aTokenRefreshRegistersThePushDeviceAtTheBackend() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK, // granted at install on a device
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        startLoggedIn("2.6.4");
        // onTokenRefresh is called directly on a set-up service. Registration reaches the backend
        // off the main thread, so waitFor only sleeps.
        Robolectric.setupService(GcmInstanceIdListenerService.class).onTokenRefresh();
        // Exactly one push id is stored for the user, and it is not empty.
        AppTestRunner.waitFor(() -> backend.pushyIds("bg@mail.example").size() == 1);
        assertFalse(backend.pushyIds("bg@mail.example").get(0).isEmpty());
    }

    @Test
    public void firmwarePushShowsTheDeviceModelsUpdatingDialogAndAnUnknownDeviceClosesIt() throws Exception {
        startLoggedIn("2.6.4");
        // DEV7 is a Sense+, so the dialog shows the firmware_updating_sense text, not the pushed
        // Updating message.
        ActivityController<PushDialogActivity> push = pushInFront("Updating", "{\"type\":\"ota\",\"uuid\":\"DEV7\"}");
        waitOnMain(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.firmware_updating_sense),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.push_dialog_message)).getText().toString());
        close(push);

        // Same ota push with MainActivity paused: its notification opens OTADialogActivity, which
        // shows the same text in an AlertDialog.
        main.pause();
        Robolectric.buildService(GcmMessageListenerService.class, new Intent()
                .putExtra("message", "Updating").putExtra("payload", "{\"type\":\"ota\",\"uuid\":\"DEV7\"}")).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        ActivityController<OTADialogActivity> ota = Robolectric.buildActivity(OTADialogActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        waitOnMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.firmware_updating_sense), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The OTA screen is ended and MainActivity resumed, so the next pushInFront finds it in
        // front.
        ota.pause().stop().destroy();
        main.resume();

        // A uuid that is not on the account: the push dialog finishes itself instead of showing.
        ActivityController<PushDialogActivity> unknown = pushInFront("Updating", "{\"type\":\"ota\",\"uuid\":\"NOPE\"}");
        waitOnMain(() -> unknown.get().isFinishing());
        close(unknown);
    }

    @Test
    public void aNewerAppVersionInTheFeedShowsTheUpdateDialogAndTheSameShowsNothing() throws Exception {
        // The feed announces 2.7.0, and the update dialog is already added once startLoggedIn
        // returns.
        startLoggedIn("2.7.0");
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(UpdateAppDialog.Companion.getTAG()));
        // Ends the first MainActivity; startLoggedIn then resets the backend to the 2.6.4 feed and
        // builds a new one.
        stopMain();

        startLoggedIn("2.6.4");
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag(UpdateAppDialog.Companion.getTAG()));
    }

    @Test
    public void losingTheNetworkShowsTheOfflineNoticeOnMainAndLoginAndGettingItBackHidesIt() throws Exception {
        MainActivity activity = startLoggedIn("2.6.4");
        // Each setNetwork call broadcasts the change and runs a second of looper time before the
        // visible texts are checked.
        setNetwork(false);
        assertTrue(StartApp.visibleTexts(activity).contains("No internet connection"));
        setNetwork(true);
        assertFalse(StartApp.visibleTexts(activity).contains("No internet connection"));

        setNetwork(false);
        // LoginActivity is built while offline and must show the notice from its start. It is torn
        // down here, because stopMain handles only MainActivity.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(StartApp.visibleTexts(login.get()).contains("No internet connection"));
        setNetwork(true);
        assertFalse(StartApp.visibleTexts(login.get()).contains("No internet connection"));
        login.pause().stop().destroy();
    }

    @Test
    public void devicesInTheDatabaseArePutAsWearDataItems() throws Exception {
        startLoggedIn("2.6.4");
        // A client of the test's own, connected to the Wearable API, reads the data items the app
        // put.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.connect();
        // The Data API calls block and are refused on the main thread, so each check runs through
        // offMain while waitOnMain keeps the looper going until DEV7 is in the device list item.
        waitOnMain(() -> offMain(() -> WearDataUtils.getSensors(client, WearDataUtils.getDeviceListUri(), WearDataUtils.DEVICE_LIST_KEY)).contains("DEV7"));
        // The per-device item for DEV7 holds the name given in startLoggedIn under
        // SENSOR_NAME_KEY.
        assertEquals("Office", offMain(() -> DataMapItem.fromDataItem(Wearable.DataApi.getDataItems(client, WearDataUtils.getDeviceUri("DEV7"))
                .await().iterator().next()).getDataMap().getString(WearDataUtils.SENSOR_NAME_KEY)));
        client.disconnect();
    }

    @Test
    public void screensAndEventsReachTheAnalyticsServices() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        // The analytics object is cleared before the start, so only events from this start are
        // checked.
        firebase.events.clear();
        startLoggedIn("2.6.4");
        assertEquals("Indoor", firebase.currentScreen);
        assertTrue(firebase.events.contains("screen_indoor"));
        // The analytics user id is the id the app keeps in PreferenceHelper, in its string form.
        assertEquals(String.valueOf(PreferenceHelper.getUserID()), firebase.userId);
    }

    @Test
    public void liveLinkRunsOnTheMainScreenAndStopsOnPauseAndLogout() throws Exception {
        startLoggedIn("2.6.4");
        // The same StompService instance the app gets from Kodein, so its connection state is the
        // app's.
        StompService stomp = Zalravex.getKodein().Instance(TT(StompService.class), null);
        waitOnMain(stomp::isStompMessengerConnected);
        // Pausing MainActivity disconnects the link at once, with no looper run needed; resuming
        // connects it again.
        main.pause();
        assertFalse(stomp.isStompMessengerConnected());
        main.resume();
        waitOnMain(stomp::isStompMessengerConnected);

        ((NavigationView) main.get().findViewById(R.id.drawer_nav_user)).getMenu().performIdentifierAction(205, 0);
        // A drawer menu action whose confirmation dialog, once accepted, must end the live link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitOnMain(() -> !stomp.isStompMessengerConnected());
    }

    /** A user with one Sense+ logged in, the feed announcing a version, MainActivity started and run. */
    private MainActivity startLoggedIn(String latestVersion) throws Exception {
        // Every call starts from an empty backend, so the update test can call this twice with
        // different feed versions.
        backend.reset();
        backend.setLatestVersion(latestVersion, 140);
        backend.addUser("bg@mail.example", "secret1");
        backend.addDevice("DEV7", "00:11:22:33:44:77", "sense", "Sense+", "Office");
        // DEV7 is attached through the client library's own login before the app logs in, so the
        // first fetch already lists it.
        User owner = User.Build("bg@mail.example", new AuthData("bg@mail.example", "secret1"));
        assertTrue(owner.Login());
        Owner.Build("bg@mail.example", owner.getJwt()).Add("DEV7");
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser("bg@mail.example", "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is built and set up, then StartApp runs the app's start path from it.
        StartApp.startFrom(main.get());
        return main.get();
    }

    /** A Pushy push while MainActivity is in front: the push dialog it opens, started over MainActivity. */
    private ActivityController<PushDialogActivity> pushInFront(String message, String payload) {
        // Sent as the Pushy receiver gets it, with the message and JSON payload as extras.
        app.sendBroadcast(new Intent("pushy.me").putExtra("message", message).putExtra("payload", payload));
        // The push dialog has been asked for before MainActivity pauses, as on a device.
        Intent dialog = nextStarted(PushDialogActivity.class);
        // MainActivity is paused, so close() can resume it after the dialog ends.
        main.pause();
        return Robolectric.buildActivity(PushDialogActivity.class, dialog).setup();
    }

    private void close(ActivityController<PushDialogActivity> push) {
        // Ends the push screen fully, then brings MainActivity back to the front for the next
        // step.
        push.pause().stop().destroy();
        main.resume();
    }

    /** The next started activity of the given class, skipping others. */
    private Intent nextStarted(Class<? extends Activity> screen) {
        // Runs the looper so the receiver's startActivity calls are recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Intents for other classes are taken off the queue and dropped, so a later nextStarted
        // cannot see them.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        // Raised when the queue empties without a match, including when nothing was started.
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is replaced by a Wi-Fi NetworkInfo that is available, and
        // connected or disconnected as asked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The connectivity broadcast makes the app's receivers react; the second of looper time
        // lets their UI changes run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits up to five seconds, running the main looper, for the condition. */
    private static void waitOnMain(Callable<Boolean> condition) throws Exception {
        // 100 rounds of 100 ms looper time and 50 ms real sleep, about five seconds of real time.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Runs a blocking call (the Data API refuses the main thread) on a thread of its own. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // The FutureTask runs on a new thread while get() blocks the caller until it ends; an
        // exception from the call comes back wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
