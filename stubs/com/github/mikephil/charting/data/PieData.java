// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: only the members HistoryLegend calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

/** What a PieChart draws: one data set, with the size and colour of the value texts. */
public class PieData {
    public final PieDataSet dataSet;
    public float valueTextSize = 13f;
    public int valueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int[] getColors() {
        return dataSet.colors;
    }

    /** The slices' sizes, labels and colours, for the chart. */
    public int count() {
        return dataSet.entries.size();
    }

    public float value(int i) {
        return dataSet.entries.get(i).value;
    }

    public String label(int i) {
        return dataSet.entries.get(i).label;
    }

    public int color(int i) {
        return dataSet.colors[i % dataSet.colors.length];
    }
}
