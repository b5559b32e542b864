// Stand-in for MPAndroidChart's Legend (the chart library isn't served here): the legend's
// settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
