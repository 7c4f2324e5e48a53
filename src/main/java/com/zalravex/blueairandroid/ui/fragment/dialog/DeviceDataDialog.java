/*
 * Shows one device's data as a full-screen dialog: a toolbar above a content area that holds a
 * child fragment, either the data fragment for a valid device or the unknown-device fragment.
 * While resumed, it listens for device info updates and loads notification thresholds on the
 * computation scheduler. Threshold results, learning-day values from the data fragment and saved
 * threshold edits all feed updateNotifMenuState, which decides whether the notifications menu item
 * is visible and which icon it shows. Edits returned by the notifications dialog are applied
 * locally first, then saved in the background, and restored on failure. A network receiver toggles
 * an offline snackbar, and cancelling the dialog emits on onCancelObservable.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.DeviceInfoUpdatedBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.DeviceNotifThresh;
import com.zalravex.blueairandroid.notifiers.NetworkStateReceiver;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.fragment.DeviceDataFragment;
import com.zalravex.blueairandroid.ui.fragment.device.DeviceInfoFragment;
import com.zalravex.blueairandroid.ui.fragment.device.UnknownDeviceFragment;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class DeviceDataDialog extends BaseDialogFragment {
    public static final String TAG = "DeviceDataDialog";
    /**
     * Argument key for the device parcelable; onCreate reads it, and the info-update subscriber
     * writes the renamed device back so a recreated dialog starts from the latest values.
     */
    static final String DEVICE_KEY = "device";
    static final String LOG_TAG = TAG;

    private BADevice device;
    private ViewGroup rootView;
    private ViewGroup contentLayout;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private CompositeSubscription asyncSubs = new CompositeSubscription();
    private CompositeSubscription saveSubs = new CompositeSubscription();
    /**
     * Stays null until the data fragment reports a non-null value; updateNotifMenuState shows the
     * notifications item only when this equals 0.
     */
    private Subscription learningDaysSub = null;
    private Integer learningDays = null;
    /**
     * The factory takes the demo flag as its argument, and the flag is read once, when the dialog
     * object is constructed.
     */
    private IndoorService indoorService = Zalravex.getKodein()
            .Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());
    NetworkBroadcastReceiver mNetworkStateReceiver = new NetworkBroadcastReceiver();
    /**
     * onCancel pushes null into this subject; outside code gets only the read-only observable, so
     * it can listen for cancels but cannot emit them.
     */
    private PublishSubject<Void> deviceDialogCloseSubmitBus = PublishSubject.create();
    public Observable<Void> onCancelObservable = deviceDialogCloseSubmitBus.asObservable();
    private boolean showNotifMenu = false, showNotifTooltip = false;
    List<DeviceNotifThresh> notifList = null;
    MenuItem notifItem = null, infoItem = null;
    ImageView notifIcon = null, infoIcon = null;
    Handler handler;

    /**
     * A null device leaves the key out, so onCreate keeps device null and onCreateView falls back
     * to UnknownDeviceFragment.
     */
    public static DeviceDataDialog newInstance(BADevice device) {
        DeviceDataDialog fragment = new DeviceDataDialog();
        Bundle args = new Bundle();
        if(device != null) {
            args.putParcelable(DEVICE_KEY, device);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // No title bar, and the app theme rather than a dialog theme, so the dialog fills the
        // screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);

        if (getArguments() != null) {
            if(getArguments().containsKey(DEVICE_KEY)) {
                device = getArguments().getParcelable(DEVICE_KEY);
            }
        }

        Log.d(LOG_TAG, "onCreate: device = " + device);
    }

    @Override
    protected int getScreenNameRes() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        NetworkBroadcastReceiver.registerReceiver(getContext(), mNetworkStateReceiver);

        // Only an event whose uuid matches this device is applied; the rebuilt device keeps the
        // local db id and uuid and takes the name, compatibility, filter, serial number and update
        // date from the event.
        asyncSubs.add(DeviceInfoUpdatedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dev -> {
                    Log.d(LOG_TAG,
                            "subscribe: device.deviceUuid = " + (device != null ? device.deviceUuid : null)
                                    + ", dev.uuid = " + dev.deviceUuid);

                    if (device != null && device.deviceUuid.equals(dev.deviceUuid)) {
                        Log.d(LOG_TAG, "DeviceInfoUpdatedBus success");

                        device = new BADevice(device.deviceDbId, device.deviceUuid, dev.deviceName,
                                dev.deviceCompatibility, dev.deviceFilter, dev.aimSerialNumber, dev.aimUpdateDate);
                        getArguments().putParcelable(DEVICE_KEY, device);
                        toolbarTitle.setText(device.deviceName);
                    }
                }, t -> Log.e(LOG_TAG, "DeviceInfoUpdatedBus failed", t)));

        // The blocking service call runs on the computation scheduler; with a null device the
        // callable throws, and only the error log runs.
        asyncSubs.add(Observable
                .fromCallable(() -> indoorService.getDeviceNotificationThresholds(device.deviceUuid))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(thresholds -> {
                    Log.d(LOG_TAG, "getDeviceNotificationThresholdsSync success, notifList = " + thresholds);

                    // updateNotifMenuState recomputes this flag at once; the lasting effect is
                    // storing notifList for the icon and the notifications dialog.
                    showNotifMenu = true;
                    notifList = thresholds;

                    updateNotifMenuState();
                }, t -> Log.e(LOG_TAG, "getDeviceNotificationThresholdsSync failed", t)));
    }

    @Override
    public void onPause() {
        // clear() unsubscribes everything but leaves the composite usable for the next onResume.
        // The threshold-save chains started from the notifications item are kept in saveSubs instead.
        asyncSubs.clear();
        try {
            NetworkBroadcastReceiver.unregisterReceiver(getContext(), mNetworkStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // With no container the layout is inflated without a parent, since a dialog's view may be
        // created without one.
        if (container == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_device, null);
        }
        else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_device, container, false);
        }

        // Needed for onCreateOptionsMenu to run; that is where notifItem and notifIcon get
        // assigned.
        setHasOptionsMenu(true);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        toolbar.setTitle("");
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarTitle.setGravity(Gravity.TOP);
        toolbarTitle.setText(device != null ? device.deviceName : "");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation does nothing unless the base class's stateGuaranteed is true. With
                // two entries, for example the info fragment over the data fragment, it pops back
                // to one entry; with one entry it cancels the dialog, which fires onCancel.
                if (stateGuaranteed) {
                    if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                        getChildFragmentManager().popBackStack();
                    }
                    else {
                        getDialog().cancel();
                    }
                }
            }
        });

        // The preference is set here, before the tooltip is actually shown, so later launches get
        // showNotifTooltip false.
        if (!PreferenceHelper.getNotifyToolTipShown()) {
            showNotifTooltip = true;
            PreferenceHelper.setNotifyToolTipShown(true);
        }
        else {
            showNotifTooltip = false;
        }

        contentLayout = rootView.findViewById(R.id.content_layout);

        Fragment fragment;
        String fragmentTag;
        // Only a non-null device whose isValid returns true gets the data fragment and the
        // learning-days subscription.
        if (device != null && device.isValid()) {
            fragment = DeviceDataFragment.newInstance(device);
            fragmentTag = DeviceDataFragment.TAG;

            // Only the first non-null value triggers updateNotifMenuState. For emissions null, 3,
            // 0: null is ignored, 3 is stored and refreshes the menu (hidden, since it is not 0),
            // and 0 is stored but takes effect only when updateNotifMenuState next runs for
            // another reason.
            learningDaysSub = ((DeviceDataFragment) fragment).learningDaysBus
                    .subscribe(newLearningDays -> {
                        Log.d(LOG_TAG, "learningDaysBus success: " + newLearningDays);
                        if (newLearningDays != null) {
                            boolean first = learningDays == null;

                            learningDays = newLearningDays;

                            if (first) {
                                updateNotifMenuState();
                            }
                        }
                    }, t -> Log.e(LOG_TAG, "learningDaysBus failed", t));
        }
        else {
            fragmentTag = UnknownDeviceFragment.TAG;
            fragment = UnknownDeviceFragment.newInstance(device);
        }

        FragmentManager manager = getChildFragmentManager();

        // A fragment already registered under this tag, such as one the child manager restored, is
        // removed before the new one is put in.
        Fragment tempFragment = manager.findFragmentByTag(fragmentTag);

        if (tempFragment != null)
            manager.beginTransaction().remove(tempFragment).commit();

        // Added to the back stack only when it is empty, so the base count is 1; updateNotifMenuState
        // and the back button rely on that.
        FragmentTransaction transaction = manager.beginTransaction()
                .replace(contentLayout.getId(), fragment, fragmentTag);
        if (manager.getBackStackEntryCount() == 0)
            transaction.addToBackStack(null);
        transaction.commit();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // This subscription and saveSubs follow the view lifecycle, while asyncSubs follows onResume/onPause.
        saveSubs.clear();
        // Nulling the field keeps a second onDestroyView from unsubscribing twice; onCreateView
        // assigns a fresh subscription only for a valid device.
        if (learningDaysSub != null) {
            learningDaysSub.unsubscribe();
            learningDaysSub = null;
        }
        super.onDestroyView();
    }

    /**
     * The notification item shows only for Aware or classic-with-sensor-board devices whose
     * learning period has ended (learningDays == 0). It also needs the first content fragment to
     * be alone on the child back stack. A null device hides the item.
     */
    private void updateNotifMenuState() {
        if (isAdded()) {
            showNotifMenu = device != null && (DeviceUtils.INSTANCE.isAware(device.getDeviceCompatibilityCode()) ||
                    DeviceUtils.INSTANCE.isClassicWithSensorBoard(device.getDeviceCompatibilityCode())) &&
                    learningDays != null && learningDays == 0;

            boolean showNotifMenuForFragment =
                    showNotifMenu &&
                            getChildFragmentManager().getBackStackEntryCount() == 1;

            // notifItem stays null until onCreateOptionsMenu runs, so earlier calls only recompute
            // showNotifMenu; onCreateOptionsMenu calls this method again once the item exists.
            if (notifItem != null) {
                if (showNotifMenuForFragment) {
                    // The item uses a custom action view, which does not route clicks to the
                    // options menu by itself, so the click is forwarded to onOptionsItemSelected.
                    notifItem.getActionView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onOptionsItemSelected(notifItem);
                        }
                    });

                    // The icon is "checked" when any non-null threshold has a value. For example,
                    // [null, unset, set] gives checked and [unset, unset] gives unchecked; while
                    // notifList is null the icon is left as it is.
                    if (notifList != null) {
                        boolean checked = false;
                        for (DeviceNotifThresh thresh : notifList) {
                            if (thresh != null && thresh.hasValue()) {
                                checked = true;
                                break;
                            }
                        }

                        if (notifIcon != null) {
                            int i = (checked ? R.drawable.ic_notifications_checked_24dp :
                                    R.drawable.ic_notifications_white_unchecked_24dp);
                            notifIcon.setImageResource(i);
                        }
                    }

                    if (showNotifTooltip) {
                        Context context = getContext();
                        if (context != null) {
                            View contentView =
                                    LayoutInflater.from(context).inflate(R.layout.notifications_tooltip, null);
                            if (contentView != null) {
                                // Posted with a 5 ms delay so the tooltip is built after the
                                // current pass, once the anchor icon is laid out; showNotifTooltip
                                // is cleared only when the runnable runs.
                                handler.postDelayed(() -> {
                                    SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                                            .anchorView(notifIcon)
                                            .text(getContext().getResources().getString(R.string.notify_tooltip_text))
                                            .contentView(contentView, R.id.tooltip_txt)
                                            .gravity(Gravity.BOTTOM)
                                            .animated(true)
                                            .dismissOnOutsideTouch(true)
                                            .dismissOnInsideTouch(true)
                                            .transparentOverlay(true)
                                            .build();

                                    tooltip.show();

                                    showNotifTooltip = false;
                                }, 5);
                            }
                            else {
                                Log.e(LOG_TAG, "Cannot show notification tooltip - content view is null.");
                            }
                        }
                        else {
                            Log.e(LOG_TAG, "Cannot show notification tooltip - context is null.");
                        }
                    }
                }

                // Visibility is set on every call, while a click listener attached by an earlier
                // call stays on the view after the item is hidden.
                notifItem.setVisible(showNotifMenuForFragment);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.

        inflater.inflate(R.menu.menu_device_settings, menu);

        // Update the menu item with the current device name.
        // The 1st item in the menu list needs to be the one containing the device name
        Menu naviMenu = menu;
        // Relies on the device-name item being first in menu_device_settings; getItem(0) takes it
        // by position, not by id.
        int positionOfMenuItem = 0;
        MenuItem item = naviMenu.getItem(positionOfMenuItem);
        // The name is wrapped in a normal-alignment span covering the whole string, and a missing
        // device or name gives an empty title.
        SpannableString s = new SpannableString(device != null && device.deviceName != null ? device.deviceName : "");
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, s.length(), 0);
        item.setTitle(s);

        notifItem = menu.findItem(R.id.device_notifications);
        notifIcon = notifItem.getActionView().findViewById(R.id.notifications_icon);

        // The info item's action view is wired only on custom tablets; elsewhere infoItem stays
        // null and only the menu's own selection reaches onOptionsItemSelected.
        if (ViewUtils.INSTANCE.isCustomTablet(rootView)) {
            infoItem = menu.findItem(R.id.device_info);
            infoIcon = infoItem.getActionView().findViewById(R.id.info_icon);
            infoIcon.setImageResource(R.drawable.ic_info_outline_white_24px);
            infoItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(infoItem);
                }
            });
        }

        updateNotifMenuState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FragmentManager manager = getChildFragmentManager();

        // Pushing the info fragment raises the back stack count to 2, which hides the
        // notifications item on the next updateNotifMenuState and makes the back arrow pop instead
        // of cancel.
        if (id == R.id.device_info && device != null) {
            DeviceInfoFragment newFragment = DeviceInfoFragment.newInstance(device.deviceUuid, device.deviceName);

            String fragmentTag = DeviceInfoFragment.TAG;

            Fragment tempFragment = manager.findFragmentByTag(fragmentTag);

            if (tempFragment != null)
                manager.beginTransaction().remove(tempFragment).commit();

            // commitAllowingStateLoss lets this run from the action-view click even after state
            // has been saved, unlike the plain commit used in onCreateView.
            manager.beginTransaction()
                    .replace(contentLayout.getId(), newFragment, fragmentTag)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            return true;
        }
        // Opens only after the thresholds have loaded in onResume; until then the selection is
        // logged and passed to super.
        if (id == R.id.device_notifications) {
            if (notifList != null) {
                IndoorNotificationsDialog
                        notificationsDialog = IndoorNotificationsDialog.newInstance(notifList, device);

                Fragment tempFragment = manager.findFragmentByTag(IndoorNotificationsDialog.TAG);

                if (tempFragment != null)
                    manager.beginTransaction().remove(tempFragment).commit();

                // Captured before any edit, so the error handler can restore the list as it was
                // when the dialog opened.
                List<DeviceNotifThresh> oldNotifList = notifList;

                saveSubs.add(
                        notificationsDialog.getNotifThreshSubmitBus().asObservable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(newNotifList -> {
                                    // Compared as sets, so order and duplicates do not count: [a,
                                    // b] against [b, a] is no change and forwards null, so nothing
                                    // is saved. A real change updates notifList on the main thread
                                    // at once and posts a menu refresh, before the save finishes.
                                    boolean change =
                                            !new HashSet<>(newNotifList).equals(new HashSet<>(notifList));

                                    if (change) {
                                        notifList = newNotifList;
                                        handler.postDelayed(() -> updateNotifMenuState(), 5);
                                    }
                                    else {
                                        newNotifList = null;
                                    }

                                    return newNotifList;
                                })
                                .observeOn(Schedulers.computation())
                                .flatMap(newNotifList ->
                                        Observable.fromCallable(() -> {
                                            boolean change = newNotifList != null;

                                            if (change) {
                                                Log.d(LOG_TAG, "setDeviceNotificationThresholdsSync "
                                                        + newNotifList);
                                                indoorService
                                                        .setDeviceNotificationThresholds(device.deviceUuid,
                                                                newNotifList);
                                            }
                                            return change;
                                        }))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(change -> {
                                    Log.d(LOG_TAG, "setDeviceNotificationThresholdsSync success, change = "
                                            + change);
                                }, t -> {
                                    Log.e(LOG_TAG,
                                            "getNotifThreshSubmitBus or setDeviceNotificationThresholdsSync "
                                                    + "failed",
                                            t);
                                    // Any failure in the submit stream or the save puts the
                                    // earlier list back and refreshes the icon; the error also
                                    // ends this subscription, so later submits from the same
                                    // dialog are not observed.
                                    notifList = oldNotifList;
                                    handler.postDelayed(() -> updateNotifMenuState(), 5);
                                })
                );

                // Shown through the child fragment manager under its tag, so the remove above
                // finds any earlier instance on the next open.
                notificationsDialog.show(manager, IndoorNotificationsDialog.TAG);

                return true;
            }
            else {
                Log.e(LOG_TAG, "onOptionsItemSelected, device_notifications. notifList is null.");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefers the root view for the snackbar, then the content layout, then the toolbar, whichever
     * is non-null first.
     */
    private View getMessagingContainer() {
        return rootView != null ? rootView
                : contentLayout != null ? contentLayout
                : toolbar;
    }

    /**
     * Show or hide the "No Network" status
     */
    private void adjustNetworkConnectedSnackbar(boolean isConnected) {
        // Reconnecting dismisses the error; losing the network shows an indefinite offline
        // snackbar, except in demo mode or before onCreateView has set the toolbar.
        if (isConnected) {
            SnackbarUtils.INSTANCE.dismissError();
        }
        else if (toolbar != null && !PreferenceHelper.isDemo()) {
            SnackbarUtils.INSTANCE.showError(getMessagingContainer(), getContext(), getResources()
                            .getString(R.string.offline_error),
                    SnackbarUtils.INSTANCE.getINDEFINITE());
        }

        Log.d(LOG_TAG, "show or hide the message that we don't have a connection");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Subscribers are told before the base class handles the cancel, whether the back arrow or
        // the system cancelled the dialog.
        deviceDialogCloseSubmitBus.onNext(null);
        super.onCancel(dialog);
    }

    /**
     * Listens to changes of the network connection
     */
    private class NetworkBroadcastReceiver extends NetworkStateReceiver {
        @Override
        protected void connected(Context context, Intent intent, boolean isConnected) {
            super.connected(context, intent, isConnected);
            adjustNetworkConnectedSnackbar(isConnected);
        }
    }
}
