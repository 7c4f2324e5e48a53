package com.zalravex.blueairandroid.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsService
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Opens a web page: in a Custom Tab when an installed browser offers them, else in a plain
 * WebView the caller places on screen.
 */
object WebViewUtils {

    /** True when some installed browser serves Custom Tabs. */
    fun isChromeCustomTabsSupported(context: Context): Boolean =
        context.packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0).isNotEmpty()

    fun launchChromeCustomTab(context: Context, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    /** A WebView already loading the url; links open inside it. */
    fun launchStandardWebView(context: Context, url: String): View {
        val webView = WebView(context)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
        return webView
    }
}
