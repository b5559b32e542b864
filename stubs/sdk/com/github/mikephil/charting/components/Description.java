// Stand-in for MPAndroidChart's Description (the chart library isn't served here): the chart's
// caption and where it goes.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class Description extends ComponentBase {

    private String text = "";
    private float x = Float.NaN;
    private float y = Float.NaN;
    private Paint.Align textAlign = Paint.Align.RIGHT;

    public void setText(String text) {
        this.text = text;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setTextAlign(Paint.Align align) {
        this.textAlign = align;
    }
}
