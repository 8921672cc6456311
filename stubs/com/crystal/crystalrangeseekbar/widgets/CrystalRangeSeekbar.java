// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), which no registry here serves:
// a bar between a minimum and a maximum with two thumbs; dragging a thumb reports the chosen range.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0, maxValue = 100;
    private float selectedMin = 0, selectedMax = 100;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;

    /**
     * Besides what View itself reads, XML attributes such as limits, colours and thumb drawables
     * are ignored here. The library's widget reads its own styleable attributes for these, but
     * this stub always draws a light grey bar with fixed-colour round thumbs.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(48);
    }

    public void setMinValue(float value) {
        minValue = value;
        selectedMin = value;
        report();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        selectedMax = value;
        report();
    }

    /** The listener hears the current range at once and again after every move of a thumb. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        if (listener != null) {
            listener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
        }
    }

    private float toX(float value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float span = maxValue - minValue;
        return getPaddingLeft() + (span <= 0 ? 0 : (value - minValue) / span * width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return false;
        }
        float value = minValue + Math.max(0, Math.min(1, (event.getX() - getPaddingLeft()) / width)) * (maxValue - minValue);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingMin = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax);
        }
        if (draggingMin) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        report();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(6);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, paint);
        paint.setColor(Color.rgb(0x00, 0xAC, 0xC1));
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        canvas.drawCircle(toX(selectedMin), y, 16, paint);
        canvas.drawCircle(toX(selectedMax), y, 16, paint);
    }
}
