/*
 * Each function passes its arguments to the android.util.Log function of the same name and returns
 * that call's result. The message goes through toString first, and @JvmStatic lets Java code call
 * these as static methods, as AddDeviceActivity does.
 */
package com.zalravex.blueairandroid.utilities

/**
 * Same calls as android.util.Log, which it forwards to. A null message is logged as "null".
 */
object Log {
    @JvmStatic fun v(tag: String?, msg: String?): Int = android.util.Log.v(tag, msg.toString())

    @JvmStatic fun d(tag: String?, msg: String?): Int = android.util.Log.d(tag, msg.toString())

    /**
     * The throwable's stack trace is added to the log entry by the platform call.
     */
    @JvmStatic fun d(tag: String?, msg: String?, tr: Throwable?): Int = android.util.Log.d(tag, msg.toString(), tr)

    @JvmStatic fun i(tag: String?, msg: String?): Int = android.util.Log.i(tag, msg.toString())

    @JvmStatic fun w(tag: String?, msg: String?): Int = android.util.Log.w(tag, msg.toString())

    @JvmStatic fun w(tag: String?, msg: String?, tr: Throwable?): Int = android.util.Log.w(tag, msg.toString(), tr)

    @JvmStatic fun e(tag: String?, msg: String?): Int = android.util.Log.e(tag, msg.toString())

    @JvmStatic fun e(tag: String?, msg: String?, tr: Throwable?): Int = android.util.Log.e(tag, msg.toString(), tr)

    /**
     * priority takes the android.util.Log level constants, such as Log.DEBUG.
     */
    @JvmStatic fun println(priority: Int, tag: String?, msg: String?): Int = android.util.Log.println(priority, tag, msg.toString())
}
