/*
 * Shows the auto-pairing progress screen and starts auto pairing through the add-device service.
 * onCreateView inflates the progress layout and picks the progress text from deviceModelType.
 * onResume starts autoPairDeviceAsync on the computation scheduler and adds the subscription to
 * asyncSubs; only completion or failure is logged. The analytics screen name is the screen-name
 * string formatted with the device name for the model type.
 */
package com.zalravex.blueairandroid.ui.fragment.addDevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.services.AnalyticsService
import com.zalravex.blueairandroid.utilities.Log
import rx.schedulers.Schedulers

class AddDeviceAutoConfigProgressFragment : AddDeviceProgressFragment() {

    override fun onResume() {
        super.onResume()
        Log.d(LOG_TAG, "onResume")

        // Runs on every resume, so each return to this screen subscribes again; this fragment does
        // nothing with the result except log it.
        asyncSubs.add(
            addService.autoPairDeviceAsync()
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe({
                    Log.d(LOG_TAG, "autoPairDeviceAsync completed")
                }, {

                    Log.e(LOG_TAG, "autoPairDeviceAsync failed", it)
                })
        )
    }

    private var rootView : View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_add_device_auto_config_progress, container, false)
        val textProgress = rootView!!.findViewById<View>(R.id.textAutoProgress) as TextView

        // Types 1, 2 and 3 select the aware, sense or classic progress string; any other value
        // keeps the text set in the layout.
        if (deviceModelType == 1) {
            textProgress.setText(R.string.aware_progress)
        } else if (deviceModelType == 2) {
            textProgress.setText(R.string.sense_progress)
        }
        if (deviceModelType == 3) {
            textProgress.setText(R.string.classic_progress)
        }

        return rootView
    }

    companion object {

        internal val LOG_TAG = AddDeviceAutoConfigProgressFragment::class.java.simpleName
        /**
         * The type is passed only through the argument bundle, so it is kept when the framework
         * recreates the fragment.
         */
        fun newInstance(deviceModelType: Int) : AddDeviceAutoConfigProgressFragment {
            val fragment = AddDeviceAutoConfigProgressFragment()
            val args = Bundle()
            args.putInt("deviceModelType", deviceModelType)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_add_device_auto_progress
    }

    /**
     * Yields null when no screen-name resource is set; otherwise formats that string with the
     * device name for this model type.
     */
    override fun getScreenName(): String? = if (screenNameRes != 0) {
         val device = AnalyticsService.getDeviceName(deviceModelType)
         resources.getString(screenNameRes, device)
    } else {
        null
    }
}
