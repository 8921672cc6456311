// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: only the members HistoryLegend calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie and the colours they take in turn. */
public class PieDataSet {
    final List<PieEntry> entries;
    final String label;
    int[] colors = {0xFF00ACC1};

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }
}
