/*
 * Asks for the lock password before letting the user continue, checking entries against the
 * password in LockPrefs. When opened with an "APP_NAME" extra, a correct entry records that app as
 * last unlocked and last app. It then broadcasts the package on "APP_LOCK_LAST_UNLOCKED_ACTIVITY"
 * and sends the task to the back. The screen then closes. Wrong entries show a toast, and the back
 * key and the blank left button do nothing.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.nightonke.blurlockview.BlurLockView;
import com.nightonke.blurlockview.Password;
import com.ixbezo.antivirus.R;

public class LockScreen extends Activity {

    String appName;
    Handler handler;
    BlurLockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_activity);

        // Null or empty when the screen is opened without "APP_NAME", as SettingPassActivity does.
        // A correct entry then just closes the screen.
        appName = getIntent().getStringExtra("APP_NAME");
        handler = new Handler();

        setupLockView();
    }

    @Override
    public void onBackPressed() {
    }

    private void setupLockView() {
        lockView = (BlurLockView) findViewById(R.id.blurlockview);
        // The password is read once at creation, so a change saved while this screen is open does
        // not apply to it.
        lockView.setCorrectPassword(LockPrefs.getPass(this));
        lockView.setOnPasswordInputListener(new BlurLockView.OnPasswordInputListener() {
            @Override
            public void correct(String pass) {
                // Both prefs entries are written before the broadcast, so receivers that read
                // LockPrefs see the new package.
                if(appName != null && appName.length() > 0) {
                    LockPrefs.saveLastUnlocked(LockScreen.this, appName);
                    LockPrefs.saveLastApp(LockScreen.this, appName);
                    Intent i = new Intent("APP_LOCK_LAST_UNLOCKED_ACTIVITY");
                    i.putExtra("APP_LOCK_UNLOCKED_PACKAGE", appName);
                    LocalBroadcastManager.getInstance(LockScreen.this).sendBroadcast(i);
                    // Moves the whole task behind other tasks before finishing, so the screen does
                    // not return to this app.
                    moveTaskToBack(true);
                }
                // Runs on every correct entry, with or without an app name.
                LockScreen.this.finish();
            }

            @Override
            public void incorrect(String pass) {
                Toast.makeText(LockScreen.this, "Incorrect Password", Toast.LENGTH_LONG).show();
            }

            @Override
            public void input(String pass) {

            }
        });
        lockView.setOnLeftButtonClickListener(new BlurLockView.OnLeftButtonClickListener() {
            @Override
            public void onClick() {
            }
        });
        lockView.setType(Password.NUMBER, true);
        lockView.setTitle("Input Pass");
        lockView.setRightButton("Clear");
        lockView.setLeftButton("");
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
