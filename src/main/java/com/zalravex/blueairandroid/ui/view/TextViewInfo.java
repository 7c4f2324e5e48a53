/*
 * An auto-fitting text view that becomes a tap target when it is given an info layout resource: a
 * click asks a listener to show a dialog for that layout. The layout id comes from the first
 * attribute of its styleable or from setInfoLayout. The listener is set separately and can be
 * attached before or after the layout, because the click handler reads both fields only when the
 * click happens.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;

public class TextViewInfo extends AutofitTextView {
    @LayoutRes
    private int mInfoLayout;

    public interface OnShowInfoDialog {
        void showInfoDialog(@LayoutRes int infoLayout);
    }

    /**
     * Null until setOnShowDialogListener is called; clicks do nothing while it is null.
     */
    OnShowInfoDialog mListener;

    public TextViewInfo(Context context) {
        super(context);

        init(context, null);
    }

    public TextViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public TextViewInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.
                    obtainStyledAttributes(attrs, R.styleable.TextViewInfo);

            try {
                // A value of 0 means no info layout was given.
                mInfoLayout = a.getResourceId(0, 0);
            } finally {
                a.recycle();
            }
        }

        // Without a layout id no click listener is installed, so the view keeps its default click
        // behaviour.
        if (mInfoLayout != 0) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.showInfoDialog(mInfoLayout);
                    }
                }
            });
        }
    }

    @LayoutRes
    public int getInfoLayout() {
        return mInfoLayout;
    }

    public void setOnShowDialogListener(OnShowInfoDialog listener) {
        this.mListener = listener;
    }

    public void setInfoLayout(@LayoutRes int layoutInfo) {
        this.mInfoLayout = layoutInfo;

        // An earlier click listener is not removed here. It reads mInfoLayout when the click
        // happens, so it reports whatever value was set last.
        if (mInfoLayout != 0) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.showInfoDialog(mInfoLayout);
                    }
                }
            });
        }
    }
}
