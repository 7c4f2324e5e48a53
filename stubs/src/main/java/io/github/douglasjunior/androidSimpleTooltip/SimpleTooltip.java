// Stand-in for SimpleTooltip (not served): a PopupWindow that shows the text in the given content
// view (or a plain TextView) below the anchor for Gravity.BOTTOM, else above it. It draws no overlay
// and no animation.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private final PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        View content = builder.contentView;
        TextView textView = content == null ? new TextView(builder.context) : (TextView) content.findViewById(builder.textViewId);
        textView.setText(builder.text);
        popup = new PopupWindow(content == null ? textView : content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setTouchInterceptor((v, event) -> {
            if (builder.dismissOnInsideTouch && event.getAction() == MotionEvent.ACTION_DOWN) popup.dismiss();
            return false;
        });
    }

    public void show() {
        View anchor = builder.anchorView;
        if (builder.gravity == Gravity.BOTTOM) {
            popup.showAsDropDown(anchor);
        } else {
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.showAsDropDown(anchor, 0, -(anchor.getHeight() + content.getMeasuredHeight()));
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private View contentView;
        private int textViewId;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder contentView(View contentView, int textViewId) {
            this.contentView = contentView;
            this.textViewId = textViewId;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        /**
         * The library's build checks that a context and an anchor view were given and throws
         * IllegalArgumentException otherwise; this stub builds without checking, so a missing
         * anchor only shows up when show uses it.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
