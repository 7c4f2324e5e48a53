/*
 * Shows a full-screen dialog with a toolbar and a WebView that loads a support page built from a
 * URL template. newInstance packs the url, title, country and language into the arguments bundle,
 * and onCreate reads them back, so the fragment expects those arguments to be set. onCreateView
 * loads the page and shows a loading indicator, which the WebViewClient hides when the page
 * finishes, before injecting a style rule. onDestroy hides the indicator again in case the dialog
 * closes before loading ends.
 */
package com.zalravex.blueairandroid.ui.fragment.support;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;

public class SupportWebView extends DialogFragment {
    public static final String TAG = SupportWebView.class.getSimpleName();
    private static final String COUNTRY_CODE = "country";
    private static final String LANGUAGE = "language";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private String country;
    private String language;
    private String url;
    private String title;

    private Toolbar toolbar;
    private WebView webView;

    public SupportWebView() {
    }

    /**
     * Values go through the arguments bundle rather than constructor fields, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static SupportWebView newInstance(String url, String title, String country, String language) {
        SupportWebView fragment = new SupportWebView();
        Bundle args = new Bundle();
        args.putString(COUNTRY_CODE, country);
        args.putString(LANGUAGE, language);
        args.putString(URL, url);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title is needed because the toolbar shows it.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        Bundle bundle = getArguments();
        country = bundle.getString(COUNTRY_CODE);
        language = bundle.getString(LANGUAGE);
        url = bundle.getString(URL);
        title = bundle.getString(TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support_webview, container, false);
        webView = (WebView) view.findViewById(R.id.trouble_webview);

        // Shown before loadUrl so it covers the whole load, and onPageFinished hides it.
        LoadingIndicatorBus.getInstance().show(webView, true);
        // url is a format string taking country and language
        final String page_url = String.format(url, country, language);
        // For example, a template "%s/%s/help" with country "US" and language "en" loads
        // "US/en/help".
        webView.loadUrl(page_url);

        webView.getSettings().setLoadWithOverviewMode(true);
        // Only the two guide pages, matched by their exact localized titles, get the single-column
        // layout and wide viewport.
        if (title.equals(getResources().getString(R.string.support_aware_guide))
                || title.equals(getResources().getString(R.string.support_sense_guide))) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setUseWideViewPort(true);
        }

        // JavaScript must be on for the javascript: URL in injectCSS to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Runs after the page's head exists, which the injected script appends to.
            public void onPageFinished(WebView view, String url) {
                LoadingIndicatorBus.getInstance().hide(true);
                injectCSS();
                super.onPageFinished(view, url);
            }
        });

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        toolbar.setNavigationOnClickListener((View v) -> {
            // getDialog is null when the fragment is embedded rather than shown as a dialog, so
            // dismiss is only called in the dialog case.
            if (getDialog() != null) {
                dismiss();
            }
        });
        toolbar.setTitle(title);

        return view;
    }

    @Override
    public void onDestroy() {
        LoadingIndicatorBus.getInstance().hide(false);
        super.onDestroy();
    }

    // Adds a bottom margin to the loaded page's body
    private void injectCSS() {
        // The script runs in the current page by loading a javascript: URL, and fails if the page
        // has no head element.
        webView.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = 'body{margin-bottom:100px;}';" +
                "parent.appendChild(style);" +
                "})();");
    }
}
