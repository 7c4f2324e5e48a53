/*
 * A RadioButton with an extra custom "maxed" drawable state, so that state-list drawables and
 * colors can style it differently after setMaxed(true). The flag is merged into the drawable state
 * each time the view rebuilds that state.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zalravex.blueairandroid.R;

public class SenseSettingsButton extends RadioButton {
    /**
     * Holds the one custom state attribute that is merged in while the button is maxed.
     */
    private static final int[] STATE_MAXED = { R.attr.state_maxed };

    private boolean mIsMaxed = false;

    public SenseSettingsButton(Context context) {
        super(context);
    }

    public SenseSettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SenseSettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SenseSettingsButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot for the custom maxed state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // When the button is not maxed, the extra slot reserved above stays unused and the state
        // matches a plain RadioButton.
        if (mIsMaxed) {
            mergeDrawableStates(drawableState, STATE_MAXED);
        }

        return drawableState;
    }

    public void setMaxed(boolean maxed){
        // The drawable state is refreshed here so selectors pick up the maxed state right away.
        mIsMaxed = maxed;
        refreshDrawableState();
    }
}
