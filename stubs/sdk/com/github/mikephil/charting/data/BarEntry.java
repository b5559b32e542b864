// Stand-in for MPAndroidChart's BarEntry (the chart library isn't served here): one bar, at x
// with height y.
package com.github.mikephil.charting.data;

public class BarEntry {

    private final float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
