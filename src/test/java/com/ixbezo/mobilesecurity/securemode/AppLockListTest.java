/*
 * Exercises SecureModeAppLockActivity's list of launchable apps: split into a locked group and a
 * group of other apps, filtered by a search box, and locked or unlocked by a tap that writes
 * AppLockDatabase. It also covers keeping the search text across a recreation, the right toolbar
 * button that leads to ChangePassActivity, and the accessibility help screen the list opens first.
 * setUp stores passcode 1234, installs two launchable apps, one with a bold label, and locks Bank.
 * The list loads asynchronously, so tests poll with waitFor before reading the adapter;
 * installLaunchable is also imported by LockServicesTest.
 */
package com.ixbezo.mobilesecurity.securemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.ChangePassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.FloatingViewAccessibilityServiceOpen;
import com.ixbezo.mobilesecurity.securemode.LockScreen.HelpAccessibilityService;
import com.ixbezo.mobilesecurity.securemode.applock.AppEntry;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockListTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.putValue("PASSCODE", "1234");
        installLaunchable(context, "com.example.bank", "Bank");
        // Some apps label themselves with styled text.
        SpannableString chat = new SpannableString("Chat");
        // The bold span covers all four characters; the list must still report the label as the
        // plain text "Chat".
        chat.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        installLaunchable(context, "com.example.chat", chat);
        // Locking Bank here places it in group 0 when the list loads.
        AppLockDatabase.getInstance(context).addPackage("com.example.bank");
    }

    /** Installs an app with a launcher activity, as the lock list and the lock services see apps. */
    public static void installLaunchable(Context context, String packageName, CharSequence label) {
        AppTestSupport.install(context, packageName, label, null);
        // Registering an activity with a MAIN/LAUNCHER intent filter is what makes the package
        // count as launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static List<String> labels(ExpandableListAdapter adapter, int group) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            Object child = adapter.getChild(group, i);
            // Children are AppEntry objects, and getLabel gives the text the list shows.
            labels.add(((AppEntry) child).getLabel());
        }
        return labels;
    }

    @Test
    public void listShowsLockedAndOtherAppsFiltersAndLocksOnTap() throws Exception {
        final List<Intent> updates = new ArrayList<>();
        // The receiver records each APP_LOCK_UPDATE_LIST local broadcast so the test can count
        // those a lock tap sends.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("APP_LOCK_UPDATE_LIST"));
        SecureModeAppLockActivity activity = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(R.id.securemode_applock_elv_applist);
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 holds the locked apps; group 1 holds the other launchable ones, with Security
        // listed beside Chat.
        assertEquals("Locked apps", adapter.getGroup(0));
        assertEquals("[Bank]", labels(adapter, 0).toString());
        assertEquals("[Chat, Security]", labels(adapter, 1).toString());

        EditText search = activity.findViewById(R.id.edt_search);
        // "CHA" matches "Chat" despite the different case; labels(adapter, 1) reuses the earlier
        // adapter reference, so the filter acts on that same adapter.
        search.setText("CHA");
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
        assertEquals("[Chat]", labels(adapter, 1).toString());
        // The clear button empties the search box, and the full group of two comes back.
        activity.findViewById(R.id.iv_clear_search).performClick();
        assertEquals("", search.getText().toString());
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2);

        // The row view is built straight from the adapter and clicked, without scrolling the list.
        View chat = adapter.getChildView(1, 0, false, null, list);
        chat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) chat.findViewById(R.id.item_applock_cb_selection)).isChecked());
        assertEquals("Chat Locked", ShadowToast.getTextOfLatestToast());
        // One lock tap sends exactly one update broadcast, besides checking the row, showing a
        // toast and writing the package to the database.
        assertEquals(1, updates.size());
        assertTrue(AppLockDatabase.getInstance(context).getAllPackages().contains("com.example.chat"));

        // Tapping the first row of the locked group unlocks Bank and removes it from the database.
        View bank = adapter.getChildView(0, 0, false, null, list);
        bank.performClick();
        assertFalse(AppLockDatabase.getInstance(context).getAllPackages().contains("com.example.bank"));
        assertEquals("Bank Unlocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchTextKeptOverARecreationFiltersTheReloadedList() throws Exception {
        ActivityController<SecureModeAppLockActivity> controller = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup();
        // The search text is set only after the list has loaded, so the recreation below has text
        // to keep.
        AppTestSupport.waitFor(() -> ((ExpandableListView) controller.get().findViewById(R.id.securemode_applock_elv_applist)).getExpandableListAdapter() != null);
        ((EditText) controller.get().findViewById(R.id.edt_search)).setText("sec");

        controller.recreate();
        final ExpandableListView list = controller.get().findViewById(R.id.securemode_applock_elv_applist);
        // The recreated activity restores the typed text, and the reloaded list is filtered by it,
        // so "sec" leaves only Security.
        assertEquals("sec", ((EditText) controller.get().findViewById(R.id.edt_search)).getText().toString());
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(1) == 1);
        assertEquals("[Security]", labels(list.getExpandableListAdapter(), 1).toString());
    }

    @Test
    public void rightToolbarButtonAsksThenOpensChangePasscode() {
        SecureModeAppLockActivity activity = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup().get();
        activity.findViewById(R.id.imageButtonRight).performClick();
        // The button asks first; only the positive answer opens ChangePassActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChangePassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOpensWhileTheServiceIsOffAndItsRowsActAsSaid() {
        ActivityController<SecureModeAppLockActivity> controller = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup();
        // When the list activity opens, it first starts HelpAccessibilityService.
        Intent help = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HelpAccessibilityService.class.getName(), help.getComponent().getClassName());

        HelpAccessibilityService enable = Robolectric.buildActivity(HelpAccessibilityService.class, help).setup().get();
        enable.findViewById(R.id.enable_applock_layout).performClick();
        // The enable row opens the system accessibility settings, starts the floating guide
        // service and closes the help screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(enable).getNextStartedActivity().getAction());
        assertEquals(FloatingViewAccessibilityServiceOpen.class.getName(), shadowOf(enable).getNextStartedService().getComponent().getClassName());
        assertTrue(enable.isFinishing());

        HelpAccessibilityService cancel = Robolectric.buildActivity(HelpAccessibilityService.class, help).setup().get();
        // The cancel row only closes the help screen, but when the list activity resumes
        // afterwards it finishes too.
        cancel.findViewById(R.id.cancel_applock_layout).performClick();
        assertTrue(cancel.isFinishing());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
