package com.zalravex.blueairandroid.utilities

import java.util.concurrent.atomic.AtomicBoolean

object TestUtils {
    // Result is cached after the first lookup, whatever class name is passed later
    @Synchronized
    fun isRunningTest(testClass: String): Boolean {
        if (isRunningTest == null) {
            var found = false
            try {
                // Loading succeeds only when the class is on the classpath, which is taken to mean
                // running under tests.
                Class.forName(testClass)
                found = true
            } catch (ignored: ClassNotFoundException) {
            }
            isRunningTest = AtomicBoolean(found)
        }
        return isRunningTest!!.get()
    }

    private var isRunningTest: AtomicBoolean? = null
}
