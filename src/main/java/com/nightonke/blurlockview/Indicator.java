/*
 * Row of DotViews showing how many password characters have been entered; selectedIndex counts the
 * selected dots from the left. setPasswordLength must run before the other methods because it
 * creates the dots array.
 */
package com.nightonke.blurlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixbezo.antivirus.R;

public class Indicator extends LinearLayout {

    private int selectedIndex = 0;
    private DotView[] dots;

    public Indicator(Context context) {
        super(context);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPasswordLength(int passwordLength) {
        removeAllViews();

        selectedIndex = 0;
        dots = new DotView[passwordLength];
        for (int i = 0; i < dots.length; i++) {
            DotView dotView = new DotView(getContext());
            dotView.setBackgroundResource(R.drawable.indicator_background);
            // Each dot is 30 by 30 pixels, with 20 px margins at the sides and 10 px at the top
            // and bottom.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30,30);
            params.setMargins(20,10,20,10);
            addView(dotView, params);
            dots[i] = dotView;
        }
    }

    public void selectNext() {
        // Stops at dots.length: with length 4, four calls select dots 0 to 3 and a fifth does
        // nothing; selectPrevious likewise stops at 0.
        if (selectedIndex != dots.length) {
            dots[selectedIndex++].setSelected(true);
        }
    }

    public void selectPrevious() {
        if (selectedIndex != 0) {
            dots[--selectedIndex].setSelected(false);
        }
    }

    public void clearSelection() {
        selectedIndex = 0;
        for (int i = 0; i < dots.length; i++) {
            dots[i].setSelected(false);
        }
    }
}
