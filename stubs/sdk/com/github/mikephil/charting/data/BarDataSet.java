// Stand-in for MPAndroidChart's BarDataSet (the chart library isn't served here): a labelled
// series of bars and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int highLightColor = Color.BLACK;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }
}
