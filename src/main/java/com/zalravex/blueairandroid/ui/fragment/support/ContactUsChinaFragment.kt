/*
 * Presents the China support contact options with a toolbar back arrow and two buttons that hand
 * off to a dialer or an email app. onCreate sets the dialog style. onCreateView inflates the
 * layout, binds the views into the nullable fields and wires their clicks to callClick and
 * emailClick. Those two methods log any failure to launch instead of rethrowing it.
 */
package com.zalravex.blueairandroid.ui.fragment.support

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.utilities.Log

class ContactUsChinaFragment: DialogFragment() {

    /**
     * These references stay null until onCreateView binds them; the !! uses there assume the
     * layout contains each id.
     */
    private var rootView: View? = null
    private var btnCall: Button? = null
    private var btnEmail: Button? = null
    private var toolbar: Toolbar? = null

    companion object {
        val LOG_TAG = ContactUsChinaFragment::class.java.simpleName!!
        val TAG = LOG_TAG

        fun newInstance(): ContactUsChinaFragment {
            val fragment = ContactUsChinaFragment()

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it belongs in onCreate;
        // STYLE_NO_TITLE drops the dialog's own title area, leaving the toolbar as the header.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate support dialog layout
        rootView = inflater.inflate(R.layout.fragment_contact_us_china, container, false)

        // View binding
        toolbar = rootView!!.findViewById(R.id.toolbar)
        toolbar!!.setTitleTextColor(Color.WHITE)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_white_24px)
        toolbar!!.setNavigationOnClickListener {
            // dialog is null when the fragment is embedded rather than shown as a dialog, so the
            // arrow then does nothing.
            if (dialog != null) {
                dismiss()
            }
        }
        toolbar!!.title = getString(R.string.support_contact)

        btnCall = rootView!!.findViewById(R.id.btn_contact_call)
        btnEmail = rootView!!.findViewById(R.id.btn_contact_email)

        // Button call back
        btnCall!!.setOnClickListener {
            callClick()
        }

        btnEmail!!.setOnClickListener {
            emailClick()
        }

        return rootView
    }

    /**
     * Call intent trigger for the China support phone number
     */
    private fun callClick() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            val intCall = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.china_contact_call)))
            startActivity(intCall)
        }
        catch (ex: Exception){
            Log.e(LOG_TAG, "Error starting call intent -> " + ex.toString())
        }
    }

    /**
     * Email intent trigger for the China support address
     */
    private fun emailClick() {
        try {
            val intMail = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type limits the chooser to apps that handle email.
            intMail.type = "message/rfc822"
            // EXTRA_EMAIL expects an array of addresses, hence arrayOf even for one recipient.
            intMail.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.china_contact_email)))
            intMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_title))

            startActivity(intMail)
        }
        catch (ex: Exception){
            Log.e(LOG_TAG, "Error starting email intent -> " + ex.toString())
        }
    }
}
