/*
 * Covers a locked app with a screen showing its name and icon, taken from the
 * "APP_LOCK_TOP_PACKAGE" extra. "Open" passes the package on to LockScreen, while Cancel and Back
 * go to the home screen. A local "APP_LOCK_FINISH_ACTIVITY" broadcast closes this screen;
 * AppLockService sends it once a package is reported unlocked. The receiver is registered in
 * onCreate and removed in onDestroy.
 */
package com.ixbezo.mobilesecurity.securemode.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockScreen;
import com.ixbezo.mobilesecurity.util.FontUtils;

public class UnLockedActivity extends AppCompatActivity {
    private TextView appNameView;
    private ImageView appIconView;
    private String topPackage = null;
    private TextView backButton;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "APP_LOCK_FINISH_ACTIVITY".equals(intent.getAction())){
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_unlocked);
        initViews();

        topPackage = getIntent().getStringExtra("APP_LOCK_TOP_PACKAGE");
        // Show app name and app icon
        try {
            // If the package is not installed, the exception is logged and the views keep their
            // layout contents.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(topPackage, 0);
            appNameView.setText(appInfo.loadLabel(getPackageManager()));
            appIconView.setImageDrawable(appInfo.loadIcon(getPackageManager()));
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("APP_LOCK_FINISH_ACTIVITY"));
    }

    private void initViews() {
        FontUtils.applyCustomFonts(this, getWindow().getDecorView().getRootView());

        appNameView = findViewById(R.id.unlocked_app_tv_app_name);
        appIconView = findViewById(R.id.unlocked_app_iv_app_icon);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * User clicks button Open to open application: the passcode screen unlocks it when the right
     * passcode is entered
     */
    public void onlick_unlock_app(View view) {
        Intent unlockIntent = new Intent(this, LockScreen.class);
        // The package travels under "APP_NAME"; this screen stays open until the finish broadcast
        // arrives or it finishes itself.
        unlockIntent.putExtra("APP_NAME", topPackage);
        startActivity(unlockIntent);
    }

    /**
     * User clicks button Cancel to return home
     */
    public void onlick_cancel(View view) {
        returnHome();
    }

    @Override
    public void onBackPressed() {
        // Back goes home like Cancel instead of only closing the prompt.
        returnHome();
    }

    /**
     * Return home screen
     */
    private void returnHome() {
        Intent home = new Intent();
        // Launches the home screen with NO_HISTORY and CLEAR_TOP and then finishes, so the prompt
        // is not left behind in the back stack.
        home.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
    }
}
