package com.ixbezo.mobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixbezo.mobilesecurity.antimalware.AntiMalwareActivity;
import com.ixbezo.mobilesecurity.backup.BackupActivity;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;
import com.ixbezo.mobilesecurity.settings.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeButtonsOpenTheirScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup home = (ViewGroup) content.getChildAt(0);
        Class<?>[] expected = {AntiMalwareActivity.class, BackupActivity.class, SecureModeAppLockActivity.class, null, SettingActivity.class};
        int button = 0;
        for (int i = 0; i < home.getChildCount(); i++) {
            View child = home.getChildAt(i);
            if (!(child instanceof Button)) continue;
            child.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            Class<?> want = expected[button++];
            assertEquals(want == null ? null : want.getName(), next == null ? null : next.getComponent().getClassName());
        }
        assertEquals(5, button);
    }
}
