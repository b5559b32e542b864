// Stand-in for MPAndroidChart's BarData (the chart library isn't served here): the data sets a
// bar chart shows, with the bar width and value text size.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float valueTextSize = 10f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}
