/*
 * Shows a full-screen prompt for an incoming push notification, choosing what to do from the push
 * type carried in the launching intent. Filter pushes show an alert whose Done button opens a
 * device info fragment. OTA pushes look up the device's compatibility off the main thread and then
 * show a firmware-update alert. Notification pushes restart a cursor loader for the device row
 * matching uuid and open a device data dialog from the loaded row. The uuid field is shared across
 * these paths and also drives a device-info fetch on every resume, whose name result reaches the
 * toolbar through a broadcast receiver.
 */
package com.zalravex.blueairandroid.ui.activity

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.widget.ImageView
import android.widget.TextView

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BADevice
import com.zalravex.blueairandroid.notifiers.DeviceInfoBroadcastReceiver
import com.zalravex.blueairandroid.services.IndoorService
import com.zalravex.blueairandroid.ui.fragment.device.DeviceInfoFragment
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog
import com.zalravex.blueairandroid.utilities.Log
import com.github.salomonbrys.kodein.factory

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class PushDialogActivity : BaseServiceActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        private val PUSH_TYPE_KEY = "push_type"
        private val PUSH_TYPE_FILTER = "filter"
        private val PUSH_TYPE_OTA = "ota"
        private val PUSH_TYPE_NOTIFICATIONS = "notifications"
        private val EXTRA_FILTER_MESSAGE = "filter_reset_message"
        private val DEVICE_INFO_FRAG = "device_info_fragment"
        private val EXTRA_NOTIFICATION_MESSAGE = "notify_message"
        private val EXTRA_UUID = "uuid"
        internal val LOG_TAG = PushDialogActivity::class.java.simpleName
    }

    // demo mode selects which IndoorService the factory hands out
    private val indoorService: IndoorService
        get() {
            // The getter runs again on each access, so the demo flag is read at that moment rather
            // than once when the activity is created.
            return Zalravex.kodein.factory<Boolean, IndoorService>().invoke(PreferenceHelper.isDemo())
        }

    /**
     * Holds the dialog-cancel subscriptions made in openDeviceDetailScreen; it is cleared in
     * onDestroy.
     */
    private val rxSubs = CompositeSubscription()

    // reference to the single device to show
    private var device: BADevice? = null

    private var toolbarTitle: TextView? = null
    private var uuid: String? = null

    /**
     * Becomes true once the device detail dialog has been opened, so later loader deliveries for
     * the same cursor do not open it again.
     */
    private var isFirstTime: Boolean = false

    private var toolbar: Toolbar? = null

    private lateinit var dialogBuilder: AlertDialog.Builder
    private var pushDialog: AlertDialog? = null
    private lateinit var inflater: LayoutInflater
    private lateinit var dialogView: View

    /**
     * Registered in onResume and unregistered in onPause, so title updates only arrive while the
     * activity is resumed.
     */
    private val mDeviceInfoBroadcastReceiver = object : DeviceInfoBroadcastReceiver() {

        override fun deviceInfoSuccess(args: Bundle?) {
            args?.let {
                // toolbarTitle is set by initToolbar in onCreate, which runs before onResume
                // registers this receiver.
                toolbarTitle!!.text = it.getString(IndoorService.DEVICE_INFO_NAME)
            }
        }

        override fun deviceInfoFail() {
            Log.e(LOG_TAG, "" + resultData)
        }

        override fun deviceInfoFinally() {
            // nothing to do
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.push_dialog_activity)
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        initToolbar()

        dialogBuilder = AlertDialog.Builder(this)
        inflater = LayoutInflater.from(this)
        // Inflated once with no parent and shared by the filter and OTA dialogs; createDialog
        // fills in its icon and message.
        dialogView = inflater.inflate(R.layout.fragment_push_dialog, null)

        val bundle = intent
        if (bundle != null) {
            if (bundle.getStringExtra(PUSH_TYPE_KEY) != null) {
                val pushType = bundle.getStringExtra(PUSH_TYPE_KEY)!!
                if (!pushType.isEmpty()) {
                    // The uuid is read from this extra whatever the push type, so the OTA branch
                    // also depends on it; a null or empty value leaves uuid unchanged.
                    val pushFilterUuid = bundle.getStringExtra(PUSH_TYPE_FILTER)
                    if (!pushFilterUuid.isNullOrEmpty()) {
                        uuid = pushFilterUuid
                    }
                    val message = bundle.getStringExtra(EXTRA_FILTER_MESSAGE)
                    // Lowercasing lets "FILTER" or "Filter" match. Unknown types fall through to
                    // the empty branch, which leaves only the layout and toolbar on screen.
                    when (pushType.lowercase()) {
                        PUSH_TYPE_FILTER -> {
                            dialogBuilder.setView(dialogView)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.btn_done) { dialog, which -> openDeviceInfoFragment(uuid!!) }
                            createDialog(com.zalravex.blueairandroid.R.drawable.icon_filter, message)
                           }
                        PUSH_TYPE_OTA -> {
                            dialogBuilder.setView(dialogView)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(com.zalravex.blueairandroid.R.string.snackbar_ok)) { dialog, which -> finish() }
                            // The lookup runs on the computation scheduler and delivers on the
                            // main thread. The result is dropped if the activity is already
                            // destroyed, and errors are only logged, so no dialog appears in
                            // either case.
                            lifecycleSubs.add(indoorService.getDeviceCompatibilityFromUuidAsync(this.uuid!!).subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe ({ deviceCompat ->
                                        Log.d(PushDialogActivity.LOG_TAG, "getDeviceCompatibilityFromUuidAsync success, deviceCompat = $deviceCompat")
                                        if (!isBasicallyDestroyedCompat()) {
                                            showOTADialog(deviceCompat)
                                        }
                                    }) { error ->
                                        Log.e(PushDialogActivity.LOG_TAG, "getDeviceCompatibilityFromUuidAsync failed", error)
                                    })
                            }
                        PUSH_TYPE_NOTIFICATIONS -> {
                            toolbar!!.visibility = View.GONE
                            if(bundle.hasExtra(EXTRA_UUID)) {
                                uuid = bundle.getStringExtra(EXTRA_UUID)
                            }
                            // Loader id 2 with null args means onCreateLoader keeps the uuid taken
                            // from the intent. Restarting discards any earlier loader with that
                            // id.
                            supportLoaderManager.restartLoader(2, null, this)
                        }
                        else -> {
                        }
                    }
                }
            }
        } else {
            finish()
        }
    }

    /**
     * The builder must already carry its view and buttons. The shown dialog is kept in pushDialog
     * so onDestroy can dismiss it.
     */
    private fun createDialog(iconId: Int, message: String?) {
        val dialogIcon = dialogView.findViewById<View>(R.id.push_dialog_icon) as ImageView
        val dialogMessage = dialogView.findViewById<View>(R.id.push_dialog_message) as TextView
        dialogIcon.setImageResource(iconId)
        dialogMessage.text = message
        pushDialog = dialogBuilder.show()
    }

    /**
     * A nonzero compatibility picks the message and icon. For example, 2 selects
     * firmware_updating_sense with ic_sense_offline. Nonzero values matched by no branch keep the
     * info icon and an empty message.
     */
    private fun showOTADialog(deviceCompat: Int) {
        // 0 means the compatibility is unknown
        if (deviceCompat != 0) {
            // This display name is used only in the log line below.
            val compat = "${DeviceUtils.getDeviceModelNameForDisplay(deviceCompat)}"
            Log.d(PushDialogActivity.LOG_TAG, "showDialog: Device compatibility $compat")
            var popupMessage: String = ""
            var iconDrawable = R.drawable.ic_indoor_info
            if (deviceCompat == 1) {
                popupMessage = getString(R.string.firmware_updating_aware)
                iconDrawable = R.drawable.ic_aware_offline
            } else if (deviceCompat == 2) {
                popupMessage = getString(R.string.firmware_updating_sense)
                iconDrawable = R.drawable.ic_sense_offline
            } else if (DeviceUtils.isClassic(deviceCompat)) {
                popupMessage = getString(R.string.firmware_updating_classic)
                iconDrawable = R.drawable.ic_classic_offline
            }
            // Skips showing the alert if the activity is already finishing by the time the async
            // result arrives.
            if (!isFinishing) {
                createDialog(iconDrawable, popupMessage)
            }
        } else {
            Log.e(PushDialogActivity.LOG_TAG, "Device compatibility UNKNOWN")
            finish()
        }
    }

    private fun initToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.setTitleTextColor(Color.WHITE)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_white_24px)
        toolbar!!.title = ""
        toolbarTitle = toolbar!!.findViewById<View>(R.id.toolbar_title) as TextView
        toolbarTitle!!.setTextColor(Color.WHITE)
        toolbarTitle!!.gravity = Gravity.TOP
        setSupportActionBar(toolbar)

        // The arrow pops the back stack only when it has more than one entry. After Done opens the
        // info fragment there is one entry, so the arrow finishes the activity.
        toolbar!!.setNavigationOnClickListener {
            supportFragmentManager.backStackEntryCount
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }
    }

    fun openDeviceInfoFragment(uuid: String) {
        val fragment = DeviceInfoFragment
                .newInstance(uuid, "")

        val fragMgr = supportFragmentManager
        val fragTransaction = fragMgr.beginTransaction()
        // Replaces whatever is in content_layout and records the change on the back stack, which
        // the toolbar arrow later consults.
        fragTransaction.replace(R.id.content_layout, fragment, DEVICE_INFO_FRAG)
        fragTransaction.addToBackStack(null).commit()
    }

    fun openDeviceDetailScreen(device: BADevice) {
        val fm = supportFragmentManager
        if (fm != null && !isBasicallyDestroyedCompat()) {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            val prev = fm.findFragmentByTag(DeviceDataDialog.TAG)
            if (prev != null) {
                // Allowing state loss avoids an exception if this runs after the activity has
                // saved its state.
                fm.beginTransaction().remove(prev).commitAllowingStateLoss()
            }
            // Create and show the dialog.
            val newFragment = DeviceDataDialog
                    .newInstance(device)
            // Cancelling the dialog finishes the activity. rxSubs is cleared in onDestroy.
            rxSubs.add(newFragment.onCancelObservable
                    .subscribe ({ v -> finish() }) { error ->
                        Log.e(
                            PushDialogActivity.LOG_TAG,
                            "Dialog observable fail: " + error.message
                        )
                    })

            newFragment.show(fm, DeviceDataDialog.TAG)
        }
    }

    /**
     * Hardware back always finishes the activity, whatever the back stack holds, unlike the
     * toolbar arrow.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(PushDialogActivity.LOG_TAG, "BACKSTACK: " + supportFragmentManager.backStackEntryCount)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getScreenNameRes(): Int {
        return 0
    }

    override fun onResume() {
        super.onResume()
        DeviceInfoBroadcastReceiver.registerReceiver(this, mDeviceInfoBroadcastReceiver)
        uuid?.let {
            // Runs on every resume once uuid is known. This subscription only logs, and its
            // callbacks run off the main thread; the title changes only when the registered
            // receiver reports success.
            lifecycleSubs.add(indoorService.fetchDeviceInfoAsync(it).subscribeOn(Schedulers.computation())
                    .subscribe ({bundle ->
                        Log.d(PushDialogActivity.LOG_TAG, "fetchDeviceInfoAsync success, bundle = $bundle")
                    }) { error ->
                        Log.e(PushDialogActivity.LOG_TAG, "fetchDeviceInfoAsync failed", error)
                    })
        }
    }

    override fun onPause() {
        // Paired with the registration in onResume so the receiver is never left registered while
        // the activity is paused.
        DeviceInfoBroadcastReceiver.unregisterReceiver(this, mDeviceInfoBroadcastReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Dismissing here keeps the alert from outliving its window. Clearing rxSubs drops the
        // dialog-cancel subscription so it can no longer call finish.
        pushDialog?.dismiss()
        rxSubs.clear()
        super.onDestroy()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val selection = "uuid =?"
        // The uuid from args is used only when args also carry a notification message; with the
        // null args passed from onCreate, the intent's uuid stays.
        if(args != null && args.getString(EXTRA_NOTIFICATION_MESSAGE) != null) {
            uuid = args.getString(EXTRA_UUID)
        }
        val selectionArgs = uuid.toString()

        // Queries device rows through the content provider, filtered by uuid, with no sort order.
        return CursorLoader(baseContext,
                ZalravexContract.DeviceEntry.getContentUri(),
                BADevice.PROJECTION,
                selection,
                arrayOf(selectionArgs),
                null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // Only the first row is used; a null or empty cursor leaves the screen unchanged.
        if (data != null && data.moveToFirst()) {
            device = BADevice.populateFromCursor(data)
            if (device!!.isValid) {
                // Posted to the handler because fragment transactions, including showing a
                // DialogFragment, are not allowed directly inside onLoadFinished.
                handler.post({
                    if (!isFirstTime) {
                        toolbar!!.visibility = View.GONE
                        openDeviceDetailScreen(device!!)
                        isFirstTime = true
                    }
                })
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * Every path that ends this activity comes through here, including the back key, the toolbar
     * arrow, the OTA OK button, dialog cancel and unknown compatibility, so each one launches
     * MainActivity first.
     */
    override fun finish() {
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
        super.finish()
    }
}
