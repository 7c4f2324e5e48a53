/*
 * Shows and edits the details of one air purifier, identified by the uuid argument, and sends the
 * user's changes back through IndoorService. Stored fields such as name, model, firmware and
 * filter type come from a CursorLoader on the device table in onLoadFinished. The editable
 * registration fields are filled from bundles that reach mDeviceInfoBroadcastReceiver while the
 * fragment is resumed. fetchDeviceInfo runs on each resume and again when DeviceInfoUpdatedBus
 * reports a different filter. Pressing the OK menu item sends the attribute map first and then a
 * full DeviceInfo, and bundle-less success broadcasts are counted to decide when to confirm the
 * update. The filter, trigger and country spinners each use a custom adapter whose row 0 is hidden
 * in the drop-down.
 */
package com.zalravex.blueairandroid.ui.fragment.device;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.DeviceInfoUpdatedBus;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.DeviceInfo;
import com.zalravex.blueairandroid.models.ExtWarrantyConfig;
import com.zalravex.blueairandroid.notifiers.DeviceInfoBroadcastReceiver;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.fragment.BaseServiceFragment;
import com.zalravex.blueairandroid.ui.fragment.DatePickerFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.FilterTriggerInfoDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.FilterUsageInfoDialog;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.satsuware.usefulviews.LabelledSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The fragment is its own loader callback, so initLoader passes this for loader id 2 and
 * onLoadFinished receives the device row.
 */
