package com.ixbezo.mobilesecurity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixbezo.antivirus.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric keeps static fields from one test to the next in one JVM, while Android starts each
 * app in a fresh process. freshProcess() clears the singletons and static state that the app keeps,
 * so each test starts as a new process would.
 */
public final class AppTestSupport {
    private static final String[][] STATICS = {
            {"com.ixbezo.mobilesecurity.cache.ScanListDatabase", "instance"},
            {"com.ixbezo.mobilesecurity.cache.ScanListDatabase", "database"},
            {"com.ixbezo.mobilesecurity.database.history.HistoryDatabase", "instance"},
            {"com.ixbezo.mobilesecurity.database.history.HistoryDatabase", "myWritableDB"},
            {"com.ixbezo.mobilesecurity.database.applock.AppLockDatabase", "instance"},
            {"com.ixbezo.mobilesecurity.database.sync.SyncDatabase", "instance"},
            {"com.ixbezo.mobilesecurity.database.AbstractDatabaseHelper", "userId"},
            {"com.ixbezo.mobilesecurity.securemode.applock.AppLockService", "lastUnlockedPackage"},
    };

    public static void freshProcess() throws Exception {
        for (String[] entry : STATICS) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field syncInProgress = Class.forName("com.ixbezo.mobilesecurity.util.ListSyncManager").getDeclaredField("syncInProgress");
        syncInProgress.setAccessible(true);
        ((AtomicBoolean) syncInProgress.get(null)).set(false);
        Field fileProviderRoots = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        com.ixbezo.mobilesecurity.securemode.applock.AppLockService.getLockedPackages().clear();
        com.ixbezo.mobilesecurity.securemode.applock.TopPackageWatcher.lastTopPackage = "";
        com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends.currentPackage = "";
        com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends.unlockedPackage = "";
    }

    /**
     * Runs the main looper until condition holds, for background work that reports back to it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Presses the digits of code on the lock screen's keypad.
     */
    public static void type(Activity activity, String code) {
        ViewGroup keypad = activity.findViewById(R.id.blur_lock_keypad);
        for (char digit : code.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                Button key = (Button) keypad.getChildAt(i);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
    }

    /**
     * Installs an app on the device, its apk at sourceDir (or none).
     */
    public static void install(Context context, String packageName, CharSequence label, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
