/*
 * Watches window-state-change accessibility events, resolves each one's package and class name to
 * an installed activity through PackageManager, and opens LockScreen when a newly foregrounded app
 * is in the locked list loaded from AppLockDatabase. The static fields currentPackage and
 * unlockedPackage carry state between events: the first keeps an app from being checked again
 * while it stays in front, and the second, set by a local broadcast after an unlock, skips checks
 * for that package. onCreate sends a stop action to AppLockService, registers the broadcast
 * receiver and sets a preference flag, and onDestroy undoes each of these.
 */
package com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockPrefs;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockScreen;
import com.ixbezo.mobilesecurity.securemode.applock.AppLockService;

import java.util.ArrayList;

public class AccessibilityServiceExtends extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener{
    private AppLockDatabase appRepository;
    /**
     * Package last seen in front. An event is checked against the lock list only when its package
     * differs from this value, so moving between activities of one app never locks it again.
     */
    public static String currentPackage = "";
    /**
     * Package reported as unlocked by the lock screen. Events for it are skipped until some other
     * app, not this one, comes to the front.
     */
    public static String unlockedPackage = "";
    /**
     * Cache used by isPackageLocked; null until the first check.
     */
    ArrayList<String> lockedAppList;
    private ArrayList<String> lockedPackages = new ArrayList<String>();
    /**
     * Set by onStartCommand from START and STOP actions; while false, every event is ignored.
     */
    public boolean serviceRunning = true;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
                serviceRunning &&
                event.getPackageName() != null && event.getClassName() != null && event.getPackageName().length() != 0 && event.getClassName().length() != 0) {

            /*此处packageName用来保存应用包名，className用来保存打开的activity*/
            ComponentName componentName = new ComponentName(
                    event.getPackageName().toString(),
                    event.getClassName().toString()
            );

            // A class name that is not an installed activity gives null here, and the event is
            // dropped.
            ActivityInfo activityInfo = queryActivityInfo(componentName);

            if (activityInfo != null) {

                String packageNameStr = activityInfo.applicationInfo.packageName;

                if (!packageNameStr.equals(unlockedPackage)) {

                    /*判断打开的应用是否为自己*/
                    if (!packageNameStr.equals(getPackageName())) {
                        // Our own package is left out so that opening the lock screen does not
                        // clear a recorded unlock.
                        unlockedPackage = "";
                    }

                    if (!packageNameStr.equals(currentPackage)) {

                        currentPackage = packageNameStr;

                        // Example: going from unlocked app A to locked app B sets currentPackage
                        // to B; B is in the list, and the last unlocked app is A, so the lock
                        // screen opens for B. Going to an app that is not locked records it as
                        // last unlocked instead, so returning to B later locks it again.
                        if (!currentPackage.isEmpty() && isPackageLocked(currentPackage)) {
                            String lastUnlockApp = LockPrefs.getLastUnlockedApp(this);
                            Log.d("OnAlarmReceiver", "============lastUnlockApp=============" + lastUnlockApp);
                            if (!lastUnlockApp.equals(currentPackage)) {
                                showLockScreen(currentPackage);
                            }
                        } else {
                            LockPrefs.saveLastUnlocked(this, currentPackage);
                        }
                    }

                }
            }
        }

    }

    private void showLockScreen(String appPackageName) {
        Intent lockScreenIntent = new Intent(this, LockScreen.class);
        lockScreenIntent.putExtra("APP_NAME", appPackageName);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(lockScreenIntent);
    }

    /**
     * Also assigns appRepository as a side effect.
     */
    private ArrayList<String> loadLockedPackages(Context context) {
        appRepository = AppLockDatabase.getInstance(context);
        return appRepository.getAllPackages();
    }

    private boolean isPackageLocked(String packagename) {
        boolean value = false;
        // Reloads from the database on first use or when LockPrefs reports a changed list, then
        // clears that flag so later calls reuse the cache.
        if (lockedAppList == null || LockPrefs.isListChanged(this)) {
            /*Load app locked package name*/
            lockedAppList = loadLockedPackages(this);
            LockPrefs.setListChanged(this, false);
        }
        // Exact string match; an empty list returns false.
        for (String item : lockedAppList) {
            if (item.equals(packagename)) {
                value = true;
                break;
            }
        }

        return value;
    }

    /**
     * A NameNotFoundException is swallowed and null is returned.
     */
    private ActivityInfo queryActivityInfo(ComponentName componentName) {
        PackageManager packageManager = getPackageManager();
        ActivityInfo info = null;
        try {
            info = packageManager.getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }


    @Override
    public void onInterrupt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent stop = new Intent(this, AppLockService.class);
        stop.setAction("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.STOP_APP_LOCK_SERVICE");
        startService(stop);
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_LOCK_LAST_UNLOCKED_ACTIVITY");
        filter.addAction("APP_LOCK_UPDATE_LIST");
        LocalBroadcastManager.getInstance(this).registerReceiver(unlockReceiver, filter);
        /*Mark that app lock runs through the accessibility service*/
        PreferenceStore.putValue("SecureModeActivity.AppLock.Method.Accessibility",true,this);
        // appRepository must be set before onStartCommand or the receiver call
        // refreshLockedPackages, which dereferences it.
        if(appRepository == null)
            appRepository = AppLockDatabase.getInstance(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START sets the flag and STOP clears it, while a null intent or any other action leaves
        // it as it was; the list is refreshed in every case.
        if (intent != null && "com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE".equals(intent.getAction())) {
            serviceRunning = true;
        } else
        if (intent != null && "com.ixbezo.mobilesecurity.securemode.applock.AppLockService.STOP_APP_LOCK_SERVICE".equals(intent.getAction())) {
            serviceRunning = false;
        }
        /*Lay cac app da lock*/
        refreshLockedPackages();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clears and then refills the list from the database while holding the instance lock.
     */
    private synchronized void refreshLockedPackages() {
        lockedPackages.clear();
        lockedPackages.addAll(appRepository.getAllPackages());
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
        Intent start = new Intent(this, AppLockService.class);
        start.setAction("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE");
        startService(start);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver);
        /*Mark that the accessibility service no longer handles app lock*/
        PreferenceStore.putValue("SecureModeActivity.AppLock.Method.Accessibility",false,this);

    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After an unlock, records the package so its events are skipped, then broadcasts
            // APP_LOCK_FINISH_ACTIVITY to local listeners.
            if (intent != null && "APP_LOCK_LAST_UNLOCKED_ACTIVITY".equals(intent.getAction())) {
                unlockedPackage = intent.getStringExtra("APP_LOCK_UNLOCKED_PACKAGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APP_LOCK_FINISH_ACTIVITY"));
            }
            // Sent when the locked list changes; rereads it from the database.
            if (intent != null && "APP_LOCK_UPDATE_LIST".equals(intent.getAction())) {
                refreshLockedPackages();
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
