/*
 * Changes the lock password in three steps, each driven by the lock view's correct or incorrect
 * callback. Step 1 checks the old password from LockPrefs. Step 2 takes any entry as the new
 * password. Step 3 asks for that entry again. On success the new password is written to both
 * LockPrefs and PreferenceStore. Cancel writes the old password back and closes, and the back key
 * does nothing.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.nightonke.blurlockview.BlurLockView;
import com.nightonke.blurlockview.Password;
import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

public class ChangePassActivity extends Activity implements BlurLockView.OnLeftButtonClickListener, BlurLockView.OnPasswordInputListener {

    BlurLockView lockView;
    /**
     * Holds one of STEP_OLD_PASS, STEP_NEW_PASS or STEP_CONFIRM_PASS, with values 1, 2 and 3.
     */
    int step;
    int STEP_OLD_PASS = 1;
    int STEP_NEW_PASS = 2;
    int STEP_CONFIRM_PASS = 3;
    String savedPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The old password is both the value to match in step 1 and the value re-saved if the user
        // cancels.
        savedPassword = LockPrefs.getPass(this);
        setContentView(R.layout.lock_screen_activity);

        step = STEP_OLD_PASS;

        setupLockView();
    }

    @Override
    public void onBackPressed() {
    }

    private void setupLockView() {
        lockView = (BlurLockView) findViewById(R.id.blurlockview);
        lockView.setOnPasswordInputListener(this);
        lockView.setOnLeftButtonClickListener(this);
        lockView.setType(Password.NUMBER, true);
        lockView.setTitle("Input old PassWord");
        lockView.setCorrectPassword(savedPassword);
        lockView.setRightButton("Clear");
        lockView.setLeftButton("Cancel");
    }

    @Override
    public void onClick() {
        // The left button is labelled "Cancel". It re-saves the unchanged password and closes.
        LockPrefs.savePass(this, savedPassword);
        finish();
    }

    @Override
    public void correct(String s) {
        if(step == STEP_OLD_PASS) {
            lockView.setTitle("Input new Password");
            lockView.setType(Password.NUMBER, true);
            step = STEP_NEW_PASS;
        }
        else if(step == STEP_NEW_PASS) {
            lockView.setTitle("Confirm new Password");
            lockView.setType(Password.NUMBER, true);
            // The typed value becomes the value the confirmation entry must match.
            lockView.setCorrectPassword(s);
            step = STEP_CONFIRM_PASS;
        }
        else if(step == STEP_CONFIRM_PASS) {
            // A confirmed password is written to both stores. LockScreen reads LockPrefs, and the
            // create and confirm screens read PreferenceStore.
            LockPrefs.savePass(this, s);
            PreferenceStore.putValue("PASSCODE", s);
            finish();
        }
    }

    @Override
    public void incorrect(String s) {
        // A mismatch in step 1 or step 3 only shows a toast, and the step does not change.
        if(step == STEP_OLD_PASS || step == STEP_CONFIRM_PASS) {
            Toast.makeText(this, "Password not match", Toast.LENGTH_SHORT).show();
        }
        else if(step == STEP_NEW_PASS) {
            lockView.setTitle("Confirm new Password");
            lockView.setType(Password.NUMBER, true);
            lockView.setCorrectPassword(s);
            step = STEP_CONFIRM_PASS;
        }
    }

    @Override
    public void input(String s) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
