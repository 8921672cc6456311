/*
 * Page indicator that rebuilds its dots from a ViewPager's adapter count and keeps the marked dot
 * in step through a page-change listener. select re-draws every dot on each change.
 */
package com.bridero.services;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/** A row of dots under a ViewPager, one a page, the current page's dot marked. */
public class DotsIndicator extends LinearLayout {
    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        // With no adapter the row stays empty.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(4, 0, 4, 0);
            addView(dot);
        }
        // Marks the starting page; a position beyond the dot count marks none.
        select(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        // Every dot is reset on each call, so only one dot is ever selected at a time.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position
                    ? R.drawable.circle_indicator_selected : R.drawable.circle_indicator_unselected);
        }
    }
}
