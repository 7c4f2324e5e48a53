/*
 * Shows a prompt telling the user a newer app version exists and offering to open its store
 * listing. newInstance stores the new and current version strings as arguments. onCreateDialog
 * reads them back to build the message and to tag the analytics events. The two buttons and the
 * dismiss and cancel listeners each report a choice before closing the dialog, and accepting also
 * goes through openZalravexPlaystore.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialog
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.widget.TextView

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.services.AnalyticsService
import com.github.salomonbrys.kodein.instance

class UpdateAppDialog: AppCompatDialogFragment() {

    /**
     * Looked up from Zalravex.kodein when the fragment object is constructed, including when the
     * system recreates it.
     */
    private val analyticsService: AnalyticsService = Zalravex.kodein.instance()

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // Both values come from newInstance. arguments!! throws if the fragment was built any
        // other way, while a missing key gives null that only fails later at the !! inside the
        // click handlers.
        val versionNew = arguments!!.getString(ARG_VERSION_NEW)
        val versionCurrent = arguments!!.getString(ARG_VERSION_CURRENT)

        val messageTemplate = resources.getString(R.string.update_app_text)
        // The template's first placeholder gets the friend string and the second gets the new
        // version; the current version is only sent to analytics.
        val message = String.format(messageTemplate, resources.getString(R.string.zalravex_friend), versionNew)

        // Inflated with a null parent because AlertDialog supplies its own container through
        // setView.
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.update_app_dialog, null)

        val updateMessage = dialogView.findViewById<TextView>(R.id.update_text)!!
        updateMessage.text = message

        val dialog = AlertDialog.Builder(activity!!)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.update)) { dialog, _ ->
                analyticsService.evtUpdateAppUpdateSelected(versionCurrent!!, versionNew!!)

                openZalravexPlaystore()
                closeDialog(dialog)
            }
            .setNegativeButton(getString(R.string.update_app_dismiss)) { dialog,  _ ->
                analyticsService.evtUpdateAppNextSelected(versionCurrent!!, versionNew!!)

                closeDialog(dialog)
            }
            .setOnDismissListener {
                analyticsService.evtUpdateAppNextSelected(versionCurrent!!, versionNew!!)

                closeDialog(it)
            }
            .setOnCancelListener {
                analyticsService.evtUpdateAppNextSelected(versionCurrent!!, versionNew!!)

                closeDialog(it)
            }
            .create()

        // Reported each time onCreateDialog runs, so a recreated dialog is counted again.
        analyticsService.screen(activity, resources.getString(R.string.screen_app_update_dialog))

        return dialog
    }

    private fun openZalravexPlaystore() {
        val appPackageName = context!!.packageName

        // Tries the Play Store app's market: scheme first; if no activity handles it, the catch
        // retries with the web listing URL. Both use this app's own package name.
        try {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                    )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
            )
        }
    }

    private fun closeDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    companion object {
        val ARG_VERSION_NEW = "app_version_new"
        val ARG_VERSION_CURRENT = "app_version_current"

        private val LOG_TAG = UpdateAppDialog::class.java.simpleName
        /**
         * Starts equal to the class's simple name.
         */
        var TAG = LOG_TAG

        /**
         * Sets the two version arguments that onCreateDialog reads with !!.
         */
        fun newInstance(appVersionNew: String, appVersionCurrent: String): UpdateAppDialog {
            val fragment = UpdateAppDialog()
            val args = Bundle()
            args.putString(ARG_VERSION_NEW, appVersionNew)
            args.putString(ARG_VERSION_CURRENT, appVersionCurrent)
            fragment.arguments = args

            return fragment
        }
    }
}
