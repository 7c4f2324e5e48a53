package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list that takes the height of all its rows and leaves scrolling to the screen around
 * it, for lists placed inside a scrolling page.
 */
public class HeightFitLayoutManager extends LinearLayoutManager {

    public HeightFitLayoutManager(Context context) {
        super(context, VERTICAL, false);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
