/*
 * Turns the passcode on or off and opens the password change screen. The enabled state lives in
 * PreferenceStore under "PasscodeEnable", and the passcode itself under "PASSCODE". Both the row
 * and the switch can toggle it. Enabling clears "PASSCODE" and starts CreatePassActivity.
 * Disabling only clears "PASSCODE", so the LockPrefs password stays as it was. When the passcode
 * is already on, opening this screen first shows LockScreen.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

public class SettingPassActivity extends Activity implements View.OnClickListener {

    private ImageButton backButton;
    private Switch passcodeSwitch;
    private TextView changePassText;
    private View enablePasscodeLayout;
    private View changePasswordLayout;
    /**
     * Boxed Boolean read from "PasscodeEnable", with false as the default when no value is stored.
     */
    Boolean passcodeEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pass);
        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(this);
        enablePasscodeLayout = findViewById(R.id.enablepasscodelayout);
        passcodeSwitch = (Switch) findViewById(R.id.switchEnablePasscode);
        changePasswordLayout = findViewById(R.id.changePassword);
        changePassText = (TextView) findViewById(R.id.textChangePassCode);

        enablePasscodeLayout.setOnClickListener(this);
        passcodeSwitch.setOnClickListener(this);
        // set click and event for button behind textview
        changePasswordLayout.setOnClickListener(this);

        // read preferences and enable, disable password
        passcodeEnabled = PreferenceStore.getValue("PasscodeEnable", false);
        // When the passcode is on, LockScreen is started straight away. It has no "APP_NAME", so a
        // correct entry simply returns here.
        passcodeSwitch.setChecked(passcodeEnabled);
        // set passcode change
        if(passcodeEnabled){
            changePassText.setTextColor(Color.BLACK);
            Intent intent = new Intent(this, LockScreen.class);
            startActivity(intent);
        }
        else
            changePassText.setTextColor(Color.GRAY);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageButtonBack:
                this.onBackPressed();
                break;
            // A tap on the row flips the stored state itself and then sets the switch to match.
            case R.id.enablepasscodelayout:
                if(passcodeEnabled) {
                    passcodeEnabled = false;
                    // Disabling clears only the PreferenceStore copy of the passcode.
                    PreferenceStore.putValue("PASSCODE", "");
                    changePassText.setTextColor(Color.GRAY);
                }
                else{
                    passcodeEnabled = true;
                    changePassText.setTextColor(Color.BLACK);
                    Intent intent = new Intent(this, CreatePassActivity.class);
                    // Clearing "PASSCODE" first makes CreatePassActivity run its
                    // create-and-confirm flow instead of checking an old value.
                    PreferenceStore.putValue("PASSCODE", "");
                    intent.putExtra("TITLE", "Create New Passcode");
                    startActivity(intent);
                }
                PreferenceStore.putValue("PasscodeEnable", passcodeEnabled);
                passcodeSwitch.setChecked(passcodeEnabled);
                break;
            // The switch has already toggled by the time its click arrives, so isChecked gives the
            // new state. For example, tapping an off switch reads true and starts creation.
            case R.id.switchEnablePasscode:
                if(passcodeSwitch.isChecked()){
                    passcodeEnabled = true;
                    changePassText.setTextColor(Color.BLACK);

                    Intent intent = new Intent(this, CreatePassActivity.class);
                    PreferenceStore.putValue("PASSCODE", "");
                    intent.putExtra("TITLE", "Create New Passcode");
                    startActivity(intent);
                }else{
                    passcodeEnabled = false;
                    PreferenceStore.putValue("PASSCODE", "");
                    changePassText.setTextColor(Color.GRAY);
                }
                PreferenceStore.putValue("PasscodeEnable", passcodeEnabled);

                break;
            // Opens the change screen whether or not the passcode is on. The enabled state only
            // changes the text colour.
            case R.id.changePassword:
                Intent intent = new Intent(this, ChangePassActivity.class);
                startActivity(intent);
                break;
            default:break;

        }
    }

    @Override
    public void onBackPressed() {
        // Records false under "SHOWLOCK" before the normal back handling closes the screen.
        PreferenceStore.putValue("SHOWLOCK", false);
        super.onBackPressed();

    }
}
