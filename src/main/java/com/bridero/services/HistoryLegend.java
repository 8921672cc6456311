/*
 * Draws a pie chart of how often each distinct string appears in the "data" string list passed in
 * the intent extras. For example, ["A","B","A"] gives a slice of 2 for A and a slice of 1 for B.
 * onCreate applies the saved language and theme, inflates the layout, then calls buildPieChart.
 * buildPieChart counts the entries, styles the data set, legend and description, and draws the
 * chart. Any exception while building shows the no-records message instead.
 */
package com.bridero.services;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HistoryLegend extends AppCompatActivity {

    private SharedPreferences preferences;
    private Bundle extras;
    private LinearLayout legendLayout;
    private ArrayList<String> dataList;
    private PieChart chart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate and setContentView so the inflated
        // views use them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Locale mylocale = new Locale(preferences.getString("pref_lang", "en"));
        Locale.setDefault(mylocale);
        Configuration conf = new Configuration();
        conf.setLocale(mylocale);
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

        setTheme(new ThemeHelper(HistoryLegend.this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(HistoryLegend.this).getAccentThemeStyle(), true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_legend);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        chart = (PieChart) this.findViewById(R.id.chart);
        legendLayout = (LinearLayout) this.findViewById(R.id.legend_linearrlayout);

        extras = this.getIntent().getExtras();
        // The intent must carry a "data" string list; if the list is missing, the HashSet
        // constructor in buildPieChart throws and the no-records toast is shown.
        dataList = extras.getStringArrayList("data");

        buildPieChart();

    }

    private void buildPieChart() {

        try {
            List<PieEntry> entries = new ArrayList<>();
            // Each distinct value becomes one slice sized by its count in dataList, and
            // Collections.frequency rescans the whole list for every distinct value. Slice order
            // follows HashSet iteration, which is not fixed.
            Set<String> uniqueItems = new HashSet<>(dataList);
            for (String item : uniqueItems) {
                System.out.println(item + ": " + Collections.frequency(dataList, item));
                entries.add(new PieEntry(Collections.frequency(dataList, item), item));
            }
            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setColors(ColorTemplate.COLORFUL_COLORS);

            Description description = new Description();
            description.setText("Payment Split");
            description.setTextSize(13);
            description.setTextColor(getResources().getColor(R.color.white));

            PieData data = new PieData(dataSet);
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);

            Legend legend = chart.getLegend();
            legend.setFormSize(12f);
            legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
            legend.setTextSize(12f);
            legend.setTextColor(Color.BLACK);
            legend.setXEntrySpace(5f);
            legend.setYEntrySpace(5f);

            chart.setHoleRadius(5f);
            chart.setDescription(description);
            chart.setDrawHoleEnabled(true);
            chart.setExtraOffsets(0, 5, 0, 5);

            chart.setData(data);
            // invalidate redraws the chart so the data set by setData appears on screen.
            chart.invalidate();
            Log.e("ccode length ", String.valueOf(chart.getData().getColors().length));


        } catch (Exception ex) {

            Toast.makeText(this, this.getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

}
