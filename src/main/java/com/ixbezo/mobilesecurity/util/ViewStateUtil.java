/*
 * View helpers for enabled state: an on/off button whose word and colour follow a flag, a
 * recursive enable or disable with dimming, and a centred title view.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbezo.antivirus.R;

public class ViewStateUtil {

    /**
     * An on/off button: its word and colour follow the state.
     */
    public static void setViewEnabled(Context context, View view, boolean on) {
        // Only a TextView gets the ON/OFF word; any other view still gets the background colour.
        if (view instanceof TextView) {
            ((TextView) view).setText(context.getString(on ? R.string.on_upper : R.string.off_upper));
        }
        view.setBackgroundColor(context.getResources().getColor(on ? R.color.text_green : R.color.bg_gray1));
    }

    /**
     * Enables or disables a view and all it holds, dimmed while disabled.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        applyEnabledState(view, enabled);
        // Alpha is set on the root only; since a view's alpha applies to everything it draws, its
        // children are dimmed with it.
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Walks the tree depth first, so every descendant, not only the direct children, takes the
     * same flag; no alpha is set here.
     */
    public static void applyEnabledState(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyEnabledState(group.getChildAt(i), enabled);
            }
        }
    }

    public static TextView createTitleView(Context context, String title) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        return titleView;
    }
}
