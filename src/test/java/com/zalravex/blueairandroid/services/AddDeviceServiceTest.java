package com.zalravex.blueairandroid.services;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.github.salomonbrys.kodein.Kodein;
import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract.DeviceEntry;
import com.zalravex.blueairandroid.device.DeviceUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;
import standin.device.DeviceStandIn;

/** Adding a purifier: AddDeviceService pairs with the device stand-in and adds it at the backend stand-in. */
@RunWith(AppTestRunner.class)
public class AddDeviceServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BackendStandIn backend = BackendStandIn.start();
    private DeviceStandIn device;
    private AddDeviceService addService;

    @Before
    public void logIn() {
        backend.reset();
        backend.addUser("pair@mail.example", "secret1");
        Kodein kodein = Zalravex.getKodein();
        kodein.Instance(TT(AuthService.class), null).loginUser("pair@mail.example", "secret1");
        addService = kodein.Instance(TT(AddDeviceService.class), null);
    }

    @After
    public void stopDevice() {
        if (device != null) {
            device.stop();
        }
    }

    private void startDevice() {
        device = DeviceStandIn.start(context.getString(R.string.add_device_host), "PAIR1", "00:11:22:33:44:A1",
                "sense", "Sense+", "Bedroom");
    }

    @Test
    public void pairingANewDeviceAddsItForTheUser() throws Exception {
        startDevice();
        addService.selectDevice(2);
        assertNull(addService.autoPairDeviceAsync().get());
        assertEquals("PAIR1", addService.getState().getDeviceInfo().getId());
        assertEquals("pair@mail.example", backend.ownerOf("PAIR1"));
        try (Cursor c = context.getContentResolver().query(DeviceEntry.getContentUri(), null,
                DeviceEntry.COLUMN_UUID + " = ?", new String[]{"PAIR1"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void aDeviceAlreadyOnTheAccountIsRefused() {
        startDevice();
        addService.selectDevice(2);
        assertNull(addService.manualPairDeviceAsync().get());
        Throwable refused = addService.manualPairDeviceAsync().get();
        assertTrue(refused instanceof DeviceUtils.AddDeviceBackendException);
        assertTrue(refused.getMessage().contains("already associated"));
    }

    @Test
    public void aPairingWithoutAnswerFailsAndShowsTheFailureStep() {
        List<AddDeviceService.Step> steps = new ArrayList<>();
        addService.getSteps().subscribe(steps::add);
        addService.selectDevice(1);
        assertTrue(addService.autoPairDeviceAsync().get() instanceof ConnectException);
        assertNull(addService.getState().getDeviceInfo());
        assertEquals(List.of(AddDeviceService.Step.AUTO_CONFIG, AddDeviceService.Step.AUTO_CONFIG_FAILED), steps);
    }
}
