package com.zalravex.blueairandroid.ui.fragment.addDevice

import com.github.salomonbrys.kodein.instance
import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.services.AddDeviceService
import com.zalravex.blueairandroid.ui.fragment.BaseFragment

/**
 * A step of the add-device flow: it acts on the shared AddDeviceService for the model chosen
 * (argument "deviceModelType": 1 Aware, 2 Sense, 3 Classic, 30 Joy).
 */
abstract class AddDeviceBaseFragment : BaseFragment() {
    protected val addService: AddDeviceService = Zalravex.kodein.instance()

    protected val deviceModelType: Int
        get() = arguments?.getInt("deviceModelType") ?: 0
}
