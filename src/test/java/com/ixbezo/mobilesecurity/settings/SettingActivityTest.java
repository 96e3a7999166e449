package com.ixbezo.mobilesecurity.settings;

import static com.ixbezo.mobilesecurity.securemode.AppLockListTest.installLaunchable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.SettingPassActivity;
import com.ixbezo.mobilesecurity.util.UrlSafeCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static boolean checked(SettingActivity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAndRowsToggleTheStoredSettings() {
        SettingActivity activity = open();
        assertTrue(checked(activity, R.id.setting_cb_auto_update));
        assertTrue(activity.findViewById(R.id.setting_cb_update_over_wifi).isEnabled());

        activity.findViewById(R.id.setting_layout_auto_update).performClick();
        assertEquals(Boolean.FALSE, PreferenceStore.getValue("SETTING_IS_AUTO_UPDATE_VIRUS", true));
        assertFalse(activity.findViewById(R.id.setting_cb_update_over_wifi).isEnabled());
        assertFalse(activity.findViewById(R.id.setting_layout_update_over_wifi).isEnabled());

        ((SwitchCompat) activity.findViewById(R.id.setting_sw_auto_protect)).setChecked(false);
        assertEquals(Boolean.FALSE, PreferenceStore.getValue("SETTING_IS_AUTO_PROTECT", true));
        activity.findViewById(R.id.setting_layout_update_over_wifi).performClick();
        assertEquals(Boolean.TRUE, PreferenceStore.getValue("SETTING_IS_UPDATE_VIRUS_OVER_WIFI", false));

        SettingActivity again = open();
        assertFalse(checked(again, R.id.setting_cb_auto_update));
        assertTrue(checked(again, R.id.setting_cb_update_over_wifi));
        assertFalse(checked(again, R.id.setting_sw_auto_protect));
    }

    @Test
    public void phoneSpeedAndCallBlockOpenTheConfiguredApps() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.textPhoneSpeed).performClick();
        assertEquals("market://details?id=com.ixbezo.cleanboostpro", shadowOf(activity).getNextStartedActivity().getDataString());

        installLaunchable(activity, "com.example.callblock", "Call block");
        PreferenceStore.putValue("appslink", UrlSafeCrypto.encode("{\"pk_boost\":\"com.example.boost\",\"pk_callblock\":\"com.example.callblock\"}"));
        activity.findViewById(R.id.textPhoneSpeed).performClick();
        assertEquals("market://details?id=com.example.boost", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.textCallBlock).performClick();
        assertEquals("com.example.callblock", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SettingActivity activity = open();
        activity.findViewById(R.id.textAbout).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutActivity.findViewById(R.id.about_tv_version)).getText().toString());
        assertEquals("Security", aboutActivity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void passcodeRowOpensThePasscodeSettings() {
        SettingActivity activity = open();
        activity.findViewById(R.id.textPasscode).performClick();
        assertEquals(SettingPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyShowsTheErrorPageWhenThePageFails() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.TextPolicy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        PolicyActivity policyActivity = Robolectric.buildActivity(PolicyActivity.class, policy).setup().get();
        WebView web = policyActivity.findViewById(R.id.webView2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("file:///android_asset/error_page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(policyActivity.getAssets().open("error_page.html").read() > 0);
    }
}
