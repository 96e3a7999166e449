/*
 * The first screen of password creation, opened from SettingPassActivity with a title and no
 * "PASS" extra after "PASSCODE" has been cleared. In that case expectedPassword is null, and
 * whatever is typed is sent to ConfirmPassActivity as "PASS". For example, typing 2580 opens the
 * confirm screen, which then expects 2580. If a passcode is already stored or passed in, a
 * matching entry saves it and opens MainActivity. The back key and the blank left button do
 * nothing.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.nightonke.blurlockview.BlurLockView;
import com.nightonke.blurlockview.Password;
import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.MainActivity;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

public class CreatePassActivity extends Activity implements BlurLockView.OnLeftButtonClickListener, BlurLockView.OnPasswordInputListener {

    BlurLockView lockView;
    String expectedPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty stored passcode replaces the "PASS" extra, so this screen then acts as a
        // check against that passcode.
        String storedPasscode = PreferenceStore.getValue("PASSCODE", "");
        setContentView(R.layout.lock_screen_activity);
        String title = getIntent().getStringExtra("TITLE");
        expectedPassword = getIntent().getStringExtra("PASS");
        if(!storedPasscode.equals("")) {
            expectedPassword = storedPasscode;
        }
        setupLockView(title);
    }

    @Override
    public void onBackPressed() {

    }

    private void setupLockView(String mandatoryTitle) {
        lockView = (BlurLockView) findViewById(R.id.blurlockview);
        lockView.setOnPasswordInputListener(this);
        lockView.setOnLeftButtonClickListener(this);

        lockView.setType(Password.NUMBER, true);
        if (mandatoryTitle != null)
            lockView.setTitle(mandatoryTitle);
        else
            lockView.setTitle("Input Password");
        // With no expected value the view matches against "1111", but both correct and incorrect
        // then forward the entry to openConfirmPass.
        if(expectedPassword != null)
            lockView.setCorrectPassword(expectedPassword);
        else
            lockView.setCorrectPassword("1111");
        lockView.setRightButton("Clear");
        lockView.setLeftButton("");
    }

    @Override
    public void onClick() {
    }

    @Override
    public void correct(String s) {
        // This branch runs only when an expected value existed. It saves the entry and starts
        // MainActivity before closing.
        if(expectedPassword != null && expectedPassword.length() > 0) {
            LockPrefs.savePass(this, s);
            PreferenceStore.putValue("PASSCODE", s);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else{
            openConfirmPass(s);
        }
    }

    @Override
    public void incorrect(String s) {
        // A mismatch against a real expected value only shows a toast, and the user stays on this
        // screen.
        if(expectedPassword != null)
            Toast.makeText(this, "Password does not match", Toast.LENGTH_LONG).show();
        else
            openConfirmPass(s);
    }

    @Override
    public void input(String s) {

    }
    /**
     * Hands the typed value to the confirm screen and finishes, so the confirm screen's result is
     * what gets saved.
     */
    private void openConfirmPass(String pass) {
        Intent intent = new Intent(this, ConfirmPassActivity.class);
        intent.putExtra("TITLE", "Confirm password");
        intent.putExtra("PASS", pass);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
