/*
 * Robolectric tests of MainActivity's home screen and back handling. Each test starts from
 * freshProcess() and a newly set-up activity, then clicks views or presses back, and checks the
 * next started activity, the latest dialog, preference values and whether the activity is
 * finishing.
 */
package com.ixbezo.mobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.antimalware.AntiMalwareActivity;
import com.ixbezo.mobilesecurity.antimalware.dialog.ResultDialog;
import com.ixbezo.mobilesecurity.backup.BackupActivity;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;
import com.ixbezo.mobilesecurity.settings.SettingActivity;
import com.ixbezo.mobilesecurity.util.UrlSafeCrypto;
import com.ixbezo.mobilesecurity.views.AdsWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so statics left by an earlier test cannot change what
        // it shows.
        AppTestSupport.freshProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ViewGroup home = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // One entry per Button, in the order they appear; null marks the fourth button, which must
        // start no activity.
        Class<?>[] expected = {AntiMalwareActivity.class, BackupActivity.class, SecureModeAppLockActivity.class, null, SettingActivity.class};
        int button = 0;
        for (int i = 0; i < home.getChildCount(); i++) {
            View child = home.getChildAt(i);
            if (child instanceof Button) {
                child.performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                Class<?> want = expected[button++];
                // The started intent is compared by class name; a press that starts nothing gives
                // null, which passes only where expected holds null.
                assertEquals(want == null ? null : want.getName(), next == null ? null : next.getComponent().getClassName());
            }
        }
        // Exactly five Buttons must be found, so an added or removed button fails the test.
        assertEquals(5, button);
        // The default of true means a missing value fails too; only a stored false passes.
        assertEquals(Boolean.FALSE, PreferenceStore.getValue("SCAN_SERVICE_STARTED", true));
    }

    @Test
    public void firstBackShowsTheExitDialogAndASecondOneFinishes() {
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResultDialog && dialog.isShowing());
        dialog.findViewById(R.id.rateMe).performClick();
        assertEquals("market://details?id=com.ixbezo.antivirus", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitButtonFinishes() {
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedAdsConfigOpensTheAdPageOnSomePresses() throws Exception {
        PreferenceStore.putValue("ads_full", 1);
        PreferenceStore.putValue("appslink", UrlSafeCrypto.encode("{\"pk_boost\":\"com.example.boost\"}"));
        int adPages = 0;
        int dialogs = 0;
        for (int i = 0; i < 40; i++) {
            // Reset each round so the press is not taken as a quick second press, which the test
            // above shows finishes the activity.
            activity.lastBackPressTime = 0;
            // Clears earlier dialogs, so a dialog found now came from this press.
            ShadowDialog.reset();
            activity.onBackPressed();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && AdsWebview.class.getName().equals(next.getComponent().getClassName())) {
                adPages++;
            } else if (ShadowDialog.getLatestDialog() instanceof ResultDialog) {
                dialogs++;
            }
        }
        assertTrue(adPages > 0 && dialogs > 0);
        // Each press must lead to exactly one of the two outcomes, and over 40 presses both must
        // occur at least once.
        assertEquals(40, adPages + dialogs);
    }
}
