// Stand-in for ShinobiCharts' SeriesAnimation (not served): an entry animation's kind and duration in seconds.
package com.shinobicontrols.charts;

public class SeriesAnimation {
    final String kind;
    float duration;

    private SeriesAnimation(String kind) {
        this.kind = kind;
    }

    public static SeriesAnimation createTelevisionAnimation() {
        return new SeriesAnimation("television");
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
