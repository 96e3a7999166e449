/*
 * A help screen that offers to turn on the app-lock accessibility service or to decline. Enabling
 * opens the system accessibility settings, starts the overlay help service and closes. Cancel and
 * the back key both store "Cancel" under "ApplockService" and close.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

public class HelpAccessibilityService extends BaseActivity implements View.OnClickListener {
    LinearLayout enableAppLockLayout, cancelAppLockLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_accessibility_service);
        enableAppLockLayout = (LinearLayout) findViewById(R.id.enable_applock_layout);
        enableAppLockLayout.setOnClickListener(this);
        cancelAppLockLayout = (LinearLayout) findViewById(R.id.cancel_applock_layout);
        cancelAppLockLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enable_applock_layout:
                // The settings screen opens first, and the overlay service then draws its help
                // layout above it.
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
                startService(new Intent(this, FloatingViewAccessibilityServiceOpen.class));
                this.finish();
                break;
            case R.id.cancel_applock_layout:
                // Cancel records the refusal so other code reading "ApplockService" can see it.
                PreferenceStore.putValue("ApplockService","Cancel");
                this.finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // The back key is treated like Cancel, so leaving this screen always records a choice.
        PreferenceStore.putValue("ApplockService", "Cancel");

        finish();
    }
}
