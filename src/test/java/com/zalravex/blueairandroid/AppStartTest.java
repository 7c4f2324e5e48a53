/*
 * Checks where the app lands when started from the launcher. StartApp.startFrom runs from a set-up
 * MainActivity and returns the screen then shown. With nobody logged in, that screen must be
 * WelcomeActivity with a visible login button. With a stored user who owns a device at
 * BackendStandIn, it must be MainActivity holding IndoorFragment and listing the device by its
 * name.
 */
package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.AuthData;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.backend.BackendStandIn;

/** The app's start from the launcher, as the start command does it. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void nobodyLoggedInStartsIntoTheWelcomeScreen() throws Exception {
        Activity screen = StartApp.startFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(screen instanceof WelcomeActivity);
        assertTrue(screen.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void aStoredUserStartsIntoTheIndoorListWithTheirDevices() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        backend.addUser("dee@mail.example", "secret1");
        backend.addDevice("DEV7", "00:11:22:33:44:77", "sense", "Sense+", "Living room");
        // The device is attached to the account through the client library's own login and
        // Owner.Add, before and apart from the app's login below.
        User owner = User.Build("dee@mail.example", new AuthData("dee@mail.example", "secret1"));
        assertTrue(owner.Login());
        Owner.Build("dee@mail.example", owner.getJwt()).Add("DEV7");
        // The app logs in only after the account owns DEV7, so the first list fetch already
        // includes it.
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser("dee@mail.example", "secret1");

        MainActivity main = (MainActivity) StartApp.startFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IndoorFragment"));
        assertTrue(StartApp.visibleTexts(main).contains("Living room"));
    }
}
