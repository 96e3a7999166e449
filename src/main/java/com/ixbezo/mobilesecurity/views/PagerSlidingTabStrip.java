/*
 * A horizontal strip of text tabs, one per page of a ViewPager. setViewPager builds the tabs from
 * the adapter's titles and wires their clicks to the pager; the pager's page changes then recolour
 * the tabs, and an optional listener hears clicks on the tab already shown. setViewPager needs the
 * pager's adapter to be set already, and must come before setTypeface, which only touches tabs
 * that exist.
 */
package com.ixbezo.mobilesecurity.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page title of a ViewPager. A tab click selects its page, or reports a reselection
 * when its page is already shown; the selected tab is drawn white, the others grey.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    private OnTabReselectedListener reselectedListener;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the container stretch to the strip's width when the tabs are narrower, so the
        // weighted tabs can share that width.
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Drops tabs from an earlier call, so each page has exactly one tab.
        tabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compared before setCurrentItem: afterwards the current item would always
                    // equal position, and every click would look like a reselection.
                    if (PagerSlidingTabStrip.this.pager.getCurrentItem() == position && reselectedListener != null) {
                        reselectedListener.onTabReselected(position);
                    }
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives each tab an equal share, e.g. three tabs each take a
            // third.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors();
            }
        });
        // Colours the tabs once now, since onPageSelected only fires on later page changes.
        updateTabColors();
    }

    private void updateTabColors() {
        // Reads the pager's current item on each call, so setViewPager must have run; e.g. with
        // three tabs and page 1 shown, tabs 0 and 2 turn light grey.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == pager.getCurrentItem() ? Color.WHITE : Color.LTGRAY);
        }
    }

    public void setTypeface(Typeface typeface, int style) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface, style);
        }
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        this.reselectedListener = listener;
    }
}
