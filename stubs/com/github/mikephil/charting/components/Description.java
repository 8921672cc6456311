// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: only the members HistoryLegend calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** The text a chart writes in its corner. */
public class Description {
    public String text = "";
    public float textSize = 12f;
    public int textColor = Color.BLACK;

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
