/*
 * Runs the app lock by asking, every 300 ms while the screen is on, which package is in front and
 * handing it to a TopPackageWatcher, which shows the unlock prompt for locked packages. The locked
 * packages and the last unlocked package live in static fields so the watcher can read them. The
 * list is loaded from AppLockDatabase when the service is created and again whenever a local
 * "APP_LOCK_UPDATE_LIST" broadcast arrives. Screen-on and screen-off broadcasts start and stop
 * polling, and so do start commands carrying the service's START or STOP action. A preference flag
 * records whether this manual method is active.
 */
package com.ixbezo.mobilesecurity.securemode.applock;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AppLockService extends Service {

    private TopPackageWatcher packageWatcher;
    private ScheduledExecutorService scheduler;
    private Context appContext;
    private ActivityManager activityManager;
    private AppLockDatabase appDatabase;
    /**
     * Filled in place by refreshLockedList and returned as the same object by getLockedPackages,
     * so anyone holding the list sees every reload.
     */
    private static ArrayList<String> lockedPackages = new ArrayList<>();
    /**
     * Package the user last unlocked; TopPackageWatcher skips prompting while it is in front and
     * clears it once another app comes up.
     */
    private static String lastUnlockedPackage = null;
    /**
     * Monitor screen ON/OFF event
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action would throw on equals; the catch swallows that and any other failure,
            // leaving polling as it was.
            try {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    startMonitoring();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stopMonitoring();
                }
            } catch (Exception e) {
                //Do nothing
            }
        }
    };

    /**
     * Monitor apps unlocked by user
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive unlocked app event
            if (intent != null && "APP_LOCK_LAST_UNLOCKED_ACTIVITY".equals(intent.getAction())) {
                // Stores the unlocked package, then tells the open unlock prompt to close;
                // UnLockedActivity listens for "APP_LOCK_FINISH_ACTIVITY".
                lastUnlockedPackage = intent.getStringExtra("APP_LOCK_UNLOCKED_PACKAGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APP_LOCK_FINISH_ACTIVITY"));
            }
            // Receive message to update list locked apps
            if (intent != null && "APP_LOCK_UPDATE_LIST".equals(intent.getAction())) {
                refreshLockedList();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_LOCK_LAST_UNLOCKED_ACTIVITY");
        filter.addAction("APP_LOCK_UPDATE_LIST");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.unlockReceiver,filter);
        // Initialize watcher's objects to detect top-most application in Android device
        packageWatcher = new TopPackageWatcher(this);
        appDatabase = AppLockDatabase.getInstance(appContext);
        // Must come after appDatabase is set on the line above, since the refresh reads from it.
        refreshLockedList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Update setting:
        // Method of AppLock: manually
        PreferenceStore.putValue("SecureModeActivity.AppLock.Method.Manually", true ,this);
        // Check if the accessibility method is enabled
        if ((Boolean) PreferenceStore.getValue("SecureModeActivity.AppLock.Method.Accessibility", false)) {
            // This check runs before the action check, so a START action in the same intent still
            // restarts polling afterwards.
            stopMonitoring();
        }
        // Start monitor if AppLock service is called manually
        if (intent != null){
            if ("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE".equals(intent.getAction())){
                startMonitoring();
            } else if ("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.STOP_APP_LOCK_SERVICE".equals(intent.getAction())){
                stopMonitoring();
            }
        } else {
            // Service restarted without an intent -> restart monitoring
            startMonitoring();
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent, which the branch above answers by resuming polling.
        return Service.START_STICKY;
    }

    /**
     * Load locked application
     */
    private void refreshLockedList() {
        // Cleared and refilled rather than replaced, so the static reference the watcher reads
        // stays the same object.
        lockedPackages.clear();
        lockedPackages.addAll(appDatabase.getAllPackages());
    }

    public static synchronized void setLastUnlockedPackage(String lastUnlockedPackage) {
        AppLockService.lastUnlockedPackage = lastUnlockedPackage;
    }

    public static String getLastUnlockedPackage() {
        return AppLockService.lastUnlockedPackage;
    }

    /**
     * Get locked packages
     */
    public static ArrayList<String> getLockedPackages() {
        return lockedPackages;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Update setting: no AppLock service is enabled
        PreferenceStore.putValue("SecureModeActivity.AppLock.Method.Manually", false ,this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister screen broadcast
        unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver);
        // Shuts the executor down so its polling thread ends together with the service.
        stopMonitoring();
        // Update setting: no AppLock service is enabled
        PreferenceStore.putValue("SecureModeActivity.AppLock.Method.Manually", false ,this);
    }

    /**
     * Start program to check the top-most active application
     */
    private void startMonitoring() {
        // Shutting down any earlier executor first keeps repeated SCREEN_ON or START calls from
        // leaving two polling loops running.
        if (scheduler != null){
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run starts at once, and each 300 ms delay counts from the end of one run to
        // the start of the next; as with any ScheduledExecutorService task, an exception escaping
        // run cancels all later runs.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.d("Service:", "------------------------ AppLockService's Loop ---------------------------");
                String topPackage = getTopPackage();
                packageWatcher.checkTopPackage(topPackage);
            }
        }, 0, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop checking the top-most active application.
     */
    private void stopMonitoring() {
        Log.d("Service", "STOP service");
        // shutdown lets a run already in progress finish but starts no new one; clearing the field
        // marks polling as stopped for startMonitoring.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Get top-active package name
     */
    private String getTopPackage() {
        if (activityManager == null) {
            // Fetched once and cached; only the pre-Lollipop branch below uses it.
            activityManager = (ActivityManager) (this.getBaseContext()).getSystemService(ACTIVITY_SERVICE);
        }
        String topPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Since Lollipop only the usage events tell which app came to the front last; with none
            // in the last 10 s the top app is the one seen before
            topPackageName = TopPackageWatcher.lastTopPackage;
            long now = System.currentTimeMillis();
            // Each MOVE_TO_FOREGROUND event in the window overwrites the result, so events for "a"
            // and then "b" leave "b".
            UsageEvents usageEvents = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(now - 10000, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    topPackageName = event.getPackageName();
                }
            }
            Log.d("TopPackage:", topPackageName);
        } else {
            // getRunningTasks(1) returns the front task first, and the package of its top activity
            // is taken.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            topPackageName = componentInfo.getPackageName();
        }

        return topPackageName;
    }

}
