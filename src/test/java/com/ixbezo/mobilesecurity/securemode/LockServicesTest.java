/*
 * Checks the two ways locked apps are guarded: AccessibilityServiceExtends, driven by hand-built
 * window-state events, and the polling AppLockService, driven by foreground events added to the
 * UsageStatsManager shadow. Each is switched on and off by START and STOP intents through
 * onStartCommand, and guards an app by starting an activity. nextActivityOf drains the
 * application's started-activity queue to find that intent, and the test builds it to type
 * passcodes. setUp saves passcode 1234 through LockPrefs and locks both installed apps; other
 * tests cover restarting the service after boot and the floating guide overlay.
 */
package com.ixbezo.mobilesecurity.securemode;

import static com.ixbezo.mobilesecurity.AppTestSupport.type;
import static com.ixbezo.mobilesecurity.securemode.AppLockListTest.installLaunchable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.FloatingViewAccessibilityServiceOpen;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockPrefs;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockScreen;
import com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends;
import com.ixbezo.mobilesecurity.securemode.applock.AppLockService;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;
import com.ixbezo.mobilesecurity.securemode.applock.UnLockedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockServicesTest {
    /**
     * These actions switch guarding on and off in both services.
     */
    private static final String START = "com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE";
    private static final String STOP = "com.ixbezo.mobilesecurity.securemode.applock.AppLockService.STOP_APP_LOCK_SERVICE";
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        LockPrefs.savePass(app, "1234");
        installLaunchable(app, "com.example.bank", "Bank");
        installLaunchable(app, "com.example.chat", "Chat");
        AppLockDatabase.getInstance(app).addPackage("com.example.bank");
        AppLockDatabase.getInstance(app).addPackage("com.example.chat");
    }

    private static AccessibilityEvent windowOf(String packageName) {
        // A window-state change naming an app's main activity is what the accessibility service
        // treats as that app coming to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        return event;
    }

    private Intent nextActivityOf(Class<?> type) {
        Intent next;
        // Intents that do not match are consumed while draining, so a later call never sees them;
        // null means none of the wanted class was started.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void accessibilityServiceLocksAppsUntilTheRightPasscode() {
        AccessibilityServiceExtends service = Robolectric.setupService(AccessibilityServiceExtends.class);
        // Until START arrives, window events are not guarded.
        service.onStartCommand(new Intent(START), 0, 1);
        service.onAccessibilityEvent(windowOf("com.example.bank"));
        Intent lock = nextActivityOf(LockScreen.class);
        // The lock screen names the app it guards in the APP_NAME extra.
        assertEquals("com.example.bank", lock.getStringExtra("APP_NAME"));

        LockScreen lockScreen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
        type(lockScreen, "9999");
        // A wrong code shows a toast and keeps the lock screen open.
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertFalse(lockScreen.isFinishing());
        type(lockScreen, "1234");
        shadowOf(Looper.getMainLooper()).idle();
        // The right code closes the lock screen and records the app as last unlocked, both in
        // LockPrefs and in the service's static unlockedPackage.
        assertTrue(lockScreen.isFinishing());
        assertEquals("com.example.bank", LockPrefs.getLastUnlockedApp(app));
        assertEquals("com.example.bank", AccessibilityServiceExtends.unlockedPackage);

        service.onStartCommand(new Intent(STOP), 0, 2);
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        // After STOP, even a locked app's window starts no lock screen; a new START restores
        // guarding for Chat.
        assertNull(nextActivityOf(LockScreen.class));
        service.onStartCommand(new Intent(START), 0, 3);
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        assertEquals("com.example.chat", nextActivityOf(LockScreen.class).getStringExtra("APP_NAME"));
    }

    @Test
    public void appLockedThroughTheListIsLockedOnItsNextWindow() throws Exception {
        // Chat starts unlocked here so that locking it through the list is the only thing that
        // makes it guarded.
        AppLockDatabase.getInstance(app).removePackage("com.example.chat");
        PreferenceStore.putValue("PASSCODE", "1234");
        AccessibilityServiceExtends service = Robolectric.setupService(AccessibilityServiceExtends.class);
        service.onStartCommand(new Intent(START), 0, 1);
        // The first window the running service sees is the app's own lock list.
        AccessibilityEvent ownList = windowOf(app.getPackageName());
        ownList.setClassName(SecureModeAppLockActivity.class.getName());
        service.onAccessibilityEvent(ownList);

        SecureModeAppLockActivity activity = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(R.id.securemode_applock_elv_applist);
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).performClick();
        assertEquals("Chat Locked", ShadowToast.getTextOfLatestToast());

        // The service guards Chat on its next window, so it picks up a package locked after it
        // started.
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        assertEquals("com.example.chat", nextActivityOf(LockScreen.class).getStringExtra("APP_NAME"));
    }

    /** An app comes to the front, as the usage events tell it. */
    private void setTopPackage(String packageName) {
        // A MOVE_TO_FOREGROUND event stamped with the current time makes that package the top app
        // the polling service reads.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void pollingServiceLocksTheTopAppAndStopsOnStop() throws Exception {
        setTopPackage("com.example.bank");
        // The service is created and started with START; the finally block destroys it so polling
        // cannot run past the test even if an assertion fails.
        ServiceController<AppLockService> controller = Robolectric.buildService(AppLockService.class, new Intent(START)).create().startCommand(0, 1);
        try {
            final Intent[] unlock = new Intent[1];
            // A lambda cannot assign a local variable, so the one-element array carries the found
            // intent out of the poll.
            AppTestSupport.waitFor(() -> (unlock[0] = nextActivityOf(UnLockedActivity.class)) != null);
            UnLockedActivity screen = Robolectric.buildActivity(UnLockedActivity.class, unlock[0]).setup().get();
            // The unlock screen shows the top app's installed label, not its package name.
            assertEquals("Bank", ((TextView) screen.findViewById(R.id.unlocked_app_tv_app_name)).getText().toString());
            // Tapping unlock opens the passcode screen for the app, while the unlock screen stays
            // open and nothing counts as unlocked yet.
            screen.onlick_unlock_app(null);
            Intent passcode = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.example.bank", passcode.getStringExtra("APP_NAME"));
            assertFalse(screen.isFinishing());
            assertEquals("", AppLockService.getLastUnlockedPackage());
            LockScreen lockScreen = Robolectric.buildActivity(LockScreen.class, passcode).setup().get();
            type(lockScreen, "9999");
            assertEquals("", AppLockService.getLastUnlockedPackage());
            // Only the right code closes the unlock screen and sets Bank as the last unlocked
            // package.
            type(lockScreen, "1234");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            assertEquals("com.example.bank", AppLockService.getLastUnlockedPackage());

            UnLockedActivity cancelled = Robolectric.buildActivity(UnLockedActivity.class, unlock[0]).setup().get();
            // Cancelling sends the user to the home screen and closes the unlock screen.
            cancelled.onlick_cancel(null);
            assertTrue(shadowOf(cancelled).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            assertTrue(cancelled.isFinishing());

            controller.withIntent(new Intent(STOP)).startCommand(0, 2);
            setTopPackage("com.example.chat");
            // After STOP, a new top app has a full second to be noticed and still gets no unlock
            // screen.
            Thread.sleep(1000);
            assertNull(nextActivityOf(UnLockedActivity.class));

            controller.withIntent(new Intent(START)).startCommand(0, 3);
            AppTestSupport.waitFor(() -> (unlock[0] = nextActivityOf(UnLockedActivity.class)) != null);
            // After START again, the current top app, now Chat, is named in APP_LOCK_TOP_PACKAGE.
            assertEquals("com.example.chat", unlock[0].getStringExtra("APP_LOCK_TOP_PACKAGE"));
        } finally {
            controller.destroy();
        }
        setTopPackage("com.example.bank");
        Thread.sleep(1000);
        // Once destroyed, the service no longer reacts to a locked app coming to the front.
        assertNull(nextActivityOf(UnLockedActivity.class));
    }

    @Test
    public void rebootStartsTheAccessibilityServiceOnlyWhenEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the accessibility service not listed as enabled, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // Listing the service's package/class name in ENABLED_ACCESSIBILITY_SERVICES marks it
        // enabled for the next boot.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ixbezo.antivirus/com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccessibilityServiceExtends.class.getName(), started.getComponent().getClassName());
        // Boot starts the accessibility service with the START action, so it guards apps right
        // away.
        assertEquals(START, started.getAction());
    }

    @Test
    public void floatingGuideShowsOverTheSettingsAndATapClosesIt() {
        FloatingViewAccessibilityServiceOpen service = Robolectric.setupService(FloatingViewAccessibilityServiceOpen.class);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Creating the service adds exactly one overlay view to the window manager.
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        overlay.performClick();
        // A tap on the overlay removes it and makes the service stop itself.
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