public class DeviceInfoFragment extends BaseServiceFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static String TAG = DeviceInfoFragment.class.getSimpleName();

    private static final String LOG_TAG = DeviceInfoFragment.class.getSimpleName();

    /**
     * These values sit in filterAttributeList next to their labels. FILTER_PARTICLE_ATTR is also
     * the value getFilter returns for devices that are neither classic nor joy.
     */
    private static final String FILTER_PARTICLE_ATTR = "row";
    private static final String FILTER_SMOKESTOP_ATTR = "cn";

    /**
     * These values sit in filterTriggerAttributeList. FILTER_PM_TRIGGER_ATTR is what filterTrigger
     * is reset to whenever a filter other than FILTER_SMOKESTOP_ATTR is picked.
     */
    private static final String FILTER_PM_TRIGGER_ATTR = "pm";
    private static final String FILTER_PM_VOC_TRIGGER_ATTR = "pm_voc";

    /**
     * Request code passed to the date picker through setTargetFragment; the chosen date comes back
     * in onActivityResult.
     */
    private static final int DATE_REQUEST = 0;

    private static final String ARG_UUID = "uuid";
    private static final String ARG_CUSTOM_NAME = "custom_name";

    private EditText senseFilter;
    private EditText editName;
    private EditText editFirmware;
    private EditText editSerial;
    private EditText editDate;
    private EditText editDealerName;
    private EditText editFilterUsage;
    private EditText editZone;
    private EditText editMac;
    private EditText editModel;
    private EditText editMcuFirmware;
    private LabelledSpinner mCountry;
    private LinearLayout airPurificationContainer;
    private RelativeLayout autoTriggerContainer;
    private LabelledSpinner mFilters;
    private LabelledSpinner mFilterTriggers;

    private ImageButton btnFilterTrigger;
    private ImageButton btnFilterUsage;

    /**
     * Set to this in onCreate and used as the date picker's target fragment.
     */
    private Fragment deviceFragment;
    private String uuid;
    private String customName;
    private String firmware;
    private String mcuFirmware;
    private String mDate;
    private String country = "";
    private String filterType;
    private String compatibility;
    private long initUsagePeriod;
    private String aimSerialNumber;
    private long aimUpdateDate;
    private String filterTrigger;
    private String name;
    private String location;
    private String zone;
    private String mac;
    private String model;

    /**
     * Counts success broadcasts that arrive without a bundle; deviceInfoSuccess resets it to 0
     * once it confirms an update.
     */
    private int successNotifications = 0;

    private ScrollView deviceInfoContainer;
    private ViewGroup deviceInfoLayout;

    private List<String> countries;
    /**
     * The attribute and string lists are parallel: index i holds the value sent to the service and
     * the label shown for it. Index 0 holds the "..." placeholder, which the adapters hide in the
     * drop-down.
     */
    private List<String> filterAttributeList = new ArrayList<String>();
    private List<String> filterStringList = new ArrayList<String>();

    private List<String> filterTriggerAttributeList = new ArrayList<String>();
    private List<String> filterTriggerStringList = new ArrayList<String>();
    LayoutInflater mInflater;

	/**
	 * Read by onCreateOptionsMenu to decide whether action_ok is visible, so it takes effect only
	 * after invalidateOptionsMenu rebuilds the menu.
	 */
	private boolean showSubmitIcon = false;

	private DeviceInfo deviceInfo;

    /**
     * Holds the bus and fetch subscriptions made in onResume; onPause clears them.
     */
    private CompositeSubscription asyncSubs = new CompositeSubscription();

    /**
     * Built by the factory with the demo flag as it stands when this fragment object is
     * constructed, so a later change of demo mode does not reach an existing instance.
     */
    private IndoorService indoorService = Zalravex.getKodein()
            .Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());

    private AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    ExtWarrantyConfig extWarrantyConfig;

    /**
     * The uuid is always stored, while the display name is stored only in demo mode;
     * onLoadFinished then prefers that name over the one in the database row.
     */
    public static DeviceInfoFragment newInstance(String uuid, String deviceName) {
        DeviceInfoFragment f = new DeviceInfoFragment();

        // Supply the uuid (and the demo device name) as arguments.
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        if (PreferenceHelper.isDemo()) {
            args.putSerializable(ARG_CUSTOM_NAME, deviceName);
        }
        f.setArguments(args);
        return f;
    }


	/**
	 * The callbacks run on broadcasts registered in onResume. A non-null bundle carries fetched
	 * device data, and a null bundle counts as one step of a successful update.
	 */
	private DeviceInfoBroadcastReceiver mDeviceInfoBroadcastReceiver = new DeviceInfoBroadcastReceiver() {

		@Override
		protected void deviceInfoFinally() {
		}

		@Override
		protected void deviceInfoFail() {
			// The failure text is read from the broadcast result data and is only logged; the user
			// is shown nothing.
			String error = mDeviceInfoBroadcastReceiver.getResultData();
			Log.e(LOG_TAG, "" + error);
		}

		@Override
		protected void deviceInfoSuccess(Bundle bundle) {

			// Guards the getResources and view calls below, which need the fragment to be
			// attached.
			if (confirmAttached()) {
				   if(bundle!=null) {

                          editName.setText(bundle.getString("name"));
                          editSerial.setText(bundle.getString("serial"));
                          editDate.setText(bundle.getString("purchaseDate"));
                          editDealerName.setText(bundle.getString("dealerName"));

                          String filterUsage = bundle.getString("fan_usage");
                          // A missing, empty or "-1" usage shows the "not available" text. Any
                          // other value gets a space and the unit text appended, so "120" becomes
                          // "120 " followed by the device_filter_text string.
                          if (filterUsage == null || filterUsage.equals("-1") || filterUsage.isEmpty() || filterUsage.equals("")) {
                              filterUsage = getResources().getString(R.string.filter_na);
                          } else {
                              filterUsage += ' ' + getResources().getString(R.string.device_filter_text);
                          }
                          editFilterUsage.setText(filterUsage);

                          // Relies on setCountrySpinner having already filled countries in
                          // onCreateView.
                          updateCountrySpinner(bundle);

                          filterType = bundle.getString("filterType");
                          filterTrigger = bundle.getString("auto_mode_dependency");
                          Log.d(LOG_TAG, "deviceInfoSuccess: filterType = " + filterType + ", filterTrigger = " + filterTrigger);

                          // filterTrigger is read from the bundle first, so setFilterType can also
                          // select the matching trigger when the filter is FILTER_SMOKESTOP_ATTR.
                          setFilterType(filterType);

                          // The first data bundle hides the loading indicator and makes the OK
                          // item visible. The next call re-enables the fields that onCreateView
                          // disabled outside demo mode.
                          hideProgress();

						// enable views.
						updateViewsEnabled(true);
					   }
				     // notifications without a bundle are counted; the sixth one confirms the update
				     else if(successNotifications==5){
				    	 // With the counter starting at 0, the first five bundle-less broadcasts
				    	 // raise it to 5 and the sixth one lands here. Invalidating the menu
				    	 // rebuilds it through onCreateOptionsMenu, which shows action_ok again in
				    	 // place of the progress bar set in onOptionsItemSelected.
				    	 showSubmitIcon = true;
				    	 getActivity().invalidateOptionsMenu();
				    	 showMessageSnackbar(getResources().getString(R.string.update_device_information_success));
				    	 successNotifications = 0;
				     }
				     else
				     successNotifications++;
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get arguments
        Bundle args = getArguments();
        // Without arguments, uuid stays null and the loader's selection matches no row.
        if (null != args) {
            uuid = args.getString(ARG_UUID);
            if (args.containsKey(ARG_CUSTOM_NAME)) {
                customName = args.getString(ARG_CUSTOM_NAME);
            }
        }
		// Stored so the date field's focus listener can make this fragment the picker's target.
		deviceFragment = this;
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
	public void onDestroy()
	{
        // Hides the loading indicator that onCreateView showed, in case no bundle arrived to hide
        // it before the fragment is destroyed.
        LoadingIndicatorBus.getInstance().hide(false);
		super.onDestroy();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // With a container, the layout is inflated with attachToRoot false so the fragment manager
        // can attach it. Without one, it is inflated with no parent.
        if (container != null) {
            view = inflater.inflate(R.layout.fragment_device_info, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_device_info, null);
        }

        // Kept for the spinner adapters, which inflate their rows with it.
        mInflater = inflater;


        deviceInfoContainer = (ScrollView) view.findViewById(R.id.deviceInfoContainer);
        deviceInfoLayout = (ViewGroup) view.findViewById(R.id.deviceInfoLayout);

        editName = (EditText) view.findViewById(R.id.deviceNameView);

        editFilterUsage = (EditText) view.findViewById(R.id.deviceUsageView);

        btnFilterUsage = (ImageButton) view.findViewById(R.id.btnFilterUsage);
        btnFilterTrigger = (ImageButton) view.findViewById(R.id.btnFilterTrigger);

        editZone = (EditText) view.findViewById(R.id.deviceZoneView);
        editMac = (EditText) view.findViewById(R.id.deviceMacView);
        editModel = (EditText) view.findViewById(R.id.deviceModelView);
        editFirmware = (EditText) view.findViewById(R.id.deviceFirmwareView);
        editMcuFirmware = (EditText) view.findViewById(R.id.deviceMcuFirmwareView);
        editSerial = (EditText) view.findViewById(R.id.deviceSerialView);
        editDate = (EditText) view.findViewById(R.id.deviceDateView);
        editDealerName = (EditText) view.findViewById(R.id.deviceDealerView);

        airPurificationContainer = (LinearLayout) view.findViewById(R.id.deviceAirPurificationContainer);
        autoTriggerContainer = (RelativeLayout) view.findViewById(R.id.deviceFilterAutoTriggerContainer);

        mCountry = (LabelledSpinner) view.findViewById(R.id.deviceCountryView);
        mFilters = (LabelledSpinner) view.findViewById(R.id.deviceFilterView);
        mFilterTriggers = (LabelledSpinner) view.findViewById(R.id.deviceFilterAutoTrigger);
        senseFilter = (EditText) view.findViewById(R.id.deviceSenseFilter);

        // When extended warranty is not allowed, the registration section title, its text and its
        // layout are hidden.
        extWarrantyConfig = appConfigService.getExtWarrentyConfig();
        if (!appConfigService.isExtWarrantyAllowed()) {
            TextView sectionTitle = (TextView) view.findViewById(R.id.device_info_header_registration_details);
            AutofitTextView extendedWarrantyText = (AutofitTextView) view.findViewById(R.id.extended_warranty_text);
            RelativeLayout extendedWarrantyLinearLayout = (RelativeLayout) view.findViewById(R.id.registration_details_relative_layout);
            sectionTitle.setVisibility(View.GONE);
            extendedWarrantyText.setVisibility(View.GONE);
            extendedWarrantyLinearLayout.setVisibility(View.GONE);
        }


        // Gaining focus opens the picker. Because the picker's target is this fragment, the result
        // comes back through onActivityResult, which writes the date into this same field.
        editDate.setOnFocusChangeListener((v, hasFocus) -> {

            // Show the date picker when the field gets the focus
            if (hasFocus) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.setTargetFragment(deviceFragment, DATE_REQUEST);
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        btnFilterUsage.setOnClickListener(v -> showFilterDialog());

        // Shows the dialog only while attached and while the activity is not finishing, since show
        // needs a live fragment manager.
        btnFilterTrigger.setOnClickListener(v -> {
            if (confirmAttached()) {
                if (!getActivity().isFinishing()) {
                    showFilterTriggerDialog();
                }
            }
        });

		// The country and trigger lists are built once per view, before any broadcast can call
		// updateCountrySpinner or setFilterType. The filter list is rebuilt in onLoadFinished,
		// once compatibility is known.
		setCountrySpinner();
		setFilterTriggerSpinner();


		LoadingIndicatorBus.getInstance().show(view, true);

		// Demo mode shows the content at once with the fields enabled. Otherwise the fields stay
		// disabled until deviceInfoSuccess receives a bundle.
		if (PreferenceHelper.isDemo()) {
		    hideProgress();
        }
		else {
		    updateViewsEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // force is true, so an existing loader 2 is restarted and the cursor is queried again on
        // every resume.
        initLoader(true);
        // Registered here and unregistered in onPause, so bundles are handled only while the
        // fragment is resumed.
        DeviceInfoBroadcastReceiver.registerReceiver(getContext(), mDeviceInfoBroadcastReceiver);

        asyncSubs.add(
            DeviceInfoUpdatedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    device -> {
                        Log.d(LOG_TAG, "DeviceInfoUpdatedBus: oldDeviceFilter = " + filterType + ", device = " + device);
                        // Refetches only when the bus reports a non-empty filter that differs from
                        // the one shown, so unrelated device updates cause no extra fetch.
                        if (device != null && device.deviceFilter != null && !device.deviceFilter.isEmpty() && !device.deviceFilter.equals(filterType)) {
                            // device filter changed. fetch again
                            fetchDeviceInfo();
                        }
                    },
                    t -> Log.e(LOG_TAG, "DeviceInfoUpdatedBus failed", t))
        );

        // Only the completion of this call is logged; the fields are filled by
        // mDeviceInfoBroadcastReceiver, not by this subscription.
        fetchDeviceInfo();


        View v = getView();
        if (v != null) {
            // The root view must be focusable and focused, or it receives no key events and the
            // back handler below never runs.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener((view, keyCode, event) -> {

                boolean handled = true;
                // Only the release of the back key is consumed and routed to handleBackPressed.
                // Every other key event, including the back key going down, returns false and
                // passes on.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // handle back button
                    handleBackPressed(getFragmentManager());

                } else {
                    handled = false;
                }
                return handled;
            });
        }

    }

    @Override
    public void onPause() {
        hideKeyboard();
        // clear unsubscribes everything but leaves the CompositeSubscription usable, so onResume
        // can add to it again; unsubscribe would reject later additions.
        asyncSubs.clear();
        DeviceInfoBroadcastReceiver.unregisterReceiver(getContext(),mDeviceInfoBroadcastReceiver);

        super.onPause();
    }

    /**
     * Runs on the computation scheduler; the data path back to the screen is the broadcast
     * receiver.
     */
    private void fetchDeviceInfo() {
        asyncSubs.add(
            indoorService.fetchDeviceInfoAsync(uuid)
                .subscribeOn(Schedulers.computation())
                .subscribe(
                    bundle -> {
                        Log.d(LOG_TAG, "fetchDeviceInfoAsync success, bundle = " + bundle);
                    },
                    throwable -> {
                        Log.e(LOG_TAG, "fetchDeviceInfoAsync fail", throwable);
                    }
                )
        );
    }

    /**
     * Disabling deviceInfoLayout blocks edits to every field before data has arrived.
     */
    private void updateViewsEnabled(boolean enable) {
        ViewUtils.INSTANCE.enableDisableView(deviceInfoLayout, enable);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the row whose uuid column equals this fragment's uuid. The sort order matters
        // only if several rows match, since onLoadFinished reads just the first.
        String selection = "uuid =? ";
        String[] selectionArgs = new String[]{uuid};

        return new CursorLoader(
                getContext(),
                ZalravexContract.DeviceEntry.getContentUri(),
                DeviceInfo.PROJECTION,
                selection,
                selectionArgs,
                "display_order ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Also guards against a cursor already closed by an earlier delivery, since this method
        // closes it at the end.
        if (data != null && !data.isClosed()) {

            if (confirmAttached()) {
                // With no row, the fields keep their previous values and the views below are set
                // from them.
                if (data.moveToFirst()) {

                    // populate device info
                    deviceInfo = DeviceInfo.populateFromCursor(data);
                    Log.d(LOG_TAG, "onLoadFinished: deviceInfo = " + deviceInfo.toString());

                    // In demo mode the name from newInstance replaces the stored name.
                    name = customName != null ? customName : deviceInfo.name;
                    location = deviceInfo.location;
                    zone = deviceInfo.timezone;
                    mac = deviceInfo.mac;
                    model = deviceInfo.model;
                    firmware = deviceInfo.firmware;
                    mcuFirmware = deviceInfo.mcuFirmware;
                    compatibility = deviceInfo.compatibility;
                    uuid = deviceInfo.uuid;

                    filterType = deviceInfo.filterType;
                    initUsagePeriod = deviceInfo.initUsagePeriod;
                    aimSerialNumber = deviceInfo.aimSerialNumber;
                    aimUpdateDate = deviceInfo.aimUpdateDate;
                }

                // Defaulting to an empty string keeps later compatibility checks from working on
                // null.
                if (compatibility == null) {
                    compatibility = "";
                }

                // A device whose compatibility maps to type 1 has its air purification section
                // hidden; setDeviceAttributes sends no filter fields for this type.
                if (DeviceUtils.getDeviceCompatibilityFromModel(compatibility) == 1) {
                    airPurificationContainer.setVisibility(View.GONE);
                }

                editName.setText(name);
                editZone.setText(zone);
                editMac.setText(mac);
                editModel.setText(model);
                editFirmware.setText(firmware);
                editMcuFirmware.setText(mcuFirmware);

                // The filter lists must be rebuilt before setFilterType looks up the position of
                // filterType in them.
                setFilterSpinner();
                setFilterType(filterType);
            }

            // The cursor is closed here once its values have been copied into the fields.
            data.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Selects the spinner row whose attribute equals filter. The trigger section is shown only for
     * FILTER_SMOKESTOP_ATTR, and a known filterTrigger is selected there as well. A null filter
     * leaves everything as it is.
     */
    private void setFilterType(String filter) {
        if (filter != null) {
            mFilters.setSelection(filterAttributeList.indexOf(filter));

            if (FILTER_SMOKESTOP_ATTR.equals(filter)) {
                autoTriggerContainer.setVisibility(View.VISIBLE);
                if (filterTrigger != null) {
                    mFilterTriggers.setSelection(filterTriggerAttributeList.indexOf(filterTrigger));
                }
            }
            else {
                autoTriggerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until a user database key is stored. With force and an existing loader, the
     * loader restarts to run a new query; otherwise initLoader creates it or reuses its last
     * result.
     */
    private void initLoader(boolean force) {
        Log.d(LOG_TAG, "initLoader, force = " + force + ", userDbKey = " + PreferenceHelper.getUserDbKey());
        if (PreferenceHelper.getUserDbKey() != 0) {
            LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
            Loader existingLoader = loaderMgr.getLoader(2);
            if (force && existingLoader != null) {
                loaderMgr.restartLoader(2, null, this);
            } else {
                loaderMgr.initLoader(2, null, this);
            }
        }
    }

    /**
     * Besides hiding the indicator, this sets showSubmitIcon and rebuilds the menu so the OK item
     * appears.
     */
    void hideProgress() {

    	 LoadingIndicatorBus.getInstance().hide(true);
		 deviceInfoContainer.setVisibility( View.VISIBLE);

		 showSubmitIcon = true;
    	 getActivity().invalidateOptionsMenu();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Removes the device_info item, which is not shown on this screen.
        menu.removeItem(R.id.device_info);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_profile, menu);

        if(menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_ok);
            // showSubmitIcon is false until data is shown, so the OK item stays hidden while
            // loading.
            menuItem.setVisible(showSubmitIcon);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_ok:
            {
            	Log.d(LOG_TAG, "update device info");
				 // Demo devices cannot be updated; the user gets a warning and nothing is sent.
				 if(PreferenceHelper.isDemo()){
					 SnackbarUtils.INSTANCE.showMessage(deviceInfoContainer, getContext(), getResources().getString(R.string.warn_demo_unsupported), SnackbarUtils.INSTANCE.getINDOOR());
				 }
				 else {
                String aName = editName.getText().toString();
                if (!TextUtils.isEmpty(aName)) {
					// update action bar with the progress
	        		//1st, show the spinner in menu item field
	            	ProgressBar progbar;
	            	// The progress bar takes the place of the OK icon until deviceInfoSuccess
	            	// rebuilds the menu after the sixth bundle-less success.
	            	progbar = new ProgressBar(getContext());
	            	progbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
	            	progbar.setPadding(30, 30, 10, 30);
	            	item.setActionView(progbar);
	            	//then update atributes
	            	setDeviceAttributes();
                    updateDeviceInfo(aName);
                } else {
                    // An empty name sends nothing and marks the field with an error.
                    editName.setError(getResources().getString(R.string.device_name_error));
                }
				 }

                hideKeyboard();
                result = true;
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Receive the result from a previous call to
     * {@link#startActivityForResult(Intent, int)}.  This follows the
     * related Activity API as described there in
     * {@link Activity#onActivityResult(int, int, Intent)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Builds "day/month/year" without zero padding. For example, extras day 5 and month 3 give
        // "5/3/" followed by the year, and a missing extra gives 0.
        this.mDate =
                data.getIntExtra("day",0)+"/"+
                        data.getIntExtra("month",0)+"/"+
                        data.getIntExtra("year",0);
        editDate.setText(mDate);

    }

    private void showMessageSnackbar(String msg) {
        Snackbar snack = Snackbar.make(deviceInfoContainer, msg,
                Snackbar.LENGTH_LONG);

        // An OK action with no listener lets the user dismiss the snackbar.
        snack.setAction(R.string.snackbar_ok, null);
        snack.setActionTextColor(Color.WHITE);

        TextView tv = (TextView) snack.getView().findViewById(
                R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        View v = snack.getView();

        v.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.primary));
        snack.show();
    }

    /**
     * filterType is recomputed from the spinner first. The rest of the DeviceInfo reuses the
     * fields copied in onLoadFinished, with only the name coming from the edit field.
     */
    private void updateDeviceInfo(String aName) {
        // Save it to the device
        filterType = getFilter();
        DeviceInfo deviceInfo = new DeviceInfo(model, location, null, uuid, aName, zone, mac, firmware, mcuFirmware, compatibility, filterType, initUsagePeriod, aimSerialNumber, aimUpdateDate);

        // The call fails with a timeout if it has not completed within 60 units of
        // AsyncUtils.DEFAULT_TIMEOUT_UNIT; either outcome is only logged.
        indoorService.setDeviceInfoAsync(deviceInfo)
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        () -> {
                            Log.d(LOG_TAG, "setDeviceInfoAsync success");
                        }
                        ,
                        throwable -> {
                            Log.e(LOG_TAG, "setDeviceInfoAsync failed", throwable);
                        }
                );
    }

    private void showFilterDialog() {
        FragmentManager fm = getFragmentManager();
        FilterUsageInfoDialog dialog = new FilterUsageInfoDialog();

        dialog.show(fm, "filter_usage_dialog");
    }

    private void showFilterTriggerDialog() {
        FragmentManager fm = getFragmentManager();
        FilterTriggerInfoDialog dialog = FilterTriggerInfoDialog.newInstance();
        dialog.show(fm, "filter_trigger_dialog");
    }

    /**
     * Collects the registration fields into a map. Null texts and an unselected country become
     * empty strings, so all four registration keys are always present.
     */
    private void setDeviceAttributes() {

        mDate = editDate.getText().toString();

        String serial = "";
        String dealerName = "";
        String dealerCountry = "";
        String filter = "";

        if (editSerial.getText() != null) {
            serial = editSerial.getText().toString();
        }

        if (editDealerName.getText() != null) {
            dealerName = editDealerName.getText().toString();
        }

        if (mCountry.getSpinner().getSelectedItem() != null) {
            dealerCountry = mCountry.getSpinner().getSelectedItem().toString();
        }

        Map<String, String> attrs = new HashMap<>();
        int dtype = DeviceUtils.getDeviceCompatibilityFromModel(compatibility);

        // Type 1 devices send no filter keys, and filter then stays empty for setFilterTypeAsync
        // below.
        if (dtype != 1) {

            if (mFilters.getSpinner().getSelectedItem() != null) {
                filter = getFilter();
                attrs.put("filterType", filter);
            }

            // The trigger is sent only for classic and joy devices, taken from the attribute list
            // at the spinner's selected position.
            if (DeviceUtils.INSTANCE.isClassic(dtype) || DeviceUtils.INSTANCE.isJoy(dtype)) {
                if (mFilterTriggers.getSpinner().getSelectedItem() != null) {
                    String filterTrigger = filterTriggerAttributeList.get(mFilterTriggers.getSpinner().getSelectedItemPosition());
                    attrs.put("auto_mode_dependency", filterTrigger);
                }
            }
        }

        attrs.put("serial", serial);
        attrs.put("purchaseDate", mDate);
        attrs.put("dealerName", dealerName);
        attrs.put("dealerCountry", dealerCountry);


        // andThen makes setFilterTypeAsync run only after the attribute update completes; if the
        // first call fails, the filter type is not sent. The 60-unit timeout covers both calls
        // together.
        indoorService.setDeviceInfoAttributesAsync(uuid, attrs)
                .subscribeOn(Schedulers.computation())
                .andThen(indoorService.setFilterTypeAsync(uuid, filter))
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        () -> {
                            Log.d(LOG_TAG, "setDeviceAttributes success");
                        }
                        ,
                        throwable -> {
                            Log.e(LOG_TAG, "setDeviceAttributes failed", throwable);
                        }
                );
    }

    /**
     * Serves the countries list that setCountrySpinner loads. Row 0 is hidden in the drop-down,
     * and the selected row is drawn in blue.
     */
    private SpinnerAdapter countrySpinnerAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getBasicView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                // The row's TextView is stored as the tag, so recycled rows skip findViewById.
                convertView = mInflater.inflate(R.layout.spinner_row_item, null);
                TextView countryName = (TextView) convertView.findViewById(R.id.row);
                convertView.setTag(countryName);
            }

            TextView countryName = (TextView) convertView.getTag();
            // If countries is empty, the row keeps whatever text it had before.
            if (countries != null && countries.size() > 0) {
                countryName.setText(countries.get(position));
            }

            return convertView;
        }

        // The drop-down row at this index is set to GONE so it cannot be picked from the list.
        private int hidingItemIndex = 0;

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = getBasicView(position, convertView, parent);

            v.setVisibility(position == hidingItemIndex ? View.GONE : View.VISIBLE);

            return v;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getBasicView(position, convertView, parent);
            TextView countryName = (TextView) v.getTag();
            countryName.setTextColor(countryName.getResources().getColor(R.color.blue));
            return v;
        }

    };

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stores the label of the chosen row. setDeviceAttributes reads the spinner's selected
            // item directly, not this field.
            DeviceInfoFragment.this.country = parent.getItemAtPosition(pos).toString();

            Log.d(LOG_TAG, "user selected : " + mCountry.getSpinner().getSelectedItem().toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    private void setCountrySpinner() {

        // Loaded from the string array resource; updateCountrySpinner matches incoming names
        // against these exact strings.
        countries = Arrays.asList(getResources().getStringArray(R.array.countries_array));

        mCountry.getSpinner().setOnItemSelectedListener(countrySelectedListener);
        mCountry.getSpinner().setAdapter(countrySpinnerAdapter);
    }

    private void updateCountrySpinner(Bundle bundle) {
        country = bundle.getString("dealerCountry");
        if (country != null) {
            // Selects the incoming country without animation; a null dealerCountry leaves the
            // current selection in place.
            mCountry.setSelection(countries.indexOf(country), false);
        }
    }


    /**
     * Shows filterStringList; filterSelectedListener maps the selected position back through
     * filterAttributeList.
     */
    private SpinnerAdapter filterSpinnerAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return filterStringList.size();
        }

        @Override
        public Object getItem(int position) {
            return filterStringList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getBasicView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_row_item, null);
                TextView filterName = (TextView) convertView.findViewById(R.id.row);
                convertView.setTag(filterName);
            }

            TextView filterName = (TextView) convertView.getTag();
            filterName.setText(filterStringList.get(position));
            return convertView;
        }

        // Position 0 is the "..." placeholder added by setFilterSpinner.
        final int hidePos = 0;
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = getBasicView(position, convertView, parent);
            v.setVisibility(position == hidePos ? View.GONE : View.VISIBLE);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getBasicView(position, convertView, parent);
            TextView filterName = (TextView) v.getTag();
            filterName.setTextColor(v.getResources().getColor(R.color.blue));
            return v;
        }

    };


    /**
     * Same layout and placeholder hiding as the filter adapter, applied to the trigger labels.
     */
    private SpinnerAdapter filterTriggerSpinnerAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return filterTriggerStringList.size();
        }

        @Override
        public Object getItem(int position) {
            return filterTriggerStringList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getBasicView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_row_item, null);
                TextView filterTriggerName = (TextView) convertView.findViewById(R.id.row);
                convertView.setTag(filterTriggerName);
            }

            TextView filterTriggerName = (TextView) convertView.getTag();
            filterTriggerName.setText(filterTriggerStringList.get(position));
            return convertView;
        }

        final int hidePos = 0;
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = getBasicView(position, convertView, parent);
            v.setVisibility(position == hidePos ? View.GONE : View.VISIBLE);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getBasicView(position, convertView, parent);
            TextView filterTriggerName = (TextView) v.getTag();
            filterTriggerName.setTextColor(v.getResources().getColor(R.color.blue));
            return v;
        }
    };

    /**
     * For classic and joy devices with a non-empty compatibility, the value is the attribute at
     * the spinner position, which is "..." if nothing past row 0 is chosen. Every other device
     * gets FILTER_PARTICLE_ATTR.
     */
    private String getFilter() {
        String filter;
        int dtype = DeviceUtils.getDeviceCompatibilityFromModel(compatibility);
        if (compatibility != null && !compatibility.isEmpty() && (DeviceUtils.INSTANCE.isClassic(dtype) || DeviceUtils.INSTANCE.isJoy(dtype))) {
            filter = filterAttributeList.get(mFilters.getSpinner().getSelectedItemPosition());
        }
        else {
            filter = FILTER_PARTICLE_ATTR;
        }
        return filter;
    }

    /**
     * Keeps filterType in step with the spinner and shows the trigger section only when
     * FILTER_SMOKESTOP_ATTR is chosen on a classic or joy device.
     */
    private AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            filterType = filterAttributeList.get(pos);

            int dtype = DeviceUtils.getDeviceCompatibilityFromModel(compatibility);
            if (filterType.equals(FILTER_SMOKESTOP_ATTR) && (DeviceUtils.INSTANCE.isClassic(dtype) || DeviceUtils.INSTANCE.isJoy(dtype))) {
                autoTriggerContainer.setVisibility(View.VISIBLE);
            } else {
                // Any other choice resets the trigger to FILTER_PM_TRIGGER_ATTR while hiding its
                // section.
                filterTrigger = FILTER_PM_TRIGGER_ATTR;
                autoTriggerContainer.setVisibility(View.GONE);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener filterTriggerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            filterTrigger = filterTriggerAttributeList.get(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Rebuilds both filter lists in the same order, so index i in one matches index i in the
     * other. The adapter is set again so the spinner redraws from the new lists.
     */
    public void setFilterSpinner() {
        filterAttributeList.clear();
        filterStringList.clear();

        filterAttributeList.add("...");
        filterStringList.add("...");

        filterAttributeList.add(FILTER_PARTICLE_ATTR);
        filterStringList.add(getResources().getString(R.string.filter_particle));

        filterAttributeList.add(FILTER_SMOKESTOP_ATTR);
        filterStringList.add(getResources().getString(R.string.filter_smokestop));


        int dtype = DeviceUtils.getDeviceCompatibilityFromModel(compatibility);
        // Classic and joy devices get the selectable spinner. All other devices see a fixed text
        // field showing the particle filter, which matches the value getFilter returns for them.
        if (compatibility != null && !compatibility.isEmpty() && (DeviceUtils.INSTANCE.isClassic(dtype) || DeviceUtils.INSTANCE.isJoy(dtype))) {
            mFilters.setVisibility(View.VISIBLE);
            senseFilter.setVisibility(View.GONE);
        }
        else {
            mFilters.setVisibility(View.GONE);
            senseFilter.setVisibility(View.VISIBLE);
            senseFilter.setText(getResources().getString(R.string.filter_particle));
        }

        mFilters.getSpinner().setOnItemSelectedListener(filterSelectedListener);
        mFilters.getSpinner().setAdapter(filterSpinnerAdapter);
    }

    /**
     * Builds the trigger lists with the same placeholder-first layout as the filter lists, so the
     * two drop-downs line up the same way.
     */
    public void setFilterTriggerSpinner() {
        filterTriggerAttributeList.clear();
        filterTriggerStringList.clear();

        filterTriggerAttributeList.add("...");
        filterTriggerStringList.add("...");

        filterTriggerAttributeList.add(FILTER_PM_TRIGGER_ATTR);
        filterTriggerStringList.add(getResources().getString(R.string.filter_trigger_particles));

        filterTriggerAttributeList.add(FILTER_PM_VOC_TRIGGER_ATTR);
        filterTriggerStringList.add(getResources().getString(R.string.filter_trigger_particles_gases));

        mFilterTriggers.getSpinner().setOnItemSelectedListener(filterTriggerSelectedListener);
        mFilterTriggers.getSpinner().setAdapter(filterTriggerSpinnerAdapter);
    }

    private void hideKeyboard() {
        // Hide the keyboard.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        // The keyboard is hidden only when a view has focus and the input method is accepting
        // text; the token comes from the fragment's root view.
        if (focusedView != null && inputManager.isAcceptingText()) {
            inputManager.hideSoftInputFromWindow(
                    focusedView == null ? null : getView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
