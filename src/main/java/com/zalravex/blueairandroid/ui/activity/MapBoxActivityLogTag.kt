/*
 * Returns MapBoxActivity's simple class name as a string on each invocation.
 */
package com.zalravex.blueairandroid.ui.activity

internal object MapBoxActivityLogTag : () -> String {
    override operator fun invoke() : String
    {
        return MapBoxActivity::class.java.simpleName
    }
}
