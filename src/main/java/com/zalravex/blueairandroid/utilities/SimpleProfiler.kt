/*
 * Logs nested timing blocks. start stores the current time under a name and deepens the indent. A
 * matching end removes that entry and logs the elapsed seconds one level shallower.
 */
package com.zalravex.blueairandroid.utilities

object SimpleProfiler {

    @JvmStatic
    @Synchronized
    fun start(name: String) {
        val startTime = System.currentTimeMillis()
        startTimes[name] = startTime
        Log.d(LOG_TAG, currentIndent + "<" + name + ">")
        currentIndent += INDENT_UNIT
    }

    @JvmStatic
    @Synchronized
    fun end(name: String) {
        val endTime = System.currentTimeMillis()
        val startTime = startTimes.remove(name)
        if (startTime != null) {
            // Ending a name that was never started leaves the indent unchanged. Otherwise one unit
            // is cut, so an 8-space indent drops to 4, and max keeps the cut from going below
            // zero.
            currentIndent = currentIndent.substring(0, Math.max(0, currentIndent.length - INDENT_UNIT.length))
            Log.d(LOG_TAG, currentIndent + "<" + name + " duration = " + (endTime - startTime) / 1000f + "s/>")
        }
    }

    private var LOG_TAG = "PROFILE"
    private var INDENT_UNIT = "    "
    private val startTimes = linkedMapOf<String, Long>()
    private var currentIndent = ""
}
