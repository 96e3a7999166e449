/*
 * Reports true only when the connectivity service exists and its active network says it is
 * connected; a missing manager or no active network gives false.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online.
 */
public class ConditionChecker {
    public static boolean check(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
