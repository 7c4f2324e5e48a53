package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's icon with longer and thicker bars, for large screens.
 */
public class HamburgerDrawable extends DrawerArrowDrawable {
    private static final float SCALE = 1.25f;

    public HamburgerDrawable(Context context) {
        super(context);
        setBarLength(getBarLength() * SCALE);
        setBarThickness(getBarThickness() * SCALE);
        setGapSize(getGapSize() * SCALE);
    }
}
