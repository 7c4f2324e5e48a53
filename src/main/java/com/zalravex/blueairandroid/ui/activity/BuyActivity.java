/*
 * Shows the buy page in a WebView with JavaScript enabled, keeping the loading overlay up until a
 * page finishes. The URL is the url_buy resource formatted with the country from LocationService,
 * or the country-selection page when that country is an empty string.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;

import java.util.UnknownFormatConversionException;

public class BuyActivity extends CoreActivity {

    private static final String LOG_TAG = BuyActivity.class.getSimpleName();

    private String fullUrl;

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.title_activity_buy);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String country = locationService.getCountry();

        String url = getResources().getString(R.string.url_buy);
        WebView webView = (WebView) findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);
        showLoading(webView, true);

        // Both tests match only a non-null empty string; a null country takes the else branch,
        // where a %s placeholder would format it as the text null.
        if ((country != null && country.isEmpty()) ||(country != null && country.equals(""))) {
            fullUrl = getResources().getString(R.string.url_country_select);
        }
        else {
            fullUrl = String.format(url,country);
        }
        // On UnknownFormatConversionException the catch logs, rebuilds the URL by the same rule
        // and loads it once more.
        try {
            webView.loadUrl(fullUrl);
        }
        catch (UnknownFormatConversionException e) {
            Log.d(LOG_TAG, "No dealers in country");
            if ((country != null && country.isEmpty()) ||(country != null && country.equals(""))) {
                fullUrl = getResources().getString(R.string.url_country_select);
            }
            else {
                fullUrl = String.format(url,country);
            }

            webView.loadUrl(fullUrl);
        }

        // Set after loadUrl; onPageFinished hides the overlay that was shown before the load.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                hideLoading();
                super.onPageFinished(view, url);
            }
        });

    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_buy;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        // Returning true displays the menu_about items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item handling is left entirely to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
