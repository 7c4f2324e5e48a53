/*
 * Creates chooser Intents that open an email composer. Each method reads one subject string and
 * the recipient address from resources, places them in an ACTION_SEND intent typed message/rfc822,
 * and wraps that in a system chooser. The four methods differ only in the subject resource they
 * load.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context
import android.content.Intent

import com.zalravex.blueairandroid.R

object IntentUtils {

    /**
     * JvmStatic lets Java callers invoke these as static methods on IntentUtils without going
     * through INSTANCE.
     */
    @JvmStatic
    fun emailContactUsSense(context: Context): Intent {
        val subject = arrayOf(context.resources.getString(R.string.buy_sense))
        // The recipient goes in an array because EXTRA_EMAIL is read as a String array of
        // addresses.
        val recipients = arrayOf(context.resources.getString(R.string.url_buy_email))
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        // subject[0] is the buy_sense string and becomes the subject line.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject[0])
        return Intent.createChooser(intent, null)
    }

    @JvmStatic
    fun emailContactUsAware(context: Context): Intent {
        val subject = arrayOf(context.resources.getString(R.string.buy_aware))
        val recipients = arrayOf(context.resources.getString(R.string.url_buy_email))
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that accept email messages.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject[0])
        return Intent.createChooser(intent, null)
    }

    @JvmStatic
    fun emailContactUsClassic(context: Context): Intent {
        val subject = arrayOf(context.resources.getString(R.string.buy_classic))
        val recipients = arrayOf(context.resources.getString(R.string.url_buy_email))
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject[0])
        return Intent.createChooser(intent, null)
    }

    @JvmStatic
    fun emailContactUsJoy(context: Context): Intent {
        val subject = arrayOf(context.resources.getString(R.string.buy_joy_plus))
        val recipients = arrayOf(context.resources.getString(R.string.url_buy_email))
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject[0])
        // A null title leaves the chooser with the system default heading.
        return Intent.createChooser(intent, null)
    }
}
