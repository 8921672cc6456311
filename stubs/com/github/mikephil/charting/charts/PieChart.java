// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: only the members HistoryLegend calls.
// The chart draws one slice per entry, sized by its share of the total, with a hole, the values, the
// description and a legend of labels below the pie.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

/**
 * This view does not handle touch, so slices cannot be rotated or highlighted as they can on
 * MPAndroidChart's PieChart.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private PieData data;
    private float holeRadius = 50f;
    private boolean drawHole = true;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = dp(left);
        offsetTop = dp(top);
        offsetRight = dp(right);
        offsetBottom = dp(bottom);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data or no entries, this stub draws nothing. MPAndroidChart draws its no-data
        // text instead.
        if (data == null || data.count() == 0) {
            return;
        }
        float legendRow = dp(legend.textSize) + dp(legend.yEntrySpace);
        float legendHeight = legendRow * data.count();
        float width = getWidth() - offsetLeft - offsetRight;
        float height = getHeight() - offsetTop - offsetBottom - legendHeight;
        float radius = Math.max(0, Math.min(width, height) / 2f);
        float cx = offsetLeft + width / 2f, cy = offsetTop + height / 2f;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = 0;
        for (int i = 0; i < data.count(); i++) {
            total += data.value(i);
        }
        float start = -90;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(data.valueTextSize));
        for (int i = 0; i < data.count(); i++) {
            float sweep = total == 0 ? 0 : data.value(i) / total * 360f;
            paint.setColor(data.color(i));
            canvas.drawArc(box, start, sweep, true, paint);
            double middle = Math.toRadians(start + sweep / 2);
            paint.setColor(data.valueTextColor);
            canvas.drawText(String.valueOf(data.value(i)), cx + (float) Math.cos(middle) * radius * 0.7f,
                    cy + (float) Math.sin(middle) * radius * 0.7f, paint);
            start += sweep;
        }
        // Only the white hole is drawn here. By default, MPAndroidChart also draws a translucent
        // ring around the hole.
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(dp(description.textSize));
        paint.setColor(description.textColor);
        canvas.drawText(description.text, getWidth() - offsetRight, getHeight() - offsetBottom - legendHeight, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(dp(legend.textSize));
        for (int i = 0; i < data.count(); i++) {
            float y = getHeight() - offsetBottom - legendHeight + legendRow * (i + 1);
            paint.setColor(data.color(i));
            canvas.drawRect(offsetLeft, y - dp(legend.formSize), offsetLeft + dp(legend.formSize), y, paint);
            paint.setColor(legend.textColor);
            canvas.drawText(data.label(i), offsetLeft + dp(legend.formSize) + dp(legend.xEntrySpace), y, paint);
        }
    }
}
