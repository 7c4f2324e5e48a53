/*
 * Shows a web page full screen with the display kept on, loading the URL from the
 * "screensaver_url" extra. The first touch or key press reaches onUserInteraction and closes the
 * activity.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalravex.blueairandroid.utilities.StringUtils;

/**
 * Full-screen page shown by ScreensaverService after the idle timeout; any touch ends it.
 */
public class ScreensaverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView webView = new WebView(this);
        // A plain WebViewClient makes links the page follows load inside this WebView instead of
        // going to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("screensaver_url");
        // With no URL the screen stays blank but still closes on touch.
        if (StringUtils.isNonEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        finish();
    }
}
