/*
 * Draws an image button over a filled circle with a translucent ring that grows when pressed and
 * shrinks when released. Sizes come from onSizeChanged, colors and stroke width from initView and
 * its optional XML attributes, and setPressed drives an ObjectAnimator that writes progress
 * through setAnimationProgress, which redraws. onDraw paints the ring, then the fill, then the
 * image on top.
 */
package com.bridero.services;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A customized {@link ImageView} drawn over a filled circle with a translucent outline ring
 */
public class Circle_button extends AppCompatImageView {

    /**
     * Extra ring radius in pixels, animated between 0 and strokeWidth.
     */
    private float progress;
    private int centerX;
    private int centerY;

    /**
     * Both are recomputed on every size change; innerRadius sits one and a half stroke widths
     * inside outerRadius.
     */
    private int outerRadius;
    private int innerRadius;

    private int strokeWidth;
    private int color = Color.BLACK;
    /**
     * The fill color while pressed: each RGB channel of color raised by 10, capped at 255.
     */
    private int pressedColor;

    private Paint fillPaint;
    private Paint strokePaint;
    private ObjectAnimator animator;

    public Circle_button(Context context) {
        super(context);
        initView(context, null);
    }

    public Circle_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public Circle_button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Pressing animates from the current progress up to strokeWidth, so a press during a shrink
     * starts from where it is; release always runs from strokeWidth down to 0.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? pressedColor : color);
        }
        if (pressed) {
            animator.setFloatValues(progress, strokeWidth);
            animator.start();
        } else {
            animator.setFloatValues(strokeWidth, 0f);
            animator.start();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first so the fill covers its inner half, and super.onDraw last so the
        // image sits above both circles.
        canvas.drawCircle(centerX, centerY, progress + innerRadius, strokePaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;

        // For a 100x80 view with an 8px stroke: outerRadius 40, innerRadius 40-8-4 = 28 and fill
        // radius 32; at full press the ring's radius is 36 and the 8px stroke spans 32 to 40,
        // reaching the view's edge.
        outerRadius = Math.min(w, h) / 2;
        innerRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    /**
     * The animator finds this setter by the property name "animationProgress".
     */
    public void setAnimationProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void setColor(int color) {
        this.color = color;
        // Alpha stays as it was; red 250 becomes 255 through the cap, not 260.
        pressedColor = Color.argb(
                Math.min(255, Color.alpha(color)),
                Math.min(255, Color.red(color) + 10),
                Math.min(255, Color.green(color) + 10),
                Math.min(255, Color.blue(color) + 10));
        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // The ring uses the same color at alpha 75 of 255, so it reads as a faint halo.
        strokePaint.setAlpha(75);
        invalidate();
    }

    private void initView(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // 4dp in pixels is the default, replaced below when the XML gives a stroke width.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        int color = Color.BLACK;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Circle_button);
            // Attribute index 0 is the color and index 1 the stroke width, both falling back to
            // the defaults.
            color = ta.getColor(0, Color.BLACK);
            strokeWidth = (int) ta.getDimension(1, strokeWidth);
            ta.recycle();
        }
        setColor(color);

        // Set after the attributes are read so a custom width from XML reaches the ring paint.
        strokePaint.setStrokeWidth(strokeWidth);
        // Retrieve the system's default "short" animation time.
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Starts as 0 to 0; setPressed replaces the values before each start.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);

        animator.setDuration(animTime);
    }

}
