/*
 * Base activity for screens that share a toolbar and a side navigation drawer. onCreate inflates
 * the layout named by the subclass and, when the layout has both a toolbar and a drawer, builds
 * the drawer menus from login state, demo mode and the user's country. Drawer taps are routed to
 * the matching activities, and logout is confirmed before it starts. Between onResume and onPause
 * the activity listens for logout broadcasts and info-dialog requests, and it loads the user's
 * display name from the content provider. The subscriptions collected in onResume are cleared in
 * onPause, so each resume starts fresh ones.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.UserService;
import com.zalravex.blueairandroid.ui.fragment.dialog.InfoDialogFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.LogoutDialogFragment;
import com.zalravex.blueairandroid.ui.view.HamburgerDrawable;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.Arrays;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Subclasses supply the layout and the toolbar setup. A layout may leave out the toolbar or the
 * drawer; every drawer field then stays null, and the code that uses them checks for that.
 */
public abstract class CoreActivity extends BaseServiceActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String LOG_TAG = CoreActivity.class.getSimpleName();

    /**
     * Projection for the user row read in getUserName; the names must match the column lookups
     * made there.
     */
    private static final String[] USER_COLUMNS = {"name", "last_name"};

    /**
     * Request code passed to startActivityForResult when the welcome screen is opened.
     */
    protected static final int REQUEST_WELCOME = 200;

    /**
     * Group ids passed to Menu.add. initDrawer removes each of these groups before it adds items
     * again, so building the menu twice does not duplicate entries.
     */
    protected static final int MENU_GROUP_MODE = 100;

    /**
     * Item ids checked in onNavigationItemSelected and in the checked-state switches of
     * initDrawer; each id must be unique across all groups.
     */
    protected static final int MENU_ID_INDOOR = 101;
    protected static final int MENU_ID_OUTDOOR = 102;

    protected static final int MENU_GROUP_REST = 200;

    protected static final int MENU_ID_ABOUT = 201;
    protected static final int MENU_ID_BUY = 203;
    protected static final int MENU_ID_PROFILE = 204;
    protected static final int MENU_ID_LOGOUT = 205;
    protected static final int MENU_ID_PURIFIERS = 206;
    protected static final int MENU_ID_FILTERS = 207;

    protected static final int MENU_GROUP_USER = 300;

    protected static final int MENU_ID_SETTINGS = 301;
    protected static final int MENU_ID_SUPPORT = 302;
    protected static final int MENU_ID_SERVICES = 303;

    /**
     * Stays null when the layout has no core_toolbar view; the drawer is then not set up either.
     */
    protected Toolbar toolbar;                        // Declaring the Toolbar Object

    protected DrawerLayout drawerLayout;                    // Declaring DrawerLayout

    /**
     * Created only when both the drawer layout and the toolbar are found; onPostCreate and
     * onConfigurationChanged check it for null.
     */
    protected ActionBarDrawerToggle mDrawerToggle;

    protected NavigationView drawerNavView;
    protected NavigationView userNavView;

    /**
     * The same instance is registered in onResume and unregistered in onPause, so the two calls
     * always refer to one receiver.
     */
    private final LogOutBroadcastReceiver mLogOutBroadcastReceiver = new LogOutBroadcastReceiver();

    /**
     * Protected so subclasses can add their own bus listeners. clear() in onPause unsubscribes
     * them all but leaves the composite usable for the next onResume.
     */
    protected final CompositeSubscription eventBusScriptions = new CompositeSubscription();

    /**
     * Holds the language update and the user-name query. Clearing it in onPause drops results that
     * arrive while the activity is not resumed.
     */
    private CompositeSubscription coreSubs = new CompositeSubscription();

    /**
     * Both services are looked up from the app's Kodein container when the activity object is
     * constructed, before onCreate runs.
     */
    protected UserService userService = Zalravex.getKodein().Instance(TypesKt.TT(UserService.class), null);
    protected AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);


    /**
     * Reacts only to the finished phase of a logout broadcast; any other type or phase is ignored.
     */
    public class LogOutBroadcastReceiver extends BroadcastReceiver {
        private final String LOG_TAG = LogOutBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received a user management result broadcast.");
            UserManagementBroadcastNotifier.Type type =
                    (UserManagementBroadcastNotifier.Type) intent
                            .getSerializableExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataType);
            Log.d(LOG_TAG, "type = " + type);
            if (type == UserManagementBroadcastNotifier.Type.LOGOUT) {
                Log.d(LOG_TAG, "Log out.");
                UserManagementBroadcastNotifier.LogoutPhases phase =
                        (UserManagementBroadcastNotifier.LogoutPhases) intent
                                .getSerializableExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataPhase);
                // Only DONE does any work. Earlier phases fall through to the default case.
                switch (phase) {
                    case DONE: {
                        // Sets the show-welcome preference so the welcome flow is offered again
                        // after the user has logged out.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CoreActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(getString(R.string.key_show_welcome), true);
                        editor.apply();
                        boolean hadUser = intent.getBooleanExtra(
                                UserManagementBroadcastNotifier.kBroadcastExtendedDataHadUser, true);
                        FragmentManager fm = getSupportFragmentManager();
                        // Dismisses the progress dialog that doLogout showed under the same tag.
                        // Dismissing while allowing state loss keeps this from failing if the
                        // activity's state has already been saved.
                        LogoutDialogFragment frag = (LogoutDialogFragment)
                                fm.findFragmentByTag(LogoutDialogFragment.FRAGMENT_TAG);
                        if (frag != null) {
                            frag.dismissAllowingStateLoss();
                        }
                        boolean loggedIn = PreferenceHelper.isLoggedIn();
                        // MainActivity opens the welcome screen itself. Any other screen instead
                        // starts MainActivity with the KEY_WELCOME extra, so the welcome flow
                        // always runs from there.
                        if (CoreActivity.this instanceof MainActivity) {
                            showWelcomeScreen();
                        } else {
                            final Intent intent2 = new Intent(getBaseContext(), MainActivity.class);
                            intent2.putExtra(MainActivity.KEY_WELCOME, true);
                            startActivity(intent2);
                        }
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findViewById below, since every view is looked up in the layout
        // chosen by the subclass.
        setContentView(getContentViewRes());

        toolbar = (Toolbar) findViewById(R.id.core_toolbar);

        // The toolbar is optional. initToolbar runs only after the toolbar has been set as the
        // support action bar.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            initToolbar();
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.core_drawer_layout);
        // The drawer needs both views. Without either one, the nav views, the toggle and the menu
        // are never set up.
        if (drawerLayout != null && toolbar != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);

            drawerNavView = (NavigationView) findViewById(R.id.drawer_nav_view);
            userNavView = (NavigationView) findViewById(R.id.drawer_nav_user);

            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics measures the full display, including system bars, so densityDpi comes
            // from the physical screen.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // low density screens get a fixed header height
            if (userNavView != null && metrics.densityDpi <= 280) {
                View userHeaderView = userNavView.getHeaderView(0);

                Log.d(LOG_TAG, "adjusts screen size");

                // The cast assumes the header view sits in a LinearLayout. LayoutParams.height is
                // in pixels, so the integer resource is applied as a raw pixel count.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) userHeaderView.getLayoutParams();
                p.height = getResources().getInteger(R.integer.nav_drawer_header_height);
                userHeaderView.setLayoutParams(p);

            }

            // Runs after both nav views are looked up, because initDrawer dereferences them
            // without checking for null.
            initDrawer();
            // tablet
            if (ViewUtils.INSTANCE.isCustomTablet(toolbar)) {
                // Replaces the toggle's arrow drawable; mDrawerToggle is non-null here since this
                // runs inside the drawer block.
                increaseHamburgerSize();
            }
        }

        Log.d(LOG_TAG, "onCreate: toolbar? = " + (toolbar != null) +
                ", drawerLayout? = " + (drawerLayout != null) +
                ", mDrawerToggle? = " + (mDrawerToggle != null) +
                ", userNavView? = " + (userNavView != null));
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle icon with the drawer's restored open or closed state once the activity
        // has finished creating.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration pNewConfig) {
        super.onConfigurationChanged(pNewConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(pNewConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter intentFilter =
                new IntentFilter(UserManagementBroadcastNotifier.kBroadcastAction);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered on every resume and unregistered in onPause, so broadcasts are handled only
        // while the activity is in the foreground.
        broadcastManager.registerReceiver(mLogOutBroadcastReceiver, intentFilter);

        // Pushes the user's language on each resume on the computation scheduler. Success and
        // failure are only logged.
        coreSubs.add(userService.updateUserLanguageAsync()
                .subscribeOn(Schedulers.computation())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                Log.d(LOG_TAG, "updateUserLanguageAsync success");
                            }
                        }, new Action1() {
                            @Override
                            public void call(Object t) {
                                Log.e(LOG_TAG, "updateUserLanguageAsync fail", (Throwable) t);
                            }
                        })
        );

        // Each bus event carries a layout resource id for the info dialog and is delivered on the
        // main thread, so the fragment transactions below run there.
        eventBusScriptions.add(InfoDialogBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                    @Override
                    public void call(Object t) {
                        Integer layoutRes = (Integer) t;
                        // A null id or an activity that is going away ends the call without
                        // showing anything.
                        if (layoutRes == null) {
                            return;
                        }
                        if (isBasicallyDestroyedCompat()) {
                            return;
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        Fragment tempFragment = fm.findFragmentByTag(InfoDialogFragment.TAG);
                        // Removes an info dialog that is already showing, so at most one fragment
                        // holds this tag when the new one is shown.
                        if (tempFragment != null) {
                            fm.beginTransaction().remove(tempFragment).commit();
                        }
                        InfoDialogFragment.newInstance(layoutRes).show(
                                fm, InfoDialogFragment.TAG);
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        Log.e(LOG_TAG, "infoDialogBus failed", (Throwable) o);
                    }
                })
        );

        // The name is fetched only for a logged-in user; otherwise activeUserName keeps its last
        // value.
        if (PreferenceHelper.isLoggedIn()) {
            getUserName();
        }

    }

    @Override
    protected void onPause() {
        // Stops pending core work first, then the receiver and the bus listeners, all before the
        // superclass pause runs.
        coreSubs.clear();

        // Unregister the log out receiver.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mLogOutBroadcastReceiver);

        eventBusScriptions.clear();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then gives the subclass a chance to consume it, and
        // only then finishes the activity.
        if (onBackPressedDrawerIntercept()) {
            return;
        }
        if (onBackPressedContentIntercept()) {
            return;
        }
        // Calls finish directly instead of the default back handling, so nothing beyond the two
        // intercepts runs before the activity closes.
        finish();
    }

    private void increaseHamburgerSize() {
        HamburgerDrawable drawer = new HamburgerDrawable(this);
        mDrawerToggle.setDrawerArrowDrawable(drawer);
    }

    /**
     * Returns true only when the left drawer was open and has been asked to close, which tells
     * onBackPressed to stop there.
     */
    protected boolean onBackPressedDrawerIntercept() {
        boolean ret = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            ret = true;
        }
        return ret;
    }

    /**
     * Hook for subclasses. Return true to consume the back press; the default lets the activity
     * finish.
     */
    protected boolean onBackPressedContentIntercept() {
        return false;
    }

    /**
     * Reads the user's first and last name off the main thread, joins them, and on the main thread
     * stores the result in activeUserName, refreshing the drawer label only when the value
     * changed.
     */
    public void getUserName() {
        final ContentResolver resolver = getContentResolver();
        coreSubs.add(Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Looks up the single user row whose key is stored in the preferences, asking only
                // for the two name columns.
                Cursor data = resolver.query(
                        ZalravexContract.UserEntry.buildUriWithId(PreferenceHelper.getUserDbKey()),
                        USER_COLUMNS,
                        null, null, null);

                // A null cursor or an empty result yields a null name; the finally block closes
                // the cursor on every path once it exists.
                if (data == null) {
                    return null;
                }

                try {
                    if (!data.moveToFirst()) {
                        return null;
                    }

                    String fname = data.getString(
                            data.getColumnIndex("name"));
                    String lname = data.getString(
                            data.getColumnIndex("last_name"));
                    // Empty or null parts are skipped. For example, "Ann" and "Lee" give "Ann
                    // Lee", an empty first name with "Lee" gives "Lee", and two empty parts give
                    // null.
                    String fullName = null;
                    Log.d(LOG_TAG, "getUserName(): firstName = " + fname + ", lastName = " + lname);
                    if (fname != null && !fname.isEmpty()) {
                        fullName = fname;
                    }
                    if (lname != null && !lname.isEmpty()) {
                        fullName = (fullName != null ? (fullName + " ") : "") + lname;
                    }
                    return fullName;
                } finally {
                    data.close();
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String t) {
                        // The old value is kept so the view is rewritten only when the name
                        // actually changes, for example from null to "Ann Lee".
                        String oldName = activeUserName;
                        activeUserName = t;
                        Log.d(LOG_TAG, "getUserName: success re = " + activeUserName +
                                ", oldName = " + oldName);
                        if (!MiscUtils.equals(oldName, activeUserName)) {
                            updateDrawerUserName();
                        }
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        Log.e(LOG_TAG, "getUserName: failed", (Throwable) o);
                    }
                })
        );
    }

    /**
     * Shows activeUserName in the drawer header, or hides the label when the name is null or
     * empty. It does nothing if the current layout has no such view.
     */
    public void updateDrawerUserName() {
        TextView userNameView = (TextView) findViewById(R.id.nav_user_name);
        if (userNameView != null) {
            if (activeUserName == null || activeUserName.isEmpty()) {
                userNameView.setText("");
                userNameView.setVisibility(View.GONE);
                Log.d(LOG_TAG, "updateDrawerUserName: hide userNameView");
            } else {
                userNameView.setText(activeUserName);
                userNameView.setVisibility(View.VISIBLE);
                Log.d(LOG_TAG, "updateDrawerUserName: show userNameView with text " +
                        activeUserName);
            }
        }
    }

    /**
     * Written only on the main thread, by the getUserName subscriber and by doLogout, and read by
     * updateDrawerUserName.
     */
    private String activeUserName = null;

    /**
     * Rebuilds both drawer menus from scratch: the air-mode items and the static items in the main
     * menu, and the account items in the user menu. The item for the current screen is marked
     * checked and disabled. This method requires drawerNavView and userNavView to be non-null.
     */
    protected void initDrawer() {

        int userDbKey = PreferenceHelper.getUserDbKey();

        // static navigation items (language constants input + navigation group constants output)
        String[] nav_static_txt = getResources().getStringArray(R.array.nav_static);
        // Each text array must line up index by index with its icon and id arrays, because the
        // loops below index all three by the text array's length.
        int[] nav_static_icons = new int[]{R.drawable.ic_settings_black_24dp,
                R.drawable.ic_info_outline_black_24dp, R.drawable.ic_shopping_cart_black_24dp,
                R.drawable.ic_donut_large_black_24dp, R.drawable.ic_help_outline_black_24dp};

        int[] nav_static_ids = new int[]{MENU_ID_SETTINGS, MENU_ID_ABOUT, MENU_ID_BUY,
                MENU_ID_SERVICES, MENU_ID_SUPPORT};

        // ecommerce countries also get purifiers and filters
        boolean ecommerce = LocationUtils.isEcommerceCountry(locationService.getCountry());
        if (ecommerce) {
            nav_static_txt = getResources().getStringArray(R.array.nav_static_ecommerce);

            nav_static_icons = new int[]{R.drawable.ic_settings_black_24dp,
                    R.drawable.ic_info_outline_black_24dp, R.drawable.ic_shopping_cart_black_24dp,
                    R.drawable.ic_shopping_cart_black_24dp,
                    R.drawable.ic_place_black_24dp, R.drawable.ic_donut_large_black_24dp,
                    R.drawable.ic_help_outline_black_24dp};

            nav_static_ids = new int[]{MENU_ID_SETTINGS, MENU_ID_ABOUT, MENU_ID_PURIFIERS,
                    MENU_ID_FILTERS, MENU_ID_BUY, MENU_ID_SERVICES, MENU_ID_SUPPORT};
        }

        // (language constants input + navigation group constants output)
        String[] nav_air_txt = getResources().getStringArray(R.array.nav_air);
        int[] nav_air_icons = new int[]{R.drawable.ic_indoor, R.drawable.ic_outdoor};
        int[] nav_air_ids = new int[]{MENU_ID_INDOOR, MENU_ID_OUTDOOR};

        // (language constants input + navigation group constants output)
        // (for user and not logged in user)
        String[] nav_user_txt;
        int[] nav_user_icons;
        int[] nav_user_ids;
        // A user key of 0 is treated as logged out, which leaves only one item; it uses the logout
        // id, and onNavigationItemSelected turns that into a logout without confirmation.
        if (userDbKey == 0) {
            nav_user_txt = getResources().getStringArray(R.array.nav_user_logged_out);
            nav_user_icons = new int[]{R.drawable.ic_key_black_24dp};
            nav_user_ids = new int[]{MENU_ID_LOGOUT};
        } else {
            nav_user_txt = getResources().getStringArray(R.array.nav_user_logged_in);
            nav_user_icons = new int[]{R.drawable.ic_person_black_24dp,
                    R.drawable.ic_power_black_24dp};
            nav_user_ids = new int[]{MENU_ID_PROFILE, MENU_ID_LOGOUT};
            // In demo mode the profile entry is dropped and the remaining item is relabelled. For
            // example, texts [profile, logout] with ids [PROFILE, LOGOUT] become a single item
            // labelled with the exit-demo text and the id LOGOUT.
            if (PreferenceHelper.isDemo()) {
                nav_user_txt = Arrays.copyOfRange(nav_user_txt, 1, nav_user_txt.length);
                nav_user_txt[nav_user_txt.length - 1] = getResources().getString(R.string.nav_exit_demo);
                nav_user_icons = Arrays.copyOfRange(nav_user_icons, 1, nav_user_icons.length);
                nav_user_ids = Arrays.copyOfRange(nav_user_ids, 1, nav_user_ids.length);
            }
        }

        Menu menu = drawerNavView.getMenu();
        // Menu.NONE is removed as well, which clears items that were added without a group, along
        // with items from an earlier build.
        menu.removeGroup(Menu.NONE);
        menu.removeGroup(MENU_GROUP_MODE);
        menu.removeGroup(MENU_GROUP_REST);
        menu.removeGroup(MENU_GROUP_USER);
        Menu userMenu = userNavView.getMenu();
        userMenu.removeGroup(Menu.NONE);
        userMenu.removeGroup(MENU_GROUP_MODE);
        userMenu.removeGroup(MENU_GROUP_REST);
        userMenu.removeGroup(MENU_GROUP_USER);

        MenuItem navItem;

        for (int i = 0; i < nav_air_txt.length; i++) {
            String item = nav_air_txt[i];
            int icRes = nav_air_icons[i];
            int id = nav_air_ids[i];
            navItem = menu.add(MENU_GROUP_MODE, id, Menu.NONE, item);
            navItem.setIcon(icRes);
        }

        for (int i = 0; i < nav_static_txt.length; i++) {
            String item = nav_static_txt[i];
            int icRes = nav_static_icons[i];
            int id = nav_static_ids[i];
            navItem = menu.add(MENU_GROUP_REST, id, Menu.NONE, item);
            navItem.setIcon(icRes);
            // The entry for the screen already shown is checked and disabled, so tapping it cannot
            // reopen the same activity.
            switch (id) {
                case MENU_ID_ABOUT:
                    if (CoreActivity.this instanceof AboutActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_BUY:
                    if (CoreActivity.this instanceof BuyActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_PURIFIERS:
                    if (CoreActivity.this instanceof AirPurifierActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_FILTERS:
                    if (CoreActivity.this instanceof FilterActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_SERVICES:
                    // only show Services for countries where either Alexa or IFTTT services are made available
                    if (!isServicesItemShown()) {
                        navItem.setVisible(false);
                        break;
                    }

                    if (CoreActivity.this instanceof ServicesActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_SETTINGS:
                    if (CoreActivity.this instanceof SettingsActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                case MENU_ID_SUPPORT:
                    if (CoreActivity.this instanceof SupportActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }

        // The user items go into the separate user menu, and only the profile entry can be marked
        // as the current screen.
        for (int i = 0; i < nav_user_txt.length; i++) {
            String item = nav_user_txt[i];
            int icRes = nav_user_icons[i];
            int id = nav_user_ids[i];
            navItem = userMenu.add(MENU_GROUP_USER, id, Menu.NONE, item);
            navItem.setIcon(icRes);
            switch (id) {
                case MENU_ID_PROFILE:
                    if (CoreActivity.this instanceof ProfileActivity) {
                        navItem.setCheckable(true);
                        navItem.setChecked(true);
                        navItem.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }

        // Brings the header label in line with activeUserName after a rebuild.
        updateDrawerUserName();

        // Both menus report to this activity, so one handler serves both.
        userNavView.setNavigationItemSelectedListener(this);
        drawerNavView.setNavigationItemSelectedListener(this);

        // Lets the toggle follow drawer slides so the hamburger icon animates as the drawer opens
        // and closes.
        drawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * True when the user's country allows at least one of the two linked services, as reported by
     * appConfigService.
     */
    private boolean isServicesItemShown() {
        String country = locationService.getCountry();
        return appConfigService.isAlexaAllowed(country)
                || appConfigService.isIFTTTAllowed(country);
    }

    /**
     * Layout resource inflated at the start of onCreate. Give it the core_toolbar and
     * core_drawer_layout ids to get the shared drawer.
     */
    abstract protected int getContentViewRes();

    /**
     * Called only when a toolbar was found, after it has become the support action bar.
     */
    abstract protected void initToolbar();

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        int indoorMode = MainActivity.MODE_INDOOR; // 1 is outdoor mode

        final int userDbKey = PreferenceHelper.getUserDbKey();

        boolean handled = true;

        Log.d(LOG_TAG, "onNavigationItemSelected: userDbKey = " + userDbKey);

        switch (menuItem.getItemId()) {
            case MENU_ID_ABOUT:
                final Intent myintenAbout = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(myintenAbout);
                break;

            case MENU_ID_BUY:
                final Intent myintenBuy = new Intent(getBaseContext(), BuyActivity.class);
                startActivity(myintenBuy);
                break;

            case MENU_ID_PURIFIERS:
                final Intent myIntentPurifier = new Intent(getBaseContext(), AirPurifierActivity.class);
                startActivity(myIntentPurifier);
                break;

            case MENU_ID_FILTERS:
                final Intent myIntenFilter = new Intent(getBaseContext(), FilterActivity.class);
                startActivity(myIntenFilter);
                break;

            case MENU_ID_PROFILE:
                final Intent myIntenProfile = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(myIntenProfile);
                break;

            case MENU_ID_LOGOUT: {
                // Without a stored user there is nothing to confirm, so logout starts at once;
                // otherwise a dialog asks first, with a different message in demo mode.
                if (userDbKey == 0) {
                    // Not logged in yet.
                    doLogout();
                } else {
                    // Confirmation dialog
                    String message;
                    if (PreferenceHelper.isDemo()) {
                        message = getResources().getString(R.string.demo_logout_message);
                    } else {
                        message = getResources().getString(R.string.logout_message);
                    }

                    // Passing false makes the dialog's OK button log out instead of finishing the
                    // activity.
                    confirmDialog(message, /* exit */ false);
                }

                break;
            }

            case MENU_ID_SETTINGS:
                final Intent myIntenSettings = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(myIntenSettings);
                break;

            case MENU_ID_SUPPORT:
                final Intent myIntenSuppot = new Intent(getBaseContext(), SupportActivity.class);
                startActivity(myIntenSuppot);
                break;

            case MENU_ID_SERVICES:
                final Intent myIntenAlexa = new Intent(getBaseContext(), ServicesActivity.class);
                startActivity(myIntenAlexa);
                break;
            default:
                handled = false;
                break;
        }

        // Air-mode ids reach the default case and are set back to handled only outside
        // MainActivity. There MainActivity is started with KEY_MODE; in MainActivity itself the
        // method returns false for them.
        if (menuItem.getItemId() == MENU_ID_INDOOR ||
                menuItem.getItemId() == MENU_ID_OUTDOOR) {
            if (!(this instanceof MainActivity)) {
                handled = true;
                final Intent myIntenAir = new Intent(getBaseContext(), MainActivity.class);
                myIntenAir.putExtra(MainActivity.KEY_MODE,
                        menuItem.getItemId() == MENU_ID_INDOOR ? indoorMode : MainActivity.MODE_OUTDOOR);
                startActivity(myIntenAir);
            }
        }

        // To close the drawer after selecting menu item
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        return handled;
    }

    /**
     * Shows an OK/Cancel dialog. OK finishes the activity when exit is true and logs out
     * otherwise; Cancel only closes the dialog.
     */
    private void confirmDialog(String confirmMessage, final boolean exit) {

        String ok = getResources().getString(R.string.snackbar_ok);
        String cancel = getResources().getString(R.string.btn_cancel);

        AlertDialog alertDialog =
                new AlertDialog.Builder(CoreActivity.this)
                        .setMessage(confirmMessage)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (exit) {
                                    // exit from application
                                    finish();
                                } else {
                                    // logout from application
                                    doLogout();
                                }
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.ic_info)
                        .show();
    }

    /**
     * The result comes back to onActivityResult with REQUEST_WELCOME.
     */
    protected void showWelcomeScreen() {
        startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_WELCOME);
    }

    /**
     * Shows a blocking logout dialog and starts the logout on the io scheduler, limited to 60
     * units of the default timeout unit. The name is cleared at once, without waiting for the
     * result. The dialog is dismissed by the receiver when the DONE broadcast arrives.
     */
    protected void doLogout() {
        if (isBasicallyDestroyedCompat()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        final LogoutDialogFragment dlg = LogoutDialogFragment.newInstance();
        dlg.show(fm, LogoutDialogFragment.FRAGMENT_TAG);
        // This subscription is not added to coreSubs, so pausing the activity does not cancel a
        // logout that is in progress.
        authService.logoutActiveUserAsync().subscribeOn(Schedulers.io())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(new Action0() {
                               @Override
                               public void call() {
                                   Log.d(LOG_TAG, "logoutActiveUserAsync success");
                               }
                           },
                        new Action1() {
                            @Override
                            public void call(Object o) {
                                Log.e(LOG_TAG, "logoutActiveUserAsync failed", (Throwable) o);
                            }
                        }
                );
        // Clearing the name before the logout finishes hides the header label right away.
        activeUserName = null;
        updateDrawerUserName();
        Log.d(LOG_TAG, "doLogout, activeUserName = " + activeUserName);
    }

}
