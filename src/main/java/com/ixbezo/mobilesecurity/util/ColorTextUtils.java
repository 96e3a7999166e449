/*
 * Wraps text in an HTML font tag whose colour is the RGB part of an int colour.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;

@SuppressWarnings("all")
public class ColorTextUtils {
    public static String colorize(String text,int color) {
        // Masking drops alpha, so 0x80FF0000 becomes #FF0000.
        return  String.format("<font color=\"%s\">%s</font>", String.format("#%06X", (0xFFFFFF & color)), text);
    }

    public static String colorizeResource(String text, int colorRes, Context context) {
        try {
            // On any failure, such as an unknown resource id, the text comes back unwrapped.
            int color = context.getResources().getColor(colorRes);
            text = String.format("<font color=\"%s\">%s</font>", String.format("#%06X", (0xFFFFFF & color)), text);
        } catch (Exception e) {
        }
        return text;
    }
}
