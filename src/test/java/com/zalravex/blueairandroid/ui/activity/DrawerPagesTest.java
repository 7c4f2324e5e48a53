/*
 * Opens pages from MainActivity's drawer and checks them against BackendStandIn. open() logs one
 * user in, sets the country and builds MainActivity once per test. It then selects a drawer item,
 * and next() builds the activity that the selection asked for. Tests click preferences, buttons
 * and list items, then pump the main looper with idle(). They check what the backend stored, what
 * the preferences hold, which addresses the WebViews loaded and which intents were sent. The
 * screensaver test reaches ScreensaverService's private timer by reflection to shorten its wait.
 */
package com.zalravex.blueairandroid.ui.activity;

import static com.github.salomonbrys.kodein.TypesKt.TT;
import static com.zalravex.blueairandroid.AppTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.ScreensaverService;
import com.zalravex.blueairandroid.ui.fragment.OutdoorFragment;
import com.zalravex.blueairandroid.ui.fragment.support.ContactUsChinaFragment;
import com.zalravex.blueairandroid.ui.fragment.support.SupportWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;

/** The drawer's pages from MainActivity: settings, screensaver, support, web pages, services. */
@RunWith(AppTestRunner.class)
public class DrawerPagesTest {
    private static final String EMAIL = "pg@mail.example";
    /**
     * The screensaver address from the backend's data; the reset preference must restore it.
     */
    private static final String MANIFEST_SAVER = "https://zalravex.example/screensaver";
    private final BackendStandIn backend = BackendStandIn.start();
    /**
     * Null until the first open() call in a test builds it; later calls in the same test reuse it.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void preferencesSendTheTemperatureUnitAndKeepTheMyLocationSwitch() throws Exception {
        SettingsActivity settings = open("us", CoreActivity.MENU_ID_SETTINGS);
        PreferenceFragmentCompat prefs = fragment(settings);
        // One click turns on Fahrenheit; the wait requires the backend to store it as the user's
        // temperature attribute.
        prefs.findPreference(settings.getString(R.string.key_pref_fahrenheit)).performClick();
        waitFor(() -> "Fahrenheit".equals(backend.userAttribute(EMAIL, "temperature")));
        assertTrue(PreferenceHelper.isFahrenheit());
        assertEquals("Temperature in Fahrenheit", prefs.findPreference(settings.getString(R.string.key_pref_fahrenheit)).getTitle());

        SwitchPreferenceCompat myLocation = (SwitchPreferenceCompat) prefs.findPreference(settings.getString(R.string.key_show_my_loc_station));
        // One click must leave the switch off, so it starts out on.
        myLocation.performClick();
        assertFalse(PreferenceHelper.getCurrentLocationEnabled());
    }

    @Test
    public void theCountryChosenInSettingsBecomesTheAppsCountry() throws Exception {
        SettingsActivity settings = open("us", CoreActivity.MENU_ID_SETTINGS);
        // idle() after this lets the settings screen swap in the location page before it is read.
        settings.getSettingsEventBus().onNext(SettingsActivity.LOCATION_PREF); // what the country row sends
        idle();
        PreferenceFragmentCompat location = fragment(settings);
        location.findPreference(settings.getString(R.string.key_location_enabled)).performClick();
        // Sets the list value "gb" through the change listener, without going through a selection
        // dialog.
        location.findPreference(settings.getString(R.string.key_location_list)).callChangeListener("gb");

        Bundle state = new Bundle();
        settings.onSaveInstanceState(state); // the screen is made anew on the location page
        // Rebuilt from the same intent and the saved state. Back then returns to the main page,
        // whose version summary must end with the chosen country, "(GB)".
        settings = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup(state).get();
        settings.onBackPressed();
        idle();
        assertTrue(fragment(settings).findPreference(settings.getString(R.string.key_pref_version)).getSummary().toString().endsWith("(GB)"));
    }

    @Test
    public void sixTapsOnTheVersionOpenTheScreensaverSettingsAndTryItShowsThePage() throws Exception {
        SettingsActivity settings = open("us", CoreActivity.MENU_ID_SETTINGS);
        PreferenceFragmentCompat prefs = fragment(settings);
        // The version row is clicked six times before the screensaver row is clicked; the test
        // name says these taps open the screensaver settings.
        for (int i = 0; i < 6; i++) {
            prefs.findPreference(settings.getString(R.string.key_pref_version)).performClick();
        }
        prefs.findPreference(settings.getString(R.string.key_saver_prefs)).performClick();
        idle();
        PreferenceFragmentCompat saver = fragment(settings);
        String page = "http://localhost:18080/site/saver";
        saver.findPreference(settings.getString(R.string.key_saver_url)).callChangeListener(page);
        // A value of "2" becomes a timer of 120 seconds in the assertion below, so the value
        // counts minutes.
        saver.findPreference(settings.getString(R.string.key_saver_timer)).callChangeListener("2");
        saver.findPreference(settings.getString(R.string.key_saver_test)).performClick();
        idle();

        // The test preference started an activity; next() builds it, and page() reads the address
        // its WebView loaded.
        assertEquals(page, page(next(settings)));
        ScreensaverService screensaver = Zalravex.getKodein().Instance(TT(ScreensaverService.class), null);
        assertEquals(120, screensaver.getScreensaverTimerSeconds());
        // Reset must bring the address back to the one from the backend's data.
        saver.findPreference(settings.getString(R.string.key_saver_reset)).performClick();
        assertEquals(MANIFEST_SAVER, screensaver.getScreensaverUrl());
    }

    @Test
    public void theIdleTimerShowsTheScreensaverAndATouchEndsIt() throws Exception {
        // Item 0 only logs in and builds MainActivity; nothing is selected.
        open("us", 0);
        ScreensaverService screensaver = Zalravex.getKodein().Instance(TT(ScreensaverService.class), null);
        screensaver.setEnableScreenSaver(true);
        // Pausing and resuming lets MainActivity resume with the screensaver already enabled.
        main.pause().resume();
        Field timer = ScreensaverService.class.getDeclaredField("timer"); // a minute of idling cut to 0.2 s
        timer.setAccessible(true);
        Method update = timer.getType().getDeclaredMethod("update", boolean.class, int.class);
        update.setAccessible(true);
        // The timer is given true and 200; the field's comment above states the effect on its
        // wait.
        update.invoke(timer.get(screensaver), true, 200);
        // The sleep of 400 ms outlasts the 200 ms wait; idle() then runs the work it posted, and
        // main is paused as when another screen comes in front.
        Thread.sleep(400);
        idle();
        main.pause();

        Activity saver = next(main.get());
        assertEquals(MANIFEST_SAVER, page(saver));
        // A single ACTION_DOWN at (1, 1) must finish the screensaver.
        saver.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void supportPagesAreTheSitesPagesForTheCountryAndLanguage() throws Exception {
        SupportActivity support = open("se", CoreActivity.MENU_ID_SUPPORT);
        support.findViewById(R.id.button_faq).performClick();
        idle();
        DialogFragment page = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag(SupportWebView.TAG);
        // The address is built from the country "se" and the language "en".
        assertEquals("http://localhost:18080/site/se/en/faq",
                shadowOf((WebView) page.getView().findViewById(R.id.trouble_webview)).getLastLoadedUrl());
    }

    @Test
    public void theOutdoorItemOnAPageStartsMainActivityOnTheOutdoorList() throws Exception {
        SupportActivity support = open("se", CoreActivity.MENU_ID_SUPPORT);
        support.drawerNavView.getMenu().performIdentifierAction(CoreActivity.MENU_ID_OUTDOOR, 0);
        // next() builds a new MainActivity from the intent that the support screen's drawer sent.
        MainActivity outdoor = (MainActivity) next(support); // made anew, as when no MainActivity runs
        idle();
        assertNotNull(outdoor.getSupportFragmentManager().findFragmentByTag(OutdoorFragment.TAG));
    }

    @Test
    public void contactInChinaOffersTheSupportPhone() throws Exception {
        SupportActivity support = open("cn", CoreActivity.MENU_ID_SUPPORT);
        support.findViewById(R.id.button_contact).performClick();
        idle();
        // With the country "cn" the contact button opens this dialog, found by its tag.
        DialogFragment contact = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag(ContactUsChinaFragment.Companion.getTAG());
        contact.getView().findViewById(R.id.btn_contact_call).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the phone number from the string resource as a tel: address.
        assertEquals("tel:" + support.getString(R.string.china_contact_call), dial.getDataString());
    }

    @Test
    public void shopPurifierFilterAndAboutPagesLoadTheSiteAddresses() throws Exception {
        String[] pages = {"http://localhost:18080/site/se/buy", "http://localhost:18080/site/se/purifiers", "http://localhost:18080/site/se/filters"};
        int[] items = {CoreActivity.MENU_ID_BUY, CoreActivity.MENU_ID_PURIFIERS, CoreActivity.MENU_ID_FILTERS};
        // The arrays pair up by index: each drawer item with the address its page must load. Every
        // open() call here reuses the one MainActivity built in the first call.
        for (int i = 0; i < items.length; i++) {
            Activity page = open("se", items[i]);
            assertEquals(pages[i], shadowOf((WebView) page.findViewById(R.id.webview1)).getLastLoadedUrl());
        }
        Activity about = open("se", CoreActivity.MENU_ID_ABOUT);
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("2.6.4"));
        // Only the first open() call sets the country, so "se" holds here; under that country the
        // services item must be hidden.
        assertFalse(main.get().drawerNavView.getMenu().findItem(CoreActivity.MENU_ID_SERVICES).isVisible());
    }

    @Test
    public void servicesListTheManifestsServicesAndTheirSheetOpensTheDeviceLink() throws Exception {
        ServicesActivity services = open("us", CoreActivity.MENU_ID_SERVICES);
        RecyclerView list = services.findViewById(R.id.services_list);
        list.measure(0, 0);
        // Measuring and laying out the list makes it create its child views, so getChildAt(0)
        // exists.
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount()); // Alexa, IFTTT
        list.getChildAt(0).performClick();
        // The sheet opened by the first row's click holds the button whose intent carries the
        // link.
        services.mSheetView.findViewById(R.id.services_device_aware).performClick();
        Intent link = shadowOf(services).getNextStartedActivity();
        assertEquals("https://zalravex.example/alexa/aware", link.getDataString());
    }

    /** Logs a user in, sets the country, starts MainActivity and selects a drawer item (0: none). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String country, int item) throws Exception {
        // The country argument only counts on the first call in a test, because later calls skip
        // this block.
        if (main == null) {
            backend.reset();
            backend.addUser(EMAIL, "secret1");
            Zalravex.getKodein().Instance(TT(AuthService.class), null).loginUser(EMAIL, "secret1");
            AppConfigService config = Zalravex.getKodein().Instance(TT(AppConfigService.class), null);
            // The services test needs the app config from the backend, which arrives after login
            // on another thread; the wait blocks until it has come.
            waitFor(() -> config.getIotAlexa() != null);
            PreferenceHelper.setCountryCodePref(country);
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        if (item == 0) {
            // The caller gets null for item 0 and uses main instead.
            return null;
        }
        main.get().drawerNavView.getMenu().performIdentifierAction(item, 0);
        // Unchecked: the caller's type must match the activity that the drawer item starts, or a
        // ClassCastException follows at the call site.
        return (T) next(main.get());
    }

    /** Starts the screen an activity asked for. */
    private static Activity next(Activity from) throws Exception {
        // Robolectric returns null when no activity was started, and the next line then fails with
        // a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class named in the intent is loaded and built with that same intent, as the system
        // would start it.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The page a screensaver shows. */
    private static String page(Activity screensaver) {
        // Expects the first child of the screensaver's content view to be its WebView.
        return shadowOf((WebView) ((ViewGroup) screensaver.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        // The settings screen shows its current page in R.id.container, so this returns the page
        // in front after any swap.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running the work that falls due, such as
        // fragment swaps and posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
