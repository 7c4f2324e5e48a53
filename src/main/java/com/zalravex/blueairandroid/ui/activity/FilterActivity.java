/*
 * Shows the filters page in a WebView with JavaScript enabled, keeping the loading overlay visible
 * until a page finishes loading. The country from LocationService fills the url_filters resource,
 * unless LocationUtils judges it empty, in which case the country-selection page is loaded.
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

public class FilterActivity extends CoreActivity {

    private String fullUrl;

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.title_filters);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the purifier screen, this screen uses the real country from LocationService.
        String country = locationService.getCountry();

        WebView webView = (WebView) findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);
        showLoading(webView, true);

        String url = getResources().getString(R.string.url_filters);
        // The empty test is delegated to LocationUtils, so its rules decide when the
        // country-selection page appears.
        if ( LocationUtils.INSTANCE.emptyCountryCheck(country) ){
            fullUrl = getResources().getString(R.string.url_country_select);
        } else {
            fullUrl = String.format(url,country);
        }
        // The catch repeats the same choice of URL and loads it a second time.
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

        // onPageFinished hides the overlay shown before loading, through the base class's
        // hideLoading.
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
        return R.string.screen_filters;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);

        // Returning true shows the menu_about items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates all item handling to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
