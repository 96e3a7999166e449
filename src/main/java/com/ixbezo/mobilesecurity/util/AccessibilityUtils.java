/*
 * Static checks on device state: whether an accessibility service is listed in the secure
 * settings, whether a given service class is running, plus a date formatter.
 */
package com.ixbezo.mobilesecurity.util;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessibilityUtils {

    /**
     * Whether id ("package/service class") is among the enabled accessibility services.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, String id) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        // The setting holds service ids joined by ':', e.g. "a/.X:b/.Y" splits into "a/.X" and
        // "b/.Y", each compared with id ignoring case.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String service : splitter) {
            if (service.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match needs the same fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String formatTime(long time, String pattern) {
        // A new SimpleDateFormat per call, using the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
