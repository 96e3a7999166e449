/*
 * Converts dp to pixels with the screen density, e.g. 5dp at density 1.5 is 7.5px, which dpToPxInt
 * rounds to 8.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPxInt(Context context, int dp) {
        return Math.round(dpToPx(context, dp));
    }
}
