/*
 * Reports true only when every permission in PERMISSIONS is granted to the app, checking them in
 * turn and stopping at the first one that is not.
 */
package com.ixbezo.mobilesecurity.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Whether the permissions that the backup needs are granted.
 */
public class PermissionChecker {
    /**
     * Both entries must be granted; adding one here makes hasPermissions require it as well.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
