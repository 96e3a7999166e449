package com.ixbezo.mobilesecurity.securemode;

import static com.ixbezo.mobilesecurity.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.ChangePassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.ConfirmPassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.CreatePassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockPrefs;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockScreen;
import com.ixbezo.mobilesecurity.securemode.LockScreen.SettingPassActivity;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private void storePasscode(String code) {
        LockPrefs.savePass(context, code);
        PreferenceStore.putValue("PASSCODE", code);
    }

    @Test
    public void firstVisitCreatesAndConfirmsThePasscode() {
        SecureModeAppLockActivity appLock = Robolectric.buildActivity(SecureModeAppLockActivity.class).setup().get();
        Intent create = shadowOf(appLock).getNextStartedActivity();
        while (!CreatePassActivity.class.getName().equals(create.getComponent().getClassName())) {
            create = shadowOf(appLock).getNextStartedActivity();
        }

        CreatePassActivity createPass = Robolectric.buildActivity(CreatePassActivity.class, create).setup().get();
        type(createPass, "1234");
        Intent confirm = shadowOf(createPass).getNextStartedActivity();
        assertEquals(ConfirmPassActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(createPass.isFinishing());

        ConfirmPassActivity confirmPass = Robolectric.buildActivity(ConfirmPassActivity.class, confirm).setup().get();
        type(confirmPass, "4321");
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        assertFalse(confirmPass.isFinishing());
        type(confirmPass, "12");
        confirmPass.findViewById(R.id.blur_lock_right).performClick();
        type(confirmPass, "1234");
        assertTrue(confirmPass.isFinishing());
        assertEquals("1234", PreferenceStore.getValue("PASSCODE", ""));
        assertEquals("1234", LockPrefs.getPass(context));
    }

    @Test
    public void changePasscodeAsksOldNewAndConfirm() {
        storePasscode("1234");
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        type(change, "9999");
        assertEquals("Password not match", ShadowToast.getTextOfLatestToast());
        type(change, "1234");
        type(change, "5678");
        type(change, "5679");
        assertFalse(change.isFinishing());
        type(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", LockPrefs.getPass(context));
        assertEquals("5678", PreferenceStore.getValue("PASSCODE", ""));
    }

    @Test
    public void cancelKeepsTheOldPasscode() {
        storePasscode("1234");
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        type(change, "1234");
        change.findViewById(R.id.blur_lock_left).performClick();
        assertTrue(change.isFinishing());
        assertEquals("1234", LockPrefs.getPass(context));
    }

    @Test
    public void settingPassEnablesDisablesAndChangesThePasscode() {
        SettingPassActivity settings = Robolectric.buildActivity(SettingPassActivity.class).setup().get();
        settings.findViewById(R.id.enablepasscodelayout).performClick();
        assertEquals(CreatePassActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Boolean.TRUE, PreferenceStore.getValue("PasscodeEnable", false));

        storePasscode("1234");
        settings.findViewById(R.id.enablepasscodelayout).performClick();
        assertEquals(Boolean.FALSE, PreferenceStore.getValue("PasscodeEnable", true));
        assertEquals("", PreferenceStore.getValue("PASSCODE", "x"));

        settings.findViewById(R.id.changePassword).performClick();
        assertEquals(ChangePassActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enabledPasscodeAsksFirstAndTheRightOneLetsThrough() {
        storePasscode("1234");
        PreferenceStore.putValue("PasscodeEnable", true);
        SettingPassActivity settings = Robolectric.buildActivity(SettingPassActivity.class).setup().get();
        Intent lock = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());

        LockScreen lockScreen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
    }
}
