/*
 * Broadcast receiver that restores app state when it fires. It initializes PreferenceStore from
 * the application context, passes the stored user ID to the database helper, and restarts the
 * app-lock accessibility service if the system lists it as enabled.
 */
package com.ixbezo.mobilesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbezo.mobilesecurity.database.AbstractDatabaseHelper;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.util.AccessibilityUtils;
import com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends;

public class RebootReceiver extends BroadcastReceiver {

    public RebootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // PreferenceStore is initialized here before any read, so the receiver does not depend on
        // another component having done it.
        PreferenceStore.init(context.getApplicationContext());
        PreferenceStore.getValue("USER_ID", "123456789");
        AbstractDatabaseHelper
                .setUserId(PreferenceStore.getValue(
                        "USER_ID",
                        "123456789"));

        boolean isAccessibilityServiceOn = PreferenceStore
                .getValue("SecureModeActivity.AppLock.Method.Accessibility",
                        false);
        boolean isSecureModeOn = PreferenceStore.getValue(
                "SecureModeActivity.SECURE_MODE_ON", true);
        if (isSecureModeOn && isAccessibilityServiceOn) {

        }

        // The service is checked under two component-name forms, the full class name and a short
        // form with a leading dot, and is started with the app-lock start action if either is
        // enabled.
        if (AccessibilityUtils.isAccessibilityServiceEnabled(context, "com.ixbezo.antivirus/com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends")
                || AccessibilityUtils.isAccessibilityServiceEnabled(context, "com.ixbezo.mobilesecurity.securemode.applock/.AccessibilityServiceMethod.AccessibilityServiceExtends")) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), AccessibilityServiceExtends.class);
            serviceIntent.setAction("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE");
            context.startService(serviceIntent);
        }
    }
}
