/*
 * A ViewPager whose page swiping can be turned off: when swipable is false, both touch hooks
 * return false, so the pager neither intercepts nor handles touches and child views still receive
 * them.
 */
package com.ixbezo.mobilesecurity.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LQViewPager extends ViewPager {

	public LQViewPager(Context context) {
		super(context);
	}

	public LQViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Defaults to true, which keeps normal ViewPager swiping.
	 */
	private boolean swipable = true;
	
	public void setSwipable(boolean sw) {
		this.swipable = sw;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    return swipable ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    return swipable ? super.onTouchEvent(ev) : false;
	}
}
