/*
 * Shows a fixed string in a simple list row: it inflates the test layout and sets the text view
 * once, logging the string.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;

public class TestViewHolder extends RecyclerView.ViewHolder {
    static final String LOG_TAG = TestViewHolder.class.getSimpleName();

    private TextView textView;

    public static View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_test, parent, false);
    }

    public static TestViewHolder newInstance(ViewGroup parent, String s) {
        View rootView = createView(parent);
        TestViewHolder holder = new TestViewHolder(rootView, s);
        return holder;
    }

    /**
     * The text is set only at construction and there is no bind method, so a reused instance keeps
     * its first string.
     */
    public TestViewHolder(View rootView, String s) {
        super(rootView);

        textView = (TextView) rootView.findViewById(R.id.text);
        Log.d(LOG_TAG, "setText " + s);
        textView.setText(s);

    }

}
