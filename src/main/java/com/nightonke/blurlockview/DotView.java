/*
 * Password dot that cross-fades between a selected and an unselected child view. setSelected
 * animates only on an actual change. It cancels any running pair of animators first and starts
 * both 300 ms alpha animations from fixed values, so a rapid toggle never leaves two animations
 * fighting over the same view.
 */
package com.nightonke.blurlockview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixbezo.antivirus.R;

public class DotView extends FrameLayout {
    private boolean selected = false;
    private View selectedView;
    private View unselectedView;
    private ObjectAnimator selectedAnimator;
    private ObjectAnimator unselectedAnimator;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates dot_view into this layout, which must supply children with the ids selected and
        // unselected.
        LayoutInflater.from(context).inflate(R.layout.dot_view, this, true);

        selectedView = findViewById(R.id.selected);
        unselectedView = findViewById(R.id.unselected);
        resetAlphas();
    }

    @Override
    public void setSelected(boolean selected) {
        // XOR is true only when the new value differs, so repeated calls with the same value do
        // nothing.
        if (this.selected ^ selected) {
            this.selected = selected;
            if (selected) {
                // Alphas are snapped to the start values so an interrupted fade restarts from a
                // fixed point instead of from the partial alpha.
                selectedView.setAlpha(0f);
                unselectedView.setAlpha(1f);

                if (selectedAnimator != null)
                    selectedAnimator.cancel();
                if (unselectedAnimator != null)
                    unselectedAnimator.cancel();
                selectedAnimator = ObjectAnimator.ofFloat(selectedView, "alpha", 0f, 1f);
                selectedAnimator.setDuration(300);
                selectedAnimator.start();

                unselectedAnimator = ObjectAnimator.ofFloat(unselectedView, "alpha", 1f, 0f);
                unselectedAnimator.setDuration(300);
                unselectedAnimator.start();
            } else {
                selectedView.setAlpha(1f);
                unselectedView.setAlpha(0f);

                if (selectedAnimator != null)
                    selectedAnimator.cancel();
                if (unselectedAnimator != null)
                    unselectedAnimator.cancel();
                selectedAnimator = ObjectAnimator.ofFloat(selectedView, "alpha", 1f, 0f);
                selectedAnimator.setDuration(300);
                selectedAnimator.start();

                unselectedAnimator = ObjectAnimator.ofFloat(unselectedView, "alpha", 0f, 1f);
                unselectedAnimator.setDuration(300);
                unselectedAnimator.start();
            }
        }
    }

    /**
     * Shows the unselected look at once, without animation; the constructor uses it to set the
     * initial state.
     */
    public void resetAlphas() {
        selectedView.setAlpha(0f);
        unselectedView.setAlpha(1f);
    }
}
