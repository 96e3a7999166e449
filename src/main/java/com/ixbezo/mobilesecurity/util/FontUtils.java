/*
 * Walks a view tree recursively and replaces the typeface of each TextView leaf with a font loaded
 * from the app assets. It picks the regular, bold, italic or bold-italic file to match the view's
 * current style. Each call catches its own exceptions, so a missing asset skips only that view,
 * and the parent loop goes on to its siblings.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("all")
public class FontUtils {
    public static void applyCustomFonts(Context context, View root) {
        try {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyCustomFonts(context, viewGroup.getChildAt(i));
                }
            } else if (root instanceof TextView || root instanceof Button) {
                TextView tv = ((TextView) root);
                // A view with no typeface gets the regular file.
                Typeface old = tv.getTypeface();
                if(old != null) {
                    if (old.isBold() && !old.isItalic()) {
                        // Each match loads the asset again; no typeface is cached between views.
                        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "UTM AvoBold.ttf"));
                    } else if (!old.isBold() && old.isItalic()) {
                        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "UTM AvoItalic.ttf"));
                    } else if (old.isBold() && old.isItalic()) {
                        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "UTM AvoBold_Italic.ttf"));
                    } else
                        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "UTM Avo.ttf"));
                }else
                    tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "UTM Avo.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
