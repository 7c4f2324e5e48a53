/*
 * Drives the app's account screens under Robolectric against BackendStandIn: welcome, log in, sign
 * up, forgotten password, demo mode, use without an account, log out and the profile screen.
 * Activities are built by hand with ActivityController. Each one is registered through track, so
 * stopAll can shut down every screen still alive in reverse start order. next starts whichever
 * Intent a screen last asked for, in place of the platform's own navigation, and backToMain hands
 * the welcome screen's result to MainActivity by hand. idle advances the main looper in 100 ms
 * steps, and idleUntil waits for asynchronous results such as backend calls. Assertions read
 * preferences, the app's content provider and the fields the backend stored.
 */
package com.zalravex.blueairandroid;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalravex.blueairandroid.AppTestRunner.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.AuthData;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.services.LocationService;
import com.zalravex.blueairandroid.ui.activity.LoginActivity;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.activity.ProfileActivity;
import com.zalravex.blueairandroid.ui.activity.SignUpActivity;
import com.zalravex.blueairandroid.ui.activity.WelcomeActivity;
import com.zalravex.blueairandroid.ui.fragment.IndoorUnregisteredFragment;
import com.zalravex.blueairandroid.ui.fragment.NewPasswordFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.BackendStandIn;

/** The account jobs from the start: welcome, log in, sign up, forgotten password, demo, no account, log out, profile. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    /**
     * Reused by every test; the backend is reset before each one, so adding this user again never
     * collides.
     */
    private static final String EMAIL = "acc@example.com";
    private static final int PROFILE = 204, LOGOUT = 205; // CoreActivity's drawer items
    private final BackendStandIn backend = BackendStandIn.start();
    /**
     * Kept in start order so teardown can walk it backwards.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private ActivityController<WelcomeActivity> welcome;

    @Before
    public void freshBackend() {
        backend.reset();
    }

    @After
    public void stopAll() {
        // Goes from the newest screen to the oldest, closing screens opened on top before the ones
        // beneath them.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            // Skips a controller that was already destroyed, since a second destroy is not wanted.
            if (c.get().isDestroyed()) continue;
            // Only a resumed activity is paused first; openWelcome, for example, leaves
            // MainActivity paused already.
            if (c.get().isResumed()) c.pause();
            c.stop().destroy();
        }
        // Runs work that the teardown posted before the next test starts.
        idle();
    }

    @Test
    public void welcomeOffersTheFourWaysInAndBackAsksToExit() throws Exception {
        openWelcome();
        for (int id : new int[]{R.id.btn_login, R.id.btn_signup, R.id.btn_demo, R.id.btn_continue}) {
            assertTrue(welcome.get().findViewById(id).isShown());
        }
        welcome.get().onBackPressed();
        // The back press must open the exit confirmation, which is read here as the most recent
        // dialog.
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(welcome.get().getString(R.string.exit_message), shadowOf(exit).getMessage().toString());
        // Confirming the dialog finishes the welcome screen.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(welcome.get().isFinishing());
    }

    @Test
    public void logInStoresTheUserAndShowsTheIndoorList() throws Exception {
        // The backend user gets a first name, a city and an owned device before the app logs in,
        // so each of them can be checked after the login.
        backend.addUser(EMAIL, "secret1");
        backend.setUserField(EMAIL, "firstName", "Ada");
        backend.setUserField(EMAIL, "city", "Lund");
        backend.addDevice("LOG1", "00:11:22:33:44:B1", "sense", "Sense+", "Kitchen");
        User owner = User.Build(EMAIL, new AuthData(EMAIL, "secret1"));
        assertTrue(owner.Login());
        Owner.Build(EMAIL, owner.getJwt()).Add("LOG1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, // as at install
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Permissions were granted first, before the login screen opens.
        LoginActivity login = openLogin();
        type(login, R.id.ba_edit_email, EMAIL);
        type(login, R.id.ba_edit_password, "secret1");
        login.findViewById(R.id.submit_password).performClick();
        idleUntil(login::isFinishing);
        // The login screen ends with RESULT_OK, which backToMain passes on.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        backToMain();

        assertTrue(PreferenceHelper.isLoggedIn());
        assertFalse(PreferenceHelper.getString(PreferenceHelper.JWT_AUTH_TOKEN).isEmpty());
        // The user fields the backend held reach the local user and address tables.
        assertEquals("Ada", stored(ZalravexContract.UserEntry.COLUMN_NAME_FIRST));
        assertEquals("Lund", stored(ZalravexContract.UserAddressEntry.COLUMN_CITY));
        idleUntil(() -> StartApp.visibleTexts(main.get()).contains("Kitchen"));
        idleUntil(() -> backend.pushyIds(EMAIL).size() == 1); // registered for push
    }

    @Test
    public void logInRefusesEmptyOrInvalidFieldsAndAWrongPassword() throws Exception {
        backend.addUser(EMAIL, "secret1");
        LoginActivity login = openLogin();
        // The email is malformed and the password is left empty; one click must set an error on
        // both fields without sending anything.
        type(login, R.id.ba_edit_email, "not-an-address");
        login.findViewById(R.id.submit_password).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.ba_edit_email)).getError());
        assertEquals(login.getString(R.string.login_empty_password), ((EditText) login.findViewById(R.id.ba_edit_password)).getError().toString());

        type(login, R.id.ba_edit_email, EMAIL);
        type(login, R.id.ba_edit_password, "wrong");
        login.findViewById(R.id.submit_password).performClick();
        // The submit button shows again once the refused request has ended; only then can the
        // screen be checked as not finished and not logged in.
        idleUntil(() -> login.findViewById(R.id.submit_password).isShown());
        assertFalse(login.isFinishing());
        assertFalse(PreferenceHelper.isLoggedIn());
    }

    @Test
    public void signUpCreatesTheAccountWithAddressAndInfoAndLogsIn() throws Exception {
        // A valid phone number, so the whole form passes and the account is created.
        SignUpActivity signUp = openSignUp("+46701234567");
        idleUntil(signUp::isFinishing);
        backToMain();
        assertTrue(PreferenceHelper.isLoggedIn());
        assertEquals("Lovelace", backend.userField(EMAIL, "lastName"));
        assertEquals("+46701234567", backend.userField(EMAIL, "phoneNumber"));
        // The country sent with the sign-up must be the one the app's LocationService reports.
        assertEquals(Zalravex.getKodein().Instance(TT(LocationService.class), null).getCountry(), backend.userField(EMAIL, "country"));
        assertEquals("secret1", backend.userField(EMAIL, "password"));
    }

    @Test
    public void signUpRefusesABadPhoneAndATakenAddress() throws Exception {
        // A phone containing letters is refused on the form itself, before any request.
        SignUpActivity signUp = openSignUp("12ab");
        assertEquals(signUp.getString(R.string.enter_valid_phone_number), ((EditText) signUp.findViewById(R.id.ba_edit_phone)).getError().toString());

        // The address is now taken by an account with another password; the sign-up must fail and
        // leave that password unchanged.
        backend.addUser(EMAIL, "other1");
        type(signUp, R.id.ba_edit_phone, "+46701234567");
        signUp.findViewById(R.id.submit_password).performClick();
        idleUntil(() -> signUp.getString(R.string.signup_create_failed).equals(snack(signUp)));
        assertFalse(signUp.isFinishing());
        assertEquals("other1", backend.userField(EMAIL, "password"));
    }

    @Test
    public void forgottenPasswordIsSentAndTheScreenSaysSo() throws Exception {
        backend.addUser(EMAIL, "secret1");
        LoginActivity login = openLogin();
        login.findViewById(R.id.ba_txt_forgot_pass).performClick();
        // The forgotten-password screen that the login screen asked for.
        Activity password = next(login);
        // Has no @, so the local check shows the invalid-email snackbar at once and nothing is
        // sent.
        type(password, R.id.ba_edit_email, "nobody");
        password.findViewById(R.id.submit_forgot_password).performClick();
        assertEquals(password.getString(R.string.login_invalid_email), snack(password));

        type(password, R.id.ba_edit_email, "nobody@example.com");
        password.findViewById(R.id.submit_forgot_password).performClick();
        // A well-formed but unknown address comes back as the nonexistent-email message, a space,
        // then the address.
        idleUntil(() -> (password.getString(R.string.login_nonexistent_email) + " nobody@example.com").equals(snack(password)));

        type(password, R.id.ba_edit_email, EMAIL);
        password.findViewById(R.id.submit_forgot_password).performClick();
        idleUntil(() -> (password.getString(R.string.login_forgot_password) + " " + EMAIL).equals(snack(password)));
        // The backend recorded exactly one request, for EMAIL, so the two earlier attempts never
        // produced a reset request.
        assertEquals(List.of(EMAIL), backend.forgottenRequests());
    }

    @Test
    public void demoShowsTheDemoDevicesAndExitDemoInTheDrawerReturnsToWelcome() throws Exception {
        openWelcome();
        welcome.get().findViewById(R.id.btn_demo).performClick();
        backToMain();
        assertTrue(PreferenceHelper.isDemo());
        // Demo mode lists the three named demo devices without any account.
        idleUntil(() -> StartApp.visibleTexts(main.get()).containsAll(List.of("Living room", "Bedroom", "Kitchen")));
        ((NavigationView) main.get().findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(102, 0); // outdoor
        // The outdoor list in demo mode shows this station name.
        idleUntil(() -> StartApp.visibleTexts(main.get()).contains("Telemark"));

        // Logging out of demo mode asks with the demo message, not the normal logout message.
        drawer(LOGOUT);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.demo_logout_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(this::welcomeShown);
        // Leaving demo mode clears both the demo flag and the logged-in flag.
        assertFalse(PreferenceHelper.isDemo() || PreferenceHelper.isLoggedIn());
    }

    @Test
    public void withoutAnAccountTheAppShowsTheOutdoorStationHereAndTheIndoorHelpPages() throws Exception {
        // Location permission is granted and a fix is set before the app starts, so the app can
        // find the station near that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3293); // Stockholm, a station of the stand-in
        here.setLongitude(18.0686);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        openWelcome();
        welcome.get().findViewById(R.id.btn_continue).performClick();
        backToMain();
        assertFalse(PreferenceHelper.isLoggedIn());
        idleUntil(() -> "2026357".equals(PreferenceHelper.getMyLocationStationId())); // found through the feed account
        // The outdoor screen then shows its current-location label.
        idleUntil(() -> StartApp.visibleTexts(main.get()).contains(main.get().getString(R.string.outdoor_location_current)));

        ((NavigationView) main.get().findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(101, 0); // indoor
        idle();
        // Without an account, the indoor item opens IndoorUnregisteredFragment, which shows the
        // help pages.
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(IndoorUnregisteredFragment.TAG));
        assertTrue(StartApp.visibleTexts(main.get()).contains(main.get().getString(R.string.help_title)));
    }

    @Test
    public void logOutInTheDrawerClearsTheDataAndShowsWelcome() throws Exception {
        openLoggedIn();
        drawer(LOGOUT);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.logout_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until MainActivity asks for the welcome screen again.
        idleUntil(this::welcomeShown);
        assertLoggedOut();
    }

    @Test
    public void aRevokedSessionDuringTheDeviceRefreshLogsOut() throws Exception {
        openLoggedIn();
        // Every token of the user becomes invalid at the backend, while the app still holds its
        // own token.
        backend.revokeTokens(EMAIL);
        main.pause().resume(); // the indoor list refreshes its devices
        // The refresh meets the refused token and the app logs out on its own, ending on the
        // welcome screen.
        idleUntil(this::welcomeShown);
        assertLoggedOut();
    }

    @Test
    public void profileShowsTheUserAndSendsChangedNameAddressEmailAndPassword() throws Exception {
        ProfileActivity profile = openProfile();
        // The fields are filled from the stored user joined with its address.
        assertEquals("Ada", ((EditText) profile.findViewById(R.id.nameView)).getText().toString());
        assertEquals(EMAIL, ((EditText) profile.findViewById(R.id.loginView)).getText().toString());
        type(profile, R.id.nameView, "Grace");
        type(profile, R.id.cityView, "Malmo");
        // Changing the login moves the account to the new address, so later backend lookups use
        // that address.
        type(profile, R.id.loginView, "new@example.com");
        shadowOf(profile).clickMenuItem(R.id.action_ok);
        // Waits until the preferences hold the new username; that is the sign that the save round
        // trip finished.
        idleUntil(() -> "new@example.com".equals(PreferenceHelper.getUsername()));
        assertEquals("Grace", backend.userField("new@example.com", "firstName"));
        assertEquals("Malmo", backend.userField("new@example.com", "city"));
        assertEquals("Grace", stored(ZalravexContract.UserEntry.COLUMN_NAME_FIRST));
        assertEquals("Malmo", stored(ZalravexContract.UserAddressEntry.COLUMN_CITY));
        assertEquals("new@example.com", stored(ZalravexContract.UserEntry.COLUMN_LOGIN));

        // Old, new and confirmation passwords all match up, so the change is sent.
        newPassword(profile, "secret1", "secret2", "secret2");
        // The last tracked controller is the profile screen's, since the dialog is a fragment and
        // not an activity.
        ActivityController<?> screen = started.get(started.size() - 1);
        // The profile is paused, its state saved and then stopped while the request is still open.
        screen.pause().saveInstanceState(new Bundle()).stop(); // the user leaves before the answer comes
        // The dialog must go away once the answer arrives, even though the screen is stopped.
        idleUntil(() -> profile.getSupportFragmentManager().findFragmentByTag(NewPasswordFragment.TAG) == null);
        assertEquals("secret2", backend.userField("new@example.com", "password"));
        assertEquals("secret2", PreferenceHelper.getPassword()); // stored after the stand-in's answer
        // Brings the profile back so the next save happens on a resumed screen.
        screen.restart().resume();

        // While the backend is down, the address save must fail and show the failure snackbar.
        backend.setDown(true);
        type(profile, R.id.cityView, "Lund");
        shadowOf(profile).clickMenuItem(R.id.action_ok);
        idleUntil(() -> profile.getString(R.string.failure_set_user_address).equals(snack(profile)));
        // Brought back up so later calls in teardown reach a working backend.
        backend.setDown(false);
        assertEquals("Malmo", stored(ZalravexContract.UserAddressEntry.COLUMN_CITY)); // the address the backend did not take is not stored
    }

    @Test
    public void profileRefusesAnInvalidAddressAndAWrongOrUnconfirmedPassword() throws Exception {
        ProfileActivity profile = openProfile();
        // A malformed login is refused on the form and sets the invalid-email error; nothing is
        // sent.
        type(profile, R.id.loginView, "not-an-address");
        shadowOf(profile).clickMenuItem(R.id.action_ok);
        assertEquals(profile.getString(R.string.login_invalid_email), ((EditText) profile.findViewById(R.id.loginView)).getError().toString());

        // The confirmation differs from the new password, so the dialog sets the error on the
        // confirmation field and sends nothing.
        View dialog = newPassword(profile, "secret1", "secret2", "secret3");
        assertEquals(profile.getString(R.string.error_password), ((EditText) dialog.findViewById(R.id.ba_confirm_password)).getError().toString());
        // With a matching confirmation but a wrong old password, the request goes out and the
        // backend refuses it.
        type(dialog, R.id.ba_old_password, "wrong1");
        type(dialog, R.id.ba_confirm_password, "secret2");
        dialog.findViewById(R.id.submit_change_password).performClick();
        idleUntil(() -> profile.getString(R.string.old_password_fail).equals(snack(dialog)));
        // The backend password is still the original after both attempts.
        assertEquals("secret1", backend.userField(EMAIL, "password"));
    }

    // ---------------------------------------------------------------- helpers

    /** The app started from its launcher, and the welcome screen it asks for. */
    private void openWelcome() throws Exception {
        // Started from the launcher while logged out, MainActivity asks for the welcome screen.
        main = track(Robolectric.buildActivity(MainActivity.class).setup());
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused and stopped, as if the welcome screen covered it.
        main.pause().stop();
        welcome = track(Robolectric.buildActivity(WelcomeActivity.class, intent).setup());
        // Seventy idle steps of 100 ms each give the splash seven seconds of looper time.
        for (int i = 0; i < 70; i++) idle(); // the splash animation shows the buttons
    }

    private LoginActivity openLogin() throws Exception {
        openWelcome();
        welcome.get().findViewById(R.id.btn_login).performClick();
        // Starts the login screen that welcome asked for after the click.
        return (LoginActivity) next(welcome.get());
    }

    /** Opens the sign-up form from the welcome screen, fills it in and sends it. */
    private SignUpActivity openSignUp(String phone) throws Exception {
        // Every field is filled with valid values except the phone, which the caller chooses.
        openWelcome();
        welcome.get().findViewById(R.id.btn_signup).performClick();
        SignUpActivity signUp = (SignUpActivity) next(welcome.get());
        type(signUp, R.id.ba_edit_name, "Ada");
        type(signUp, R.id.ba_edit_surname, "Lovelace");
        type(signUp, R.id.ba_edit_email, EMAIL);
        type(signUp, R.id.ba_edit_phone, phone);
        type(signUp, R.id.ba_edit_password, "secret1");
        type(signUp, R.id.ba_edit_confirm, "secret1");
        ((CheckBox) signUp.findViewById(R.id.age_check)).setChecked(true);
        signUp.findViewById(R.id.submit_password).performClick();
        return signUp;
    }

    /** The text of the snackbar a screen shows, if any. */
    private static String snack(Activity screen) {
        // Reads from the window's decor view so a snackbar anywhere on the screen is found.
        return snack(screen.getWindow().getDecorView());
    }

    private static String snack(View screen) {
        // Runs pending looper work first, so a snackbar posted by the last action is already
        // shown.
        idle();
        // Looks through the root view, so a snackbar on the window that holds a dialog's view is
        // found too; returns null when none is shown.
        TextView text = screen.getRootView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** A user logged in with a purifier, the app started on the indoor list. */
    private void openLoggedIn() throws Exception {
        // Sets up the login and the owned device through the app's own services rather than the
        // screens, then starts MainActivity already logged in.
        backend.addUser(EMAIL, "secret1");
        backend.addDevice("OUT1", "00:11:22:33:44:C1", "sense", "Sense+", "Hall");
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
        Zalravex.getKodein().Factory(TT(Boolean.class), TT(IndoorService.class), null).invoke(false).addDeviceRemote("OUT1");
        main = track(Robolectric.buildActivity(MainActivity.class).setup());
        // The owned device's name in the indoor list shows that the start has finished.
        idleUntil(() -> StartApp.visibleTexts(main.get()).contains("Hall"));
    }

    private static void assertLoggedOut() throws Exception {
        assertFalse(PreferenceHelper.isLoggedIn());
        // The token is emptied to an empty string, not removed.
        assertEquals("", PreferenceHelper.getString(PreferenceHelper.JWT_AUTH_TOKEN));
        // Logging out must remove every row of the local user table.
        try (Cursor users = RuntimeEnvironment.getApplication().getContentResolver().query(ZalravexContract.UserEntry.getContentUri(), null, null, null, null)) {
            assertEquals(0, users.getCount());
        }
    }

    /** The profile screen opened from the drawer of a logged-in user. */
    private ProfileActivity openProfile() throws Exception {
        backend.addUser(EMAIL, "secret1");
        backend.setUserField(EMAIL, "firstName", "Ada");
        backend.setUserField(EMAIL, "city", "Lund"); // the screen reads the user joined with an address
        // Logs in through AuthService so the local user is stored before MainActivity starts.
        Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
        main = track(Robolectric.buildActivity(MainActivity.class).setup());
        drawer(PROFILE);
        // The profile screen that the drawer item asked for.
        ProfileActivity profile = (ProfileActivity) next(main.get());
        idleUntil(() -> ((EditText) profile.findViewById(R.id.loginView)).length() > 0); // the stored user is loaded
        return profile;
    }

    /** Opens the profile's new-password dialog, fills it in and sends it; returns its view. */
    private static View newPassword(ProfileActivity profile, String old, String chosen, String confirmed) {
        // Opens the NewPasswordFragment dialog; one idle lets it be added before it is looked up
        // by tag.
        profile.findViewById(R.id.pwdView).performClick();
        idle();
        View dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(NewPasswordFragment.TAG)).getView();
        type(dialog, R.id.ba_old_password, old);
        type(dialog, R.id.ba_new_password, chosen);
        type(dialog, R.id.ba_confirm_password, confirmed);
        dialog.findViewById(R.id.submit_change_password).performClick();
        // Returns the dialog's view so callers can read its errors and retype fields.
        return dialog;
    }

    /** Selects an item of the user part of MainActivity's drawer. */
    private void drawer(int item) {
        ((NavigationView) main.get().findViewById(R.id.drawer_nav_user)).getMenu().performIdentifierAction(item, 0);
        // Lets the work the drawer action posted run before the caller goes on.
        idle();
    }

    /** True once MainActivity has asked for the welcome screen again. */
    private boolean welcomeShown() {
        // peek does not consume the intent, so repeated polls by idleUntil keep seeing it.
        Intent next = shadowOf(main.get()).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName());
    }

    /** Starts the screen an activity asked for. */
    private Activity next(Activity from) {
        // This call consumes the intent; if the screen asked for nothing, the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is taken from the Intent's component, so any activity of the app can be
            // started this way.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return track(Robolectric.buildActivity(type, intent).setup()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The welcome screen ends (the app's broadcast finishes it) and MainActivity takes its result. */
    private void backToMain() throws Exception {
        // Waits until the app has finished the welcome screen.
        idleUntil(welcome.get()::isFinishing);
        // The Intent targets WelcomeActivity as MainActivity's own request did, so receiveResult
        // can match the request the result belongs to.
        Intent asked = new Intent(main.get(), WelcomeActivity.class);
        // MainActivity comes back from stopped, takes the welcome screen's result code, and only
        // then resumes, in the order the platform uses.
        main.restart();
        shadowOf(main.get()).receiveResult(asked, shadowOf(welcome.get()).getResultCode(), null);
        main.resume();
        idle();
    }

    /**
     * Returns the controller so the call can be chained after buildActivity(...).setup().
     */
    private <T extends ActivityController<?>> T track(T controller) {
        started.add(controller);
        return controller;
    }

    private static void type(Activity screen, int field, String text) {
        type(screen.getWindow().getDecorView(), field, text);
    }

    private static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** A column of the stored user joined with their address, as the profile screen reads it. */
    private static String stored(String column) {
        // The row of the logged-in user, found through the key stored in the preferences.
        android.net.Uri uri = ZalravexContract.UserEntry.buildUriWithAddressAndData(PreferenceHelper.getUserDbKey());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Returns null when the query gives no cursor or no row.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void idle() {
        // Moves the main looper's clock forward by 100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
