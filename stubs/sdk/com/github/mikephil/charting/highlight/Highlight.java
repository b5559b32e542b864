// Stand-in for MPAndroidChart's Highlight (the chart library isn't served here): which value of
// which data set a chart marks.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final int dataSetIndex;
    private final int dataIndex;

    public Highlight(float x, int dataSetIndex, int dataIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.dataIndex = dataIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
