/*
 * Shows the support screen, where the contact, FAQ and troubleshooting buttons each open a dialog
 * fragment. onCreate reads the country from locationService and the language from the device
 * locale once. Each click handler picks a URL string resource and passes it to fragmentSelect,
 * which chooses a title and shows a SupportWebView dialog built from the URL, title, country and
 * language. Contact is the exception: when the current country is "cn" it shows
 * ContactUsChinaFragment instead. Both paths remove any fragment already held under the same tag
 * before showing a new one.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.fragment.support.ContactUsChinaFragment;
import com.zalravex.blueairandroid.ui.fragment.support.SupportWebView;

import java.util.Locale;

public class SupportActivity extends CoreActivity {

    public static final String LOG_TAG = "SupportFragment";

    public static final String TAG = "SupportFragment";

    /**
     * Set by each click handler just before it calls fragmentSelect, so it holds the URL of the
     * most recent tap.
     */
    private String url;
    /**
     * Read once in onCreate; fragmentSelect turns an empty value into "se", and a null value
     * reaches SupportWebView unchanged.
     */
    private String country;
    private String language;

    private Toolbar toolbar;

    /**
     * Ids for fragmentSelect; only CONTACT_FRAG, TROUBLE_FRAG and FAQ_FRAG pick a title there, and
     * any other id leaves the title empty.
     */
    private final int APPLICATION_FRAG = 1;
    private final int CONTACT_FRAG = 2;
    private final int AWARE_FRAG = 3;
    private final int SENSE_FRAG = 4;
    private final int TROUBLE_FRAG = 5;
    private final int FAQ_FRAG = 6;

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_support;
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.core_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setTitle(R.string.support_title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place when the content view is
        // inflated.
        setTheme(com.zalravex.blueairandroid.R.style.AppCompatTheme);

        super.onCreate(savedInstanceState);

        country = locationService.getCountry();
        language = Locale.getDefault().getLanguage();

        findViewById(R.id.button_contact).setOnClickListener(v -> contactClick(v));
        findViewById(R.id.button_faq).setOnClickListener(v -> faqClick(v));
        findViewById(R.id.button_trouble).setOnClickListener(v -> troubleShootClick(v));
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_support;
    }

    public void contactClick(View view) {
        // The country is read again on each tap instead of using the cached field, and the match
        // ignores case, so "CN" also opens the China contact dialog.
        if(locationService.getCountry().equalsIgnoreCase("cn")) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment temp = manager.findFragmentByTag(ContactUsChinaFragment.Companion.getTAG());

            // Dropping an earlier instance under the same tag keeps a repeated tap from leaving
            // the old dialog showing beside the new one.
            if (temp != null) {
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.remove(temp).commit();
            }

            DialogFragment helpFragment = ContactUsChinaFragment.Companion.newInstance();
            helpFragment.show(manager, ContactUsChinaFragment.Companion.getTAG());
        }
        else {
            url = getResources().getString(R.string.url_contact);
            fragmentSelect(CONTACT_FRAG, url);
        }
    }

    public void troubleShootClick(View view) {
        url = getResources().getString(R.string.url_troubleshooting);
        fragmentSelect(TROUBLE_FRAG, url);
    }

    public void faqClick(View view) {
        url = getResources().getString(R.string.url_faq);
        fragmentSelect(FAQ_FRAG, url);
    }

    public void fragmentSelect(int fragmentId, String url) {
        String title = "";

        // An empty country falls back to "se"; the field itself is overwritten, so later taps also
        // send "se".
        if (country != null && country.isEmpty() || country != null && country.equals("")) {
            country = "se";
        }

        // A title is chosen only for the three known ids; any other id shows the dialog with an
        // empty title.
        switch (fragmentId) {
            case CONTACT_FRAG:
                title = getResources().getString(R.string.support_contact);
                break;
            case TROUBLE_FRAG:
                title = getResources().getString(R.string.support_troubleshooting);
                break;
            case FAQ_FRAG:
                title = getResources().getString(R.string.support_faq);
                break;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment temp = manager.findFragmentByTag(SupportWebView.TAG);

        // Same replace-then-show step as the China contact dialog, keyed on SupportWebView.TAG.
        if (temp != null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.remove(temp).commit();
        }

        DialogFragment helpFragment = SupportWebView.newInstance(url, title, country, language);
        helpFragment.show(manager, SupportWebView.TAG);
    }
}
