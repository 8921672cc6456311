/*
 * Scroller that multiplies every duration passed to startScroll by scale, so a scale of 2 turns a
 * 250 ms scroll into 500 ms.
 */
package com.bridero.services;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

final class ScaledScroller extends Scroller {
    double scale = 1;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY,
                dx, dy,
                (int) (duration * scale));
    }
}
