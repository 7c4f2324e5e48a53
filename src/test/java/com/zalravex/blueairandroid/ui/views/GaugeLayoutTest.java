/*
 * Draws the outdoor gauge for an AQI of 120 into a real bitmap and checks that the pixel at the
 * start of its arc has the third colour of the app's band array. NATIVE graphics mode makes the
 * drawing produce real pixels for getPixel to read.
 */
package com.zalravex.blueairandroid.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.zalravex.blueairandroid.AppTestRunner;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.view.MedGaugeManagerOutdoor;
import com.zalravex.blueairandroid.ui.view.StationSummaryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugeLayoutTest {

    @Test
    public void theStationGaugeDrawsItsArcInTheBandOfTheValue() {
        StationSummaryView station = new StationSummaryView(new ContextThemeWrapper(
                Robolectric.buildActivity(Activity.class).setup().get(), R.style.Theme_AppCompat_Light));
        MedGaugeManagerOutdoor gauge = new MedGaugeManagerOutdoor();
        gauge.init(station);
        gauge.setAqi(120); // between the thresholds 100 and 150: the third band

        int[] bands = station.getResources().getIntArray(R.array.gauge_band_colors_outdoor);
        // Compared as hex strings so a failure shows two readable colours.
        assertEquals(Integer.toHexString(bands[2]), Integer.toHexString(arcStartColour(gauge.gauge)));
    }

    /** The colour just clockwise of 12 o'clock, in the middle of the arc's stroke. */
    private static int arcStartColour(View gauge) {
        int size = 100;
        // Measured and laid out at exactly 100 by 100, so x = 53 is 3 px clockwise of top centre
        // and y equals the stroke width in pixels.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        int stroke = gauge.getResources().getDimensionPixelSize(R.dimen.aware_active_stroke);
        return bitmap.getPixel(size / 2 + 3, stroke);
    }
}
