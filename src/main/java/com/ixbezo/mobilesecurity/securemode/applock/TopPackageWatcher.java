/*
 * Decides, for each package AppLockService reports in front, whether to show UnLockedActivity. It
 * compares the package with the last unlocked package and with its own static lastTopPackage,
 * which AppLockService also reads as a fallback. It then checks the package against the service's
 * locked list, so the prompt fires only when the front package changes to a locked one.
 */
package com.ixbezo.mobilesecurity.securemode.applock;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class TopPackageWatcher {
    // Last top package seen by the watcher
    public static String lastTopPackage = "";
    private Context context;

    public TopPackageWatcher(Context context) {
        this.context = context;
    }

    public void checkTopPackage(String topPackageName) {
        synchronized (this) {
            String lastPackage = AppLockService.getLastUnlockedPackage();
            Log.d("Last Package: ", "lastUnlockedPackage " + lastPackage);
            // The package the user just unlocked stays open without a new prompt.
            if (topPackageName.equals(lastPackage)) {
                return;
            }
            // Any other app in front, except this app's own screens, ends the unlock. For example,
            // unlock "a", switch to the launcher, then return to "a": the unlock was cleared and
            // "a" differs from the launcher, so the prompt shows again.
            if (!topPackageName.equals(context.getPackageName())) {
                AppLockService.setLastUnlockedPackage("");
            }
            Log.d("comingPackage: ", topPackageName);
            // Comparing with the previous front package keeps a locked app that stays in front
            // from being prompted on every poll.
            if (!topPackageName.equals(lastTopPackage)) {
                lastTopPackage = topPackageName;
                Log.d("Last Package: ", "Top package changed: " + lastTopPackage);
                // if the top package is protected
                if (isLockedPackage(lastTopPackage)) {
                    //Prompt for password
                    Intent unLockIntent = new Intent(context, UnLockedActivity.class);
                    unLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    unLockIntent.putExtra("APP_LOCK_TOP_PACKAGE", lastTopPackage);
                    context.startActivity(unLockIntent);
                }
            }
        }
    }

    private boolean isLockedPackage(String packageName) {
        boolean result = false;
        ArrayList<String> lockedPackages = AppLockService.getLockedPackages();
        for (String lockedPackage : lockedPackages) {
            if (lockedPackage.equals(packageName)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
