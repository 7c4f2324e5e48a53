/*
 * Fills in CoreActivity's hooks for the layout, the toolbar title and the screen name, then writes
 * the version name into the layout's version text.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zalravex.blueairandroid.BuildConfig;
import com.zalravex.blueairandroid.R;

/**
 * Drawer screen that shows the app's name and version.
 */
public class AboutActivity extends CoreActivity {

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_about;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.title_about);
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The version text is looked up only after super.onCreate; BuildConfig.VERSION_NAME
        // becomes the argument of the about_version format string.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.about_version))
                .setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
