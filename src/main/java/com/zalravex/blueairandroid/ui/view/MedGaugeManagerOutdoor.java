/*
 * Switches a gauge panel between a progress, value, learning or broken state by toggling the
 * visibility of its child views and updating the text and gauge. init() must run first, because
 * every other method uses the views it looks up. The number shown in the text and the value drawn
 * on the gauge can differ when setPollutant() is used.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.views.GaugeLayout;

public class MedGaugeManagerOutdoor {
    public GaugeLayout gauge;
    private TextView gaugeLabel, gaugeVal;
    private View gaugeLayout, gaugeBroken;
    private View gaugeProgress;
    private boolean supportLowerBound = false;

    public void init(View container) {
        gauge = container.findViewById(R.id.gauge);

        gaugeLabel = container.findViewById(R.id.gauge_measure);
        gaugeVal = container.findViewById(R.id.gauge_measure_val);
        gaugeBroken = container.findViewById(R.id.gauge_broken);
        gaugeProgress = container.findViewById(R.id.gauge_progress);
        gaugeLayout = container.findViewById(R.id.gauge_measure_layout);

        // When the value view is a LowerBoundedTextView, values below its bound are shown as the
        // bound with a "<" symbol.
        supportLowerBound = (gaugeVal instanceof LowerBoundedTextView);
    }

    private void _setAqi(int aqi) {
        _setValues(aqi, aqi);
    }

    /**
     * aqi drives only the gauge drawing, and measure drives only the text.
     */
    private void _setValues(int aqi, int measure) {
        if (supportLowerBound)
            ((LowerBoundedTextView)gaugeVal).setBoundedValue(measure);
        else
            gaugeVal.setText( "" + measure);

        gauge.setGaugeValue(aqi);
    }

    /**
     * Shows a dash placeholder with fixed colours; the gauge value is left as it was.
     */
    public void setLearning(Context context) {
        gaugeVal.setText( "\u2500");
        gaugeBroken.setVisibility(View.GONE);
        gaugeProgress.setVisibility(View.GONE);
        gaugeLayout.setVisibility(View.VISIBLE);
        gaugeVal.setTextColor(context.getResources().getColor(R.color.blue));
        gaugeLabel.setTextColor(context.getResources().getColor(R.color.light_gray));
    }

    /**
     * Shows the progress view and sets the gauge and the text to 0.
     */
    public void reset() {
        gaugeLayout.setVisibility(View.GONE);
        gaugeLayout.setVisibility(View.GONE);
        gaugeBroken.setVisibility(View.GONE);
        gaugeProgress.setVisibility(View.VISIBLE);

        _setAqi(0);
    }

    public void setAqi(int aqi) {
        gaugeBroken.setVisibility(View.GONE);
        gaugeProgress.setVisibility(View.GONE);
        gaugeLayout.setVisibility(View.VISIBLE);
        _setAqi(aqi);
    }

    public void setPollutant(int aqi, int measure) {
        gaugeBroken.setVisibility(View.GONE);
        gaugeProgress.setVisibility(View.GONE);
        gaugeLayout.setVisibility(View.VISIBLE);
        _setValues(aqi, measure);
    }

    public void setBroken(){
        gaugeLayout.setVisibility(View.GONE);
        gaugeProgress.setVisibility(View.GONE);
        gaugeBroken.setVisibility(View.VISIBLE);
        _setAqi(0);
    }

    /**
     * The broken state is read back from the view's visibility, with no separate flag.
     */
    public boolean isBroken() {
        return gaugeBroken.getVisibility() == View.VISIBLE;
    }

    public void setLabel(String text) {
        gaugeLabel.setText(text);
    }
}
