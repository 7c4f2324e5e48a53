/*
 * Shows the signed-in user's profile (name, phone, login email, address and country) and saves the
 * user's edits. A CursorLoader reads the user row, and onLoadFinished fills the fields and
 * snapshots the current values. The save menu item starts at most one update: address first, else
 * user info, else email. ProfileProgressBroadcastReceiver then chains the next update on each
 * success broadcast, going from address to user info or email, and from user info to email. The
 * snapshots, the country chosen in the spinner, the selected prompt flag and the success flag are
 * shared between the loader, the menu handler and the receivers.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.notifiers.ProfileDataBroadcastReceiver;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.ui.fragment.NewPasswordFragment;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.validation.PhoneRule;
import com.quarorix.liblabclient.domain.Address;
import com.satsuware.usefulviews.LabelledSpinner;

import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends CoreActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = ProfileActivity.class.getSimpleName();

    /**
     * Loader id passed to initLoader in onResume.
     */
    private static final int USER_LOADER = 1;
    /**
     * EMAIL_UPDATE, USER_INFO_UPDATE and ADDRESS_UPDATE are matched against the receiver's
     * updateStage to decide which update comes next.
     */
    public static final int EMAIL_UPDATE = 0;
    public static final int USER_INFO_UPDATE = 1;
    public static final int ADDRESS_UPDATE = 2;

    /**
     * Projection for the user query. onLoadFinished looks up each of these names with
     * getColumnIndex, so renaming one here means changing it there too.
     */
    private static final String[] USER_COLUMNS = {
            "users._id",
            "name",
            "last_name",
            "phone",
            "language",
            "login",
            "street_address",
            "address_area",
            "zip_code",
            "address_city",
            "address_country"
    };


    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhoneNumber;
    private EditText mAddress;
    private EditText mZipCode;
    private EditText mCity;
    private EditText mArea;
    private TextView mLanguage;
    private EditText mLogin;
    private View mPassword;
    private LabelledSpinner mCountry;
    /**
     * While false, the country spinner shows the "select country" prompt in every row instead of
     * real names. It becomes true on the first touch or when a stored country is loaded.
     */
    private boolean selected;
    private LayoutInflater mInflater;
    private List<String> countries;

    /**
     * Values captured at the end of onLoadFinished; didUserInfoChange and didEmailChange compare
     * the fields against them.
     */
    String currentFirstName;
    String currentLastName;
    String currentPhoneNumber;
    private String currentEmail;
    /**
     * Email sent by updateEmail, copied into currentEmail once the email update succeeds.
     */
    private String newEmail;
    /**
     * Country currently chosen in the spinner, updated by countrySelectedListener and read when
     * saving the address.
     */
    private String country;

    /**
     * Set to true by a success broadcast; while true, onLoadFinished keeps the typed values
     * instead of refilling them from the cursor.
     */
    private boolean success = false;
    /**
     * Last address loaded from the cursor or saved successfully; null means nothing loaded yet,
     * and didAddressChange then reports a change.
     */
    private Address currentAddress;

    private ProfileProgressBroadcastReceiver mProgressBroadcastReceiver = new ProfileProgressBroadcastReceiver();
    private ChangePwdProgressBroadcastReceiver mChangePwdBroadCastReceiver = new ChangePwdProgressBroadcastReceiver();


    @Override
    protected int getContentViewRes() {
        return R.layout.activity_profile;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.profile_title);
        toolbar.inflateMenu(R.menu.menu_profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirstName = (EditText) findViewById(R.id.nameView);
        mLastName = (EditText) findViewById(R.id.lastNameView);
        mPhoneNumber = (EditText) findViewById(R.id.phoneNoView);
        mLanguage = (TextView) findViewById(R.id.languageView);
        mLogin = (EditText) findViewById(R.id.loginView);
        mPassword = findViewById(R.id.pwdView);
        mAddress = (EditText) findViewById(R.id.addressView);
        mZipCode = (EditText) findViewById(R.id.zipView);
        mArea = (EditText) findViewById(R.id.areaView);
        mCity = (EditText) findViewById(R.id.cityView);
        mCountry = (LabelledSpinner) findViewById(R.id.countrySpinner);
        selected = false;
        // mInflater must be set before setCountrySpinner attaches the adapter, because the adapter
        // inflates its rows with it.
        mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        mPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPassword();
            }
        });

        // Both receivers stay registered until onDestroy, so save results arriving while paused
        // still update state.
        ProfileDataBroadcastReceiver.registerReceiver(this, mProgressBroadcastReceiver);
        ChangePwdProgressBroadcastReceiver.registerReceiver(this, mChangePwdBroadCastReceiver);
        setCountrySpinner(country);
        if(country != null){
            mCountry.setSelection(countries.indexOf(country));
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_profile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so returning to the screen does not
        // start a second query.
        getSupportLoaderManager().initLoader(USER_LOADER, null, this);
    }


    @Override
    protected void onDestroy() {
        ProfileDataBroadcastReceiver.unregisterReceiver(this, mProgressBroadcastReceiver);
        ChangePwdProgressBroadcastReceiver.unregisterReceiver(this, mChangePwdBroadCastReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    /**
     * Handles password-change results and only shows the broadcast's message in a snackbar
     * anchored to the toolbar on success.
     */
    private class ChangePwdProgressBroadcastReceiver extends ProgressBroadcastReceiver {

        @Override
        protected void progressFinally() {
        }

        @Override
        protected void progressFail() {
        }

        @Override
        protected void progressSuccess() {
            SnackbarUtils.INSTANCE.showError(toolbar, getBaseContext(), message, !SnackbarUtils.INSTANCE.getINDEFINITE());
        }
    }

    /**
     * Receives the result of each profile update. progressFinally hides the loading indicator, and
     * progressSuccess decides from updateStage which update, if any, should follow.
     */
    class ProfileProgressBroadcastReceiver extends ProfileDataBroadcastReceiver {
        @Override
        protected void progressFinally() {
            Log.d(LOG_TAG, "progressFinally");
            hideLoading();
        }

        @Override
        protected void progressFail() {
            SnackbarUtils.INSTANCE.showError(mPhoneNumber, getBaseContext(), message, !SnackbarUtils.INSTANCE.getINDEFINITE());
            Log.d(LOG_TAG, "CHANGE FAILED: " + message);
            // Clearing success lets the next cursor load refill the fields from stored data.
            success = false;
        }

        @Override
        protected void progressSuccess() {
            Log.d(LOG_TAG, "progressSuccess");
            success = true;
            switch (updateStage) {
                case ProfileActivity.EMAIL_UPDATE:
                    // newEmail is set in updateEmail just before the request; it is copied only
                    // when non-empty, so the login field keeps its text otherwise.
                    if(newEmail != null && !newEmail.isEmpty()) {
                        currentEmail = newEmail;
                        Log.d(LOG_TAG, "CHANGE SUCCESS: " + message);
                        mLogin.setText(currentEmail);
                    }

                    SnackbarUtils.INSTANCE.showMessage(mPhoneNumber, getBaseContext(), message, SnackbarUtils.INSTANCE.getINDOOR());

                    // fetch active user data at the end
                    userService
                            .fetchActiveUserDataAsync()
                            .subscribeOn(Schedulers.computation())
                            .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    result -> Log.d(LOG_TAG, "fetchActiveUserDataAsync success"),
                                    throwable -> Log.e(LOG_TAG, "fetchActiveUserDataAsync fail", throwable)
                            );

                    break;
                case ProfileActivity.USER_INFO_UPDATE:
                    SnackbarUtils.INSTANCE.showMessage(mPhoneNumber, getBaseContext(), message, SnackbarUtils.INSTANCE.getINDOOR());
                    // Example: the user edited both phone and email, so the menu handler started
                    // updateUserInfo; this success then starts updateEmail.
                    if (didEmailChange()) {
                        updateEmail();
                    }
                    break;
                case ProfileActivity.ADDRESS_UPDATE:
                    // Rebuilds currentAddress from the saved fields so that a later
                    // didAddressChange sees no difference.
                    Address savedAddress = new Address();
                    savedAddress.setAddressLine(mAddress.getText().toString());
                    savedAddress.setZipCode(mZipCode.getText().toString());
                    savedAddress.setArea(mArea.getText().toString());
                    savedAddress.setCity(mCity.getText().toString());
                    savedAddress.setCountry(country);
                    currentAddress = savedAddress;
                    SnackbarUtils.INSTANCE.showMessage(mPhoneNumber, getBaseContext(), message, SnackbarUtils.INSTANCE.getINDOOR());
                    // After the address, user info goes next if it changed, otherwise the email;
                    // when both changed, the email follows from the USER_INFO_UPDATE case.
                    if (didUserInfoChange()) {
                        updateUserInfo();
                    } else if (didEmailChange()) {
                        updateEmail();
                    }
                    break;
            }
        }
    }

    /**
     * True only when the login text differs from the loaded email and is a valid address;
     * isValidEmail also sets an error on the login field when the text is invalid.
     */
    private boolean didEmailChange() {
        String newEmail = mLogin.getText().toString();
        boolean validEmail = isValidEmail(newEmail);
        return !currentEmail.equals(newEmail) && validEmail;
    }

    /**
     * Validates through PhoneRule and, as a side effect, puts an error message on the phone field
     * when the check fails.
     */
    private boolean isValidPhone() {
        boolean validPhone = PhoneRule.isValidPhone(mPhoneNumber.getText().toString());
        if (!validPhone) {
            mPhoneNumber.setError(getResources().getString(R.string.enter_valid_phone_number));
        }

        return validPhone;
    }

    /**
     * True when the phone is valid and at least one of first name, last name or phone differs from
     * its snapshot.
     */
    private boolean didUserInfoChange() {
        String newFirstName = mFirstName.getText().toString();
        String newLastName = mLastName.getText().toString();
        String newPhoneNumber = mPhoneNumber.getText().toString();
        boolean validPhone = isValidPhone();

        return validPhone &&
                (!newFirstName.equals(currentFirstName) || !newLastName.equals(currentLastName) || !newPhoneNumber.equals(currentPhoneNumber));
    }

    /**
     * Compares each address field with currentAddress. The country, which may still be null, goes
     * through MiscUtils.equals rather than String.equals.
     */
    private boolean didAddressChange() {
        String newAddress = mAddress.getText().toString();
        String newZipCode = mZipCode.getText().toString();
        String newArea = mArea.getText().toString();
        String newCity = mCity.getText().toString();

        Log.d(LOG_TAG, "didAddressChange: " +
                "newAddress = " + newAddress +
                ", newZipCode = " + newZipCode +
                ", newArea = " + newArea +
                ", newCity = " + newCity +
                ", country = " + country);

        if(currentAddress != null){
            Log.d(LOG_TAG, "didAddressChange: " +
                    "currentAddress : address = " + currentAddress.getAddressLine() +
                    ", zipCode = " + currentAddress.getZipCode() +
                    ", area = " + currentAddress.getArea() +
                    ", city = " + currentAddress.getCity() +
                    ", country = " + currentAddress.getCountry());
        }
        return currentAddress == null ||
                !newAddress.equals(currentAddress.getAddressLine()) ||
                !newZipCode.equals(currentAddress.getZipCode()) ||
                !newArea.equals(currentAddress.getArea()) ||
                !newCity.equals(currentAddress.getCity()) ||
                !MiscUtils.equals(country, currentAddress.getCountry());
    }

    /**
     * The && short-circuits, so when the email is invalid the phone is not checked and gets no
     * error mark.
     */
    private boolean allFieldsValid(){
        String newEmail = mLogin.getText().toString();
        return isValidEmail(newEmail) && isValidPhone();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_ok:
                // In demo mode only a warning is shown and nothing is sent.
                if (PreferenceHelper.isDemo()) {
                    SnackbarUtils.INSTANCE.showMessage(mPhoneNumber, this, getResources().getString(R.string.warn_demo_unsupported), SnackbarUtils.INSTANCE.getINDOOR());
                }
                else {
                    hideSoftKeyboard(this);
                    boolean change = false;

                    // Only one update starts here, in the order address, user info, email. The
                    // receiver starts the remaining ones as each success broadcast arrives.
                    if (allFieldsValid()) {
                        if (didAddressChange()) {
                            updateAddress();
                            change = true;
                        } else if (didUserInfoChange()) {
                            updateUserInfo();
                            change = true;
                        } else if (didEmailChange()) {
                            updateEmail();
                            change = true;
                        }
                    }

                    // The "saving" message and the loading overlay appear only if an update was
                    // started; hideLoading later comes from progressFinally or from an update's
                    // error callback.
                    if (change) {
                        SnackbarUtils.INSTANCE.showMessage(mPhoneNumber, this, getResources().getString(R.string.profile_saving), SnackbarUtils.INSTANCE.getINDOOR());

                        showLoading(toolbar.getRootView());
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // With no fragments on the back stack the activity closes; otherwise only the top
        // fragment, such as the password dialog, is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Log.d(LOG_TAG, "Check to see if it breaks here");
        // Queries the row for the stored user key with USER_COLUMNS and no selection or sort
        // order.
        return new CursorLoader(
                this,
                ZalravexContract.UserEntry.buildUriWithAddressAndData(PreferenceHelper.getUserDbKey()),
                USER_COLUMNS,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The fields are filled only on the first row and only while no save has succeeded, so a
        // reload after a save keeps what the user typed.
        if (data != null && data.moveToFirst() && !success) {
            mFirstName.setText(data.getString(data.getColumnIndex("name")));
            mLastName.setText(data.getString(data.getColumnIndex("last_name")));
            mPhoneNumber.setText(data.getString(data.getColumnIndex("phone")));
            mLanguage.setText(data.getString(data.getColumnIndex("language")));
            mLogin.setText(data.getString(data.getColumnIndex("login")));

            final Address address = new Address();

            address.setAddressLine(data.getString(data.getColumnIndex("street_address")));
            address.setZipCode(data.getString(data.getColumnIndex("zip_code")));
            address.setArea(data.getString(data.getColumnIndex("address_area")));
            address.setCity(data.getString(data.getColumnIndex("address_city")));
            address.setCountry(data.getString(data.getColumnIndex("address_country")));

            currentAddress = address;

            mAddress.setText(address.getAddressLine());
            mZipCode.setText(address.getZipCode());
            mArea.setText(address.getArea());
            mCity.setText(address.getCity());
            country = address.getCountry();

        }

        // indexOf returns -1 when the stored country is not in the resource list.
        if(country != null){
            int setCountry = countries.indexOf(country);
            mCountry.setSelection(setCountry);
        }
        // a stored country counts as already selected
        if (!(country == null || country.isEmpty())) {
            selected = true;
        }


        // Rebuilding the spinner reapplies the selection for country and refreshes the rows, so
        // names replace the prompt when selected became true.
        setCountrySpinner(country);

        // Snapshots are taken from the fields, not the cursor, so they also hold when the fill
        // above was skipped.
        currentEmail = mLogin.getText().toString();
        currentFirstName = mFirstName.getText().toString();
        currentLastName = mLastName.getText().toString();
        currentPhoneNumber = mPhoneNumber.getText().toString();

        // Starts a background fetch of the user's address; both outcomes are only logged here.
        userService
                .fetchUserAddressDataAsync()
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        fetchedAddress -> Log.d(LOG_TAG, "fetchUserAddressDataAsync success"),
                        throwable -> Log.e(LOG_TAG, "fetchUserAddressDataAsync fail", throwable)
                );
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void newPassword() {
        String email = mLogin.getText().toString();

        FragmentManager manager = getSupportFragmentManager();
        // Any dialog already shown under the same tag is removed first, so only one password
        // dialog exists at a time.
        Fragment temp = manager.findFragmentByTag(NewPasswordFragment.TAG);
        if (temp != null) {
            manager.beginTransaction().remove(temp).commit();
        }

        // The dialog gets the login text as typed, which may differ from the saved email.
        DialogFragment fragment = NewPasswordFragment.newInstance(email);

        fragment.show(manager, NewPasswordFragment.TAG);
    }

    /**
     * Returns false for null without marking the field; for text that fails the platform email
     * pattern it also sets an error on the login field.
     */
    public boolean isValidEmail(CharSequence eTarget) {
        boolean validEmail = false;

        if (eTarget != null) {
            validEmail = Patterns.EMAIL_ADDRESS.matcher(eTarget).matches();

            if (!validEmail) {
                mLogin.setError(getResources().getString(R.string.login_invalid_email));
            }
        }

        return validEmail;
    }

    public void updateEmail() {
        String changedEmail = mLogin.getText().toString();
        boolean validEmail = isValidEmail(changedEmail);
        Log.d(LOG_TAG, "updateEmail, changedEmail = " + changedEmail + ", validEmail = " + validEmail);
        // newEmail is stored before the request so the EMAIL_UPDATE success branch can copy it
        // into currentEmail. The second argument is passed as an empty string.
        if (validEmail) {
            newEmail = changedEmail;
            // Success is only logged; the UI reacts to the broadcast instead. observeOn moves the
            // error callback to the main thread, where hideLoading runs.
            userService
                    .updateEmailPasswordAsync(changedEmail, "")
                    .subscribeOn(Schedulers.computation())
                    .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(LOG_TAG, "updateEmailPasswordAsync success"),
                            throwable -> {
                                Log.e(LOG_TAG, "updateEmailPasswordAsync failed", throwable);
                                hideLoading();
                            }
                    );
        }
    }

    /**
     * Sends the address fields as typed, with no validation, together with the spinner's country.
     */
    public void updateAddress() {
        String TAG = "updateAddress";
        Log.d(LOG_TAG, TAG);

        String address = mAddress.getText().toString();
        String zipCode = mZipCode.getText().toString();
        String area = mArea.getText().toString();
        String city = mCity.getText().toString();

        userService
                .setUserAddressAsync(address, zipCode, area, city, country)
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> Log.d(LOG_TAG, "setUserAddressAsync success"),
                        throwable -> {
                            Log.e(LOG_TAG, "setUserAddressAsync fail", throwable);
                            hideLoading();
                        }
                );
    }

    public void updateUserInfo() {
        // The phone is checked again because this is also reached from the receiver chain, not
        // only from the menu handler.
        boolean validPhone = isValidPhone();
        Log.d(LOG_TAG, "updateUserInfo: validPhone = " + validPhone);
        if (validPhone) {
            String firstName = mFirstName.getText().toString();
            String lastName = mLastName.getText().toString();
            String phoneNumber = mPhoneNumber.getText().toString();

            // Passes null as the first argument and the three edited values; as with the other
            // updates, the next step is driven by the broadcast.
            userService
                    .setActiveUserDataAsync(null, firstName, lastName, phoneNumber)
                    .subscribeOn(Schedulers.computation())
                    .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(LOG_TAG, "setActiveUserDataAsync success"),
                            throwable -> {
                                Log.e(LOG_TAG, "setActiveUserDataAsync fail", throwable);
                                hideLoading();
                            }
                    );
        }
    }

    /**
     * Reloads the country list from resources and reattaches the listener, touch listener and
     * adapter. The parameter shadows the field, and a null or unknown country gives index -1.
     */
    public void setCountrySpinner(String country) {
        countries = Arrays.asList(getResources().getStringArray(R.array.countries_array));
        mCountry.getSpinner().setOnItemSelectedListener(countrySelectedListener);
        mCountry.setOnTouchListener(countrySpinnerTouchListener);
        mCountry.getSpinner().setAdapter(countrySpinnerAdapter);

        int setCountry = countries.indexOf(country);
        // The false argument selects the item without animation.
        mCountry.setSelection(setCountry, false);
    }

    private SpinnerAdapter countrySpinnerAdapter =
            new BaseAdapter() {

                private TextView countryName;
                // Position 0 of the country list is never shown in the dropdown.
                private final int hidePos = 0;

                public int getCount() {
                    return countries.size();
                }

                public Object getItem(int pos) {
                    return countries.get(pos);
                }

                public long getItemId(int pos) {
                    return pos;
                }

                // Reuses the row's TextView stored in its tag; the inner countryName declared when
                // inflating is local and only used to set that tag.
                private View getBasicView(int pos, View row, ViewGroup pg) {

                    if (row == null) {
                        row = mInflater.inflate(R.layout.spinner_row_item, null);

                        TextView countryName = (TextView) row.findViewById(R.id.row);
                        row.setTag(countryName);
                    }
                    countryName = (TextView) row.getTag();

                    // Until selected is true every row shows the prompt text, so the closed
                    // spinner reads "select country" instead of the first list entry.
                    if (!selected) {
                        countryName.setText(getString(R.string.country_select));
                    } else {
                        countryName.setText(countries.get(pos));
                    }
                    return row;
                }

                public View getView(int pos, View row, ViewGroup pg) {
                    row = getBasicView(pos, row, pg);
                    countryName = (TextView) row.getTag();
                    countryName.setTextColor(countryName.getResources().getColor(R.color.blue));
                    return row;
                }

                public View getDropDownView(int pos, View row, ViewGroup pg) {
                    row = getBasicView(pos, row, pg);
                    // The hidden position is set to GONE instead of being left out, so positions
                    // still match indexes in countries.
                    row.setVisibility(pos == hidePos ? View.GONE : View.VISIBLE);
                    return row;
                }
            };

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Keeps the country field in step with the spinner; this value is what updateAddress
            // sends.
            country = parent.getItemAtPosition(position).toString();
            Log.d(LOG_TAG, "user selected : " + mCountry.getSpinner().getSelectedItem().toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    };

    private View.OnTouchListener countrySpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The first touch switches the rows from the prompt to country names and redraws them.
            // Returning false lets the spinner still handle the touch and open.
            selected = true;
            ((BaseAdapter) countrySpinnerAdapter).notifyDataSetChanged();

            return false;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Only hides the keyboard when a view has focus, since the window token is taken from
            // that view.
            if (activity.getCurrentFocus()!= null) inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

    }
}
