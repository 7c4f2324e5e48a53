/*
 * Shows a progress screen while a device is paired manually, and starts that pairing when the
 * screen resumes. newInstance stores the model code in the arguments, and the inherited
 * deviceModelType drives both the screen name and the text and image chosen in onCreateView.
 * onResume asks addService to pair only while its state has no device info yet, and adds the
 * subscription to the inherited asyncSubs.
 */
package com.zalravex.blueairandroid.ui.fragment.addDevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.services.AnalyticsService
import com.zalravex.blueairandroid.utilities.Log

import rx.schedulers.Schedulers

class AddDeviceManualConfigProgressFragment : AddDeviceProgressFragment() {

    override fun getScreenNameRes() = R.string.screen_add_device_manual_progress

    companion object {
        private val LOG_TAG = AddDeviceManualConfigProgressFragment::class.java.simpleName

        /**
         * The code is stored under the key "deviceModelType"; the fragment itself reads it only
         * through the inherited deviceModelType property.
         */
        fun newInstance(deviceModelType: Int): AddDeviceManualConfigProgressFragment {
            val fragment = AddDeviceManualConfigProgressFragment()
            val bundle = Bundle()
            bundle.putInt("deviceModelType", deviceModelType)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Fills the screenNameRes format with the device name for the model; a resource id of 0 yields
     * null.
     */
    override fun getScreenName(): String? {
        return if (screenNameRes != 0) {
            resources.getString(
                screenNameRes, AnalyticsService.getDeviceName(deviceModelType)
            )
        } else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_add_device_manual_config_progress, container, false)
        val textProgress = rootView!!.findViewById<View>(R.id.textManualProgress) as TextView
        // Only code 30 shows the image; codes other than 1, 2, 3 and 30 keep the layout's own
        // text.
        var drawImgProgress = false
        when {
            deviceModelType == 1 -> textProgress.setText(R.string.aware_progress)
            deviceModelType == 2 -> textProgress.setText(R.string.sense_progress)
            deviceModelType == 3 -> textProgress.setText(R.string.classic_progress)
            deviceModelType == 30 -> {
                drawImgProgress = true
                textProgress.setText(R.string.joy_progress)
            }
        }

        val imgProgress = rootView.findViewById<View>(R.id.imgManualProgress) as ImageView
        // INVISIBLE hides the image but keeps its space in the layout.
        imgProgress.visibility = if (drawImgProgress) View.VISIBLE else View.INVISIBLE

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The null check keeps a resume after pairing has filled deviceInfo from starting pairing
        // again.
        if (addService!!.state.deviceInfo == null) {
            asyncSubs.add(
                addService!!.manualPairDeviceAsync()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .subscribe(
                        {
                            // Both callbacks only log, so neither success nor failure changes this
                            // screen.
                            Log.d(
                                LOG_TAG,
                                "manualPairDeviceAsync completed"
                            )
                        },
                        { e: Throwable ->
                            Log.e(
                                LOG_TAG,
                                "manualPairDeviceAsync failed",
                                e
                            )
                        })
            )
        }
    }
}
