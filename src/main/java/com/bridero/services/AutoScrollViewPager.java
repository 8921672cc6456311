/*
 * Auto-scrolling banner pager driven by one Runnable posted on a main-thread Handler. Each run of
 * turnPage may move the pager one page and then always posts itself again, so the chain runs until
 * it is removed. startAutoScroll and stopAutoScroll flip the autoScroll flag and add or remove
 * that chain. dispatchTouchEvent uses stoppedByTouch to restart only the scrolling a touch itself
 * paused.
 */
package com.bridero.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that turns its own pages every interval: the home screen's banner. With cycle on it
 * wraps from the last page to the first; with stopScrollWhenTouch on, a touch pauses it until the
 * finger lifts.
 */
public class AutoScrollViewPager extends ViewPager {
    /**
     * Bound to the main looper, so turnPage always runs on the UI thread where setCurrentItem must
     * be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between page turns; a new value takes effect at the next post.
     */
    private long interval = 1500;
    private boolean cycle = true;
    private boolean borderAnimation = true;
    private boolean stopScrollWhenTouch = true;
    private boolean autoScroll = false;
    private boolean stoppedByTouch = false;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            // With no adapter or a single page there is nothing to turn, but the runnable still
            // reposts, so scrolling resumes once pages appear.
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                int next = getCurrentItem() + 1;
                if (next < getAdapter().getCount()) {
                    setCurrentItem(next, true);
                } else if (cycle) {
                    // Wrapping to page 0 uses borderAnimation, so the jump back can be made
                    // without the smooth scroll across every page.
                    setCurrentItem(0, borderAnimation);
                }
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps a single chain; calling start twice would otherwise post two
        // runnables and turn pages twice per interval.
        handler.removeCallbacks(turnPage);
        handler.postDelayed(turnPage, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(turnPage);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            // Only pauses if scrolling was on, so a touch on a stopped pager does not later start
            // it.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending turn so the self-reposting runnable stops once the view leaves the
        // window.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
