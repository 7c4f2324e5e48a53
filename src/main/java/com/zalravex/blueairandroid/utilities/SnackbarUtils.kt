/*
 * Builds and shows styled snackbars on the given view. Messages last LENGTH_LONG, and the indoor
 * flag picks white on primary or primary on white. Errors are white on the error background and
 * may stay on screen until dismissed. The latest error snackbar is kept so dismissError can close
 * it later.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.zalravex.blueairandroid.R

object SnackbarUtils {

    private var snackMessage: Snackbar? = null
    private var snackError: Snackbar? = null
    /**
     * Both are true, so passing them as arguments selects the indefinite and indoor branches.
     */
    val INDEFINITE = true
    val INDOOR = true


    fun showMessage(view: View, context: Context, message: String, indoor: Boolean) {
        snackMessage = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackMessage!!.setAction(R.string.snackbar_ok, null)

        // snackbar_text is the message TextView inside the snackbar's own view, so centring it
        // affects only this instance.
        val tv = snackMessage!!.view.findViewById<View>(R.id.snackbar_text) as TextView
        tv.gravity = Gravity.CENTER_HORIZONTAL

        val snackBarView = snackMessage!!.view
        if (indoor) {
            snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
            tv.setTextColor(context.resources.getColor(R.color.white))
            snackMessage!!.setActionTextColor(context.resources.getColor(R.color.white))
        } else {
            snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            tv.setTextColor(context.resources.getColor(R.color.primary))
            snackMessage!!.setActionTextColor(context.resources.getColor(R.color.primary))
        }

        snackMessage!!.show()
    }


    fun showError(view: View, context: Context, message: String, indefinite: Boolean) {
        // LENGTH_INDEFINITE keeps the error on screen until dismissError is called; otherwise it
        // hides after LENGTH_LONG.
        snackError = if (indefinite) {
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
        } else {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        }
        snackError!!.setAction(R.string.snackbar_ok, null)
        snackError!!.setActionTextColor(context.resources.getColor(R.color.white))

        val tv = snackError!!.view.findViewById<View>(R.id.snackbar_text) as TextView
        tv.gravity = Gravity.CENTER_HORIZONTAL
        tv.setTextColor(context.resources.getColor(R.color.white))

        val snackBarView = snackError!!.view
        snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.error_background))

        snackError!!.show()
    }

    fun dismissError() {
        // Only the most recent error is held, so an earlier one that was replaced in snackError
        // cannot be dismissed here. Before any error has been shown, this does nothing.
        if (snackError != null) {
            snackError!!.dismiss()
        }
    }

}
