/*
 * Drives the add-purifier flow under Robolectric from start to finish. Each test logs a user into
 * BackendStandIn, starts MainActivity and taps its add button. The intent it starts is replayed
 * into a fresh AddDeviceActivity, where a model is picked. A DeviceStandIn answers on the
 * add_device_host address, and pairing works off the main thread, so every wait goes through
 * idleUntil. idleUntil alternates real sleeps with draining the main looper. returnToMain hands
 * AddDeviceActivity's result back to the stopped MainActivity and waits for the purifier's name in
 * the indoor list.
 */
package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.activity.AddDeviceActivity;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceAutoConfigurationFailed;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceManualConfigProgressFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;
import standin.device.DeviceStandIn;

/** Adding a purifier: the indoor list's add button, the add-device screens, the purifier stand-in. */
@RunWith(AppTestRunner.class)
public class AddDeviceTest {
    /**
     * One BackendStandIn per test instance; openAddDeviceAndChoose resets it before each login, so
     * users and devices from earlier tests are gone.
     */
    private final BackendStandIn backend = BackendStandIn.start();
    private DeviceStandIn device;
    /**
     * Set only in openAddDeviceAndChoose; stop() uses main and add unconditionally, so every test
     * must call that helper before it ends.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<AddDeviceActivity> add;
    /**
     * Kept so returnToMain can deliver the result against the same request intent that
     * MainActivity started.
     */
    private Intent addIntent;

    @Before
    public void startDevice() {
        // Runs before each test and again mid-test after the device was stopped; PAIR1 is the uuid
        // that the ownership check and the SELECTED_DEVICE extra expect.
        device = DeviceStandIn.start(RuntimeEnvironment.getApplication().getString(R.string.add_device_host),
                "PAIR1", "00:11:22:33:44:A1", "sense", "Sense+", "Bedroom");
    }

    @After
    public void stop() {
        // The device goes first, then the add screen. MainActivity is paused only if it is
        // resumed, because a test may end with it stopped (left by openAddDeviceAndChoose) or
        // resumed (after returnToMain).
        device.stop();
        add.pause().stop().destroy();
        if (main.get().isResumed()) main.pause().stop();
        main.destroy();
    }

    @Test
    public void pairingANewPurifierShowsItInTheIndoorList() throws Exception {
        // false: the account does not own the purifier yet, so pairing can succeed.
        openAddDeviceAndChoose(R.id.buttonDeviceSelectionSense, false);
        returnToMain();
        // Pairing registered PAIR1 to the logged-in user at the backend, not just in the app's
        // list.
        assertEquals("add@mail.example", backend.ownerOf("PAIR1"));
    }

    @Test
    public void aPurifierAlreadyInTheListIsRefused() throws Exception {
        // true: PAIR1 is already on the account, so this pairing attempt must end on the failure
        // fragment.
        openAddDeviceAndChoose(R.id.buttonDeviceSelectionSense, true);
        idleUntil(() -> shown() instanceof AddDeviceAutoConfigurationFailed);
        // A refused pairing leaves the add screen open instead of finishing it with a result.
        assertFalse(add.get().isFinishing());
    }

    @Test
    public void aPairingWithoutAnswerShowsTheFailureScreenFromWhichRetryAndManualPairingWork() throws Exception {
        device.stop(); // the purifier does not answer
        openAddDeviceAndChoose(R.id.buttonDeviceSelectionAware, false);
        // The failure fragment is captured so the retry can be told apart from it by identity.
        idleUntil(() -> shown() instanceof AddDeviceAutoConfigurationFailed);
        Fragment failed = shown();
        // Retry: with the device still silent, a new AddDeviceAutoConfigurationFailed instance
        // must replace the old one.
        add.get().findViewById(R.id.buttonOption1).performClick();
        idleUntil(() -> shown() != failed && shown() instanceof AddDeviceAutoConfigurationFailed);
        // The device answers again before manual pairing, so that path can complete and return to
        // the list.
        startDevice();
        add.get().findViewById(R.id.buttonOption2).performClick();
        idleUntil(() -> shown() instanceof AddDeviceManualConfigProgressFragment);
        returnToMain();
    }

    /**
     * Logs in (with the purifier already on the account if asked), starts the app on the indoor
     * list, taps its add button, opens the screen the app asked for and picks a model there.
     */
    private void openAddDeviceAndChoose(int modelButton, boolean alreadyOwned) throws Exception {
        backend.reset();
        backend.addUser("add@mail.example", "secret1");
        // Logs in through the app's own AuthService from Kodein, so the app starts as this user.
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser("add@mail.example", "secret1");
        if (alreadyOwned) {
            // The device is added at the backend, then registered to the account through the app's
            // IndoorService factory.
            backend.addDevice("PAIR1", "00:11:22:33:44:A1", "sense", "Sense+", "Bedroom");
            Zalravex.getKodein().Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false)
                    .addDeviceRemote("PAIR1");
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.startFrom(main.get());
        main.get().findViewById(R.id.fab_add).performClick();
        // Robolectric records started activities instead of launching them, so the add screen's
        // intent is taken from the shadow and built by hand.
        addIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // MainActivity goes behind the add screen; stop() and returnToMain rely on this stopped
        // state.
        main.pause().stop();
        add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup();
        add.get().findViewById(modelButton).performClick();
    }

    /** Waits for the add-device screen to end, hands its result back and checks the list shows the purifier. */
    private void returnToMain() throws Exception {
        // AddDeviceActivity finishes itself once pairing has succeeded.
        idleUntil(() -> add.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        Intent result = shadowOf(add.get()).getResultIntent();
        assertEquals("PAIR1", result.getStringExtra("SELECTED_DEVICE"));
        // Restart, then deliver the result, then resume: onActivityResult arrives before onResume,
        // as on a device.
        main.restart();
        shadowOf(main.get()).receiveResult(addIntent, Activity.RESULT_OK, result);
        main.resume();
        // Bedroom is the name DeviceStandIn was started with.
        idleUntil(() -> StartApp.visibleTexts(main.get()).contains("Bedroom"));
    }

    private Fragment shown() {
        // The fragment currently in the add screen's container; the tests compare it by type and
        // by identity.
        return add.get().getSupportFragmentManager().findFragmentById(R.id.add_device_container);
    }

    /** Runs the main looper while pairing works on other threads. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Checks before each round, so a condition that is already true returns at once. At most
        // 200 rounds of 50 ms real sleep, about 10 s plus looper time.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluated once more after the loop, so a timeout fails the test with an AssertionError.
        assertTrue(condition.call());
    }
}
