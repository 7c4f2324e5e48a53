package com.zalravex.blueairandroid.ui.fragment.addDevice

import rx.subscriptions.CompositeSubscription

/**
 * A step that runs pairing work while shown; the work started on resume is dropped on pause.
 */
abstract class AddDeviceProgressFragment : AddDeviceBaseFragment() {
    protected val asyncSubs = CompositeSubscription()

    override fun onPause() {
        asyncSubs.clear()
        super.onPause()
    }
}
