/*
 * Drives a live STOMP link between StompService and BackendStandIn. It sets up one user and one
 * device, logs in, and adds the device through the Owner client with the stored token. It loads
 * the device list so that the device has a stored row, and then connects. A fan-speed change made
 * at the backend must reach that stored row, after which the client is destroyed and must report
 * being disconnected.
 */
package com.zalravex.blueairandroid.services;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.github.salomonbrys.kodein.Kodein;
import com.quarorix.liblabclient.Owner;
import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;

/** The app's live link: StompService over ThreadSafeStompClient against the stand-in. */
@RunWith(AppTestRunner.class)
public class StompServiceTest {

    @Test
    public void fanSpeedChangedAtTheBackendReachesTheStoredDevice() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        backend.addUser("di@mail.example", "secret1");
        backend.addDevice("DEV7", "00:11:22:33:44:77", "sense", "Sense+", "Office");
        Kodein kodein = Zalravex.getKodein();
        kodein.Instance(TT(AuthService.class), null).loginUser("di@mail.example", "secret1");
        // Uses the token that the login just stored in PreferenceHelper.
        Owner.Build("di@mail.example", PreferenceHelper.getJwtAuthToken()).Add("DEV7");
        IndoorService indoor = kodein.Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false);
        // The live service (false) fetches the list, which gives DEV7 a row in the provider;
        // fanSpeed() reads that row.
        indoor.getDeviceListForActiveUser();

        StompService stomp = kodein.Instance(TT(StompService.class), null);
        stomp.initialiseStomp();
        assertTrue(stomp.isStompMessengerConnected());
        Thread.sleep(300); // the subscriptions reach the backend
        backend.setAttribute("DEV7", "fan_speed", "3");
        // Polls until the backend's change has been written to the stored row.
        AppTestRunner.waitFor(() -> "3".equals(fanSpeed()));
        stomp.destroySTOMPClient();
        assertEquals(false, stomp.isStompMessengerConnected());
    }

    /**
     * Returns null while no DEV7 row exists, so the caller's wait keeps polling instead of
     * failing.
     */
    static String fanSpeed() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceEntry.getContentUri(),
                new String[]{DeviceEntry.COLUMN_SETTINGS_FAN_SPEED}, DeviceEntry.COLUMN_UUID + " = ?", new String[]{"DEV7"}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
