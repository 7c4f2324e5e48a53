/*
 * Shows the auto-configuration failure screen of the add-device flow, with an animation matched to
 * the device model and three recovery buttons. onCreateView picks one of three animation layouts
 * by deviceModelType, sets frame-animation backgrounds on two images, starts them, and then wires
 * the buttons. The first and third buttons both restart auto configuration through addService and
 * show an error snackbar; the second switches to manual configuration. For any deviceModelType
 * other than 1, 2 or 3, nothing is inflated, no buttons are wired and null is returned.
 */
package com.zalravex.blueairandroid.ui.fragment.addDevice

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.services.AnalyticsService
import com.zalravex.blueairandroid.ui.views.AutofitHelper
import com.zalravex.blueairandroid.utilities.SnackbarUtils

class AddDeviceAutoConfigurationFailed : AddDeviceBaseFragment() {

    override fun getScreenNameRes(): Int {
        return R.string.screen_add_device_auto_fail
    }

    /**
     * Formats the screen-name string with the analytics device name for this model type; returns
     * null when the resource id is 0.
     */
    override fun getScreenName(): String? {
        return if (screenNameRes != 0) {
            val device = AnalyticsService.getDeviceName(deviceModelType)
            resources.getString(screenNameRes, device)
        } else {
           null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var rootView: View? = null
        if (deviceModelType == 1) {
            // Type 1 uses the aware layout. Each branch sets a flashing drawable and a second
            // drawable, then starts both animations.
            rootView = inflater.inflate(R.layout.fragment_aware_anim, container, false)
            val imageFlashing = rootView!!.findViewById<View>(R.id.awareFlashingImage) as ImageView
            val imagePulsing = rootView.findViewById<View>(R.id.awareGlowingImage) as ImageView

            //set background resource
            imageFlashing.setBackgroundResource(R.drawable.aware_flashing)
            imagePulsing.setBackgroundResource(R.drawable.aware_pulsing)
            //initiated animation
            val frameFlashingAnimation = imageFlashing.background as AnimationDrawable
            // The casts need the drawables set just above to load as AnimationDrawable; any other
            // drawable type makes the cast throw a ClassCastException.
            frameFlashingAnimation.start()
            val framePulseAnimation = imagePulsing.background as AnimationDrawable
            framePulseAnimation.start()
        } else if (deviceModelType == 2) {
            // Type 2 follows the same steps with the sense layout and drawables.
            rootView = inflater.inflate(R.layout.fragment_sense_anim, container, false)
            val senseFlashingImage = rootView!!.findViewById<View>(R.id.senseFlashingImage) as ImageView
            val senseGlowingImage = rootView.findViewById<View>(R.id.senseGlowingImage) as ImageView

            senseFlashingImage.setBackgroundResource(R.drawable.sense_flashing)
            senseGlowingImage.setBackgroundResource(R.drawable.sense_pulsing)

            val framesenseFlashingAnimation = senseFlashingImage.background as AnimationDrawable
            framesenseFlashingAnimation.start()
            val framesenseGlowingAnimation = senseGlowingImage.background as AnimationDrawable
            framesenseGlowingAnimation.start()
        } else if (deviceModelType == 3) {
            // Type 3 uses the classic layout, whose second image gets a fading drawable in place
            // of a pulsing one.
            rootView = inflater.inflate(R.layout.fragment_classic_anim, container, false)
            val imageFlashing = rootView!!.findViewById<View>(R.id.classicFlashingImage) as ImageView
            val imagePulsing = rootView.findViewById<View>(R.id.classicFadingImage) as ImageView

            //set background resource
            imageFlashing.setBackgroundResource(R.drawable.classic_flashing)
            imagePulsing.setBackgroundResource(R.drawable.classic_fading)
            //initiated animation
            val frameFlashingAnimation = imageFlashing.background as AnimationDrawable
            frameFlashingAnimation.start()
            val framePulseAnimation = imagePulsing.background as AnimationDrawable
            framePulseAnimation.start()
        }

        // Skipped for any other type, because no layout was inflated.
        if (rootView != null) {
            // Each button gets an AutofitHelper before its click handler is set.
            val button1 = rootView.findViewById<View>(R.id.buttonOption1) as Button
            AutofitHelper.create(button1)
            button1.setOnClickListener {
                // Restarts auto configuration first, then shows the failure message in a snackbar
                // anchored to the clicked view; context!! requires the fragment to still be
                // attached when the button is clicked.
                addService.restartAutoConfig()
                val message = resources.getString(R.string.both_auto_failure_error_1)
                SnackbarUtils.showError(it, context!!, message, SnackbarUtils.INDEFINITE.not())
            }

            val button2 = rootView.findViewById<View>(R.id.buttonOption2) as Button
            AutofitHelper.create(button2)
            // Moves from the automatic path to manual configuration; no message is shown.
            button2.setOnClickListener { v -> addService.startManualConfig() }

            val button3 = rootView.findViewById<View>(R.id.buttonOption3) as Button
            AutofitHelper.create(button3)
            // Does the same restart and shows the same message as the first button.
            button3.setOnClickListener {
                addService.restartAutoConfig()
                val message = resources.getString(R.string.both_auto_failure_error_1)
                SnackbarUtils.showError(it, context!!, message, SnackbarUtils.INDEFINITE.not())
            }
        }

        return rootView
    }

    companion object {

        private val LOG_TAG = AddDeviceAutoConfigurationFailed::class.java.simpleName

        fun newInstance(deviceModelType: Int): AddDeviceAutoConfigurationFailed {
            // The model type goes into the arguments bundle under the deviceModelType key, the
            // same key the progress screen's factory uses.
            val fragment = AddDeviceAutoConfigurationFailed()
            val args = Bundle()
            args.putInt("deviceModelType", deviceModelType)
            fragment.arguments = args
            return fragment
        }
    }

}
