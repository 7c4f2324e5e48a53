/*
 * Shows an air purifier web page inside a WebView with JavaScript enabled, keeping the base
 * class's loading overlay visible until a page finishes. The URL is the url_purifiers string
 * resource formatted with a country code, or url_country_select when that code counts as empty.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.LocationUtils;

import java.util.UnknownFormatConversionException;

public class AirPurifierActivity extends CoreActivity {

    private String fullUrl;

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.title_air_purifiers);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationService.getCountry();
        // The purifier page is always shown for Sweden
        String country = "se";

        WebView webView = (WebView) findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);
        showLoading(webView, true);

        String url = getResources().getString(R.string.url_purifiers);
        // With the country fixed to se, the empty check in LocationUtils decides between the
        // country-selection page and the formatted one.
        if ( LocationUtils.INSTANCE.emptyCountryCheck(country) ){
            fullUrl = getResources().getString(R.string.url_country_select);
        } else {
            // For example, a resource holding one %s placeholder gets se in its place.
            fullUrl = String.format(url,country);
        }

        // The catch branch picks the URL by the same rule as above and loads it again.
        try {
            webView.loadUrl(fullUrl);
        } catch (UnknownFormatConversionException e){
            if( LocationUtils.INSTANCE.emptyCountryCheck(country) ){
                fullUrl = getResources().getString(R.string.url_country_select);
            } else {
                fullUrl = String.format(url,country);
            }

            webView.loadUrl(fullUrl);
        }

        // The client is attached after loadUrl, and its onPageFinished hides the overlay that was
        // shown before loading.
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
        return R.string.screen_purifiers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu_about items appear.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
