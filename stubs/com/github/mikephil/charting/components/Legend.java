// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: only the members HistoryLegend calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** The list of slice colours and labels a chart draws beside itself. */
public class Legend {
    public enum LegendPosition { BELOW_CHART_LEFT }

    public float formSize = 8f;
    public LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    public float textSize = 10f;
    public int textColor = Color.BLACK;
    public float xEntrySpace = 6f;
    public float yEntrySpace = 0f;

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }
}
