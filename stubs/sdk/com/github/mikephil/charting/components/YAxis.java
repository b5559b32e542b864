// Stand-in for MPAndroidChart's YAxis (the chart library isn't served here): a vertical axis's
// settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
