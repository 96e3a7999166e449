/*
 * Settings screen with three switches, auto update, update over Wi-Fi and auto protect, each
 * stored in PreferenceStore. Both a switch's listener and a click on its row change the same
 * field, store it and redraw the switches. The Wi-Fi option is disabled while auto update is off.
 * Text rows open the about, policy and passcode screens, or launch another app by a package name
 * read from a stored encoded JSON string, with fixed package names as fallbacks; openApp then
 * either launches that app or opens its market page.
 */
package com.ixbezo.mobilesecurity.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.LockScreen.SettingPassActivity;
import com.ixbezo.mobilesecurity.util.UrlSafeCrypto;
import com.ixbezo.mobilesecurity.util.ViewStateUtil;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {


    private SwitchCompat autoUpdateSwitch;
    private View autoUpdateLayout;

    private View updateOverWifiLayout;
    private SwitchCompat updateOverWifiSwitch;

    private View autoProtectLayout;
    private SwitchCompat autoProtectSwitch;

    private Context context;
    private TextView aboutText;
    private TextView phoneSpeedText;
    private TextView callBlockText;
    private TextView policyText;
    private TextView passcodeText;
    /**
     * The three defaults are overwritten in onCreate by stored values.
     */
    private boolean autoUpdateEnabled = false;
    private boolean updateOverWifiEnabled = false;
    private boolean autoProtectEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before the refresh calls below, which use the switches it looks up.
        initSettingViews();
        context=this;
        ButterKnife.bind(this);
        // Stored defaults when unset: auto update on, Wi-Fi only off, auto protect on.
        autoUpdateEnabled = PreferenceStore.getValue("SETTING_IS_AUTO_UPDATE_VIRUS", true,
                this);
        updateOverWifiEnabled = PreferenceStore.getValue("SETTING_IS_UPDATE_VIRUS_OVER_WIFI", false,
                this);
        autoProtectEnabled = PreferenceStore.getValue("SETTING_IS_AUTO_PROTECT", true,
                this);
        refreshAutoProtectUi();
        refreshAutoUpdateUi();
    }


    private void initSettingViews() {
        initViews();
        setLogo(R.drawable.ic_settings_white);
        autoUpdateLayout = findViewById(R.id.setting_layout_auto_update);
        autoUpdateLayout.setOnClickListener(this);
        autoUpdateSwitch = (SwitchCompat) findViewById(R.id.setting_cb_auto_update);
        // The refresh below calls setChecked with the value just stored, so the switch state does
        // not change and this listener is not entered again.
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                autoUpdateEnabled = b;
                PreferenceStore.putValue("SETTING_IS_AUTO_UPDATE_VIRUS", autoUpdateEnabled, SettingActivity.this);
                refreshAutoUpdateUi();
            }
        });

        //update over wifi only
        updateOverWifiLayout = findViewById(R.id.setting_layout_update_over_wifi);
        updateOverWifiLayout.setOnClickListener(this);
        updateOverWifiSwitch = (SwitchCompat) findViewById(R.id.setting_cb_update_over_wifi);
        updateOverWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateOverWifiEnabled = isChecked;
                PreferenceStore.putValue("SETTING_IS_UPDATE_VIRUS_OVER_WIFI", updateOverWifiEnabled, SettingActivity.this);
                refreshAutoUpdateUi();
            }
        });

        //auto protect
        autoProtectLayout = findViewById(R.id.setting_layout_auto_protect);
        autoProtectLayout.setOnClickListener(this);
        autoProtectSwitch = (SwitchCompat) findViewById(R.id.setting_sw_auto_protect);
        autoProtectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoProtectEnabled = isChecked;
                PreferenceStore.putValue("SETTING_IS_AUTO_PROTECT", autoProtectEnabled, context);
                refreshAutoProtectUi();
            }
        });

        logoView.setVisibility(View.INVISIBLE);

        aboutText = (TextView) findViewById(R.id.textAbout);
        policyText = (TextView) findViewById(R.id.TextPolicy);
        aboutText.setOnClickListener(this);
        policyText.setOnClickListener(this);
        passcodeText = (TextView) findViewById(R.id.textPasscode);
        passcodeText.setOnClickListener(this);
        phoneSpeedText = (TextView) findViewById(R.id.textPhoneSpeed);
        phoneSpeedText.setOnClickListener(this);
        callBlockText = (TextView) findViewById(R.id.textCallBlock);
        callBlockText.setOnClickListener(this);
    }

    private void refreshAutoUpdateUi() {
        autoUpdateSwitch.setChecked(autoUpdateEnabled);
        updateOverWifiSwitch.setChecked(updateOverWifiEnabled);
        // While auto update is off, the Wi-Fi switch and its row are disabled, but the stored
        // Wi-Fi value is kept.
        updateOverWifiSwitch.setEnabled(autoUpdateEnabled);
        updateOverWifiLayout.setEnabled(autoUpdateEnabled);
        ViewStateUtil.applyEnabledState(updateOverWifiLayout, autoUpdateEnabled);
    }

    private void refreshAutoProtectUi() {
        autoProtectSwitch.setChecked(autoProtectEnabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textPhoneSpeed:
                // An empty stored value uses the fallback, and so does a value that decodes to
                // empty. Otherwise the decoded JSON supplies pk_boost, and any failure in
                // decoding, parsing or the key lookup also falls back.
                String str= PreferenceStore.getValue("appslink","");
                if (str.length()>0){
                    try {
                        str= UrlSafeCrypto.decode(str);
                        if (str.length()>0){
                            JSONObject jsonObject=new JSONObject(str);
                            String pck=jsonObject.getString("pk_boost");
                            openApp(pck);
                        }
                        else{
                            openApp("com.ixbezo.cleanboostpro");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        openApp("com.ixbezo.cleanboostpro");

                    }
                }
                else{
                    openApp("com.ixbezo.cleanboostpro");
                }

                break;
            case R.id.textCallBlock:
                // Same flow as the case above, reading the pk_callblock key and using its own
                // fallback package.
                String str1= PreferenceStore.getValue("appslink","");
                if (str1.length()>0){
                    try {
                        str1= UrlSafeCrypto.decode(str1);
                        if (str1.length()>0){
                            JSONObject jsonObject=new JSONObject(str1);
                            String pck=jsonObject.getString("pk_callblock");
                            openApp(pck);
                        }
                        else{
                            openApp("com.ixbezo.callblock");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        openApp( "com.ixbezo.callblock");
                    }
                }
                else{
                    openApp("com.ixbezo.callblock");
                }


                break;
            case R.id.setting_layout_auto_update: {
                // Toggling here changes the switch from refreshAutoUpdateUi, so its listener runs
                // once more with the same value, storing it again and redrawing.
                autoUpdateEnabled = !autoUpdateEnabled;
                PreferenceStore.putValue("SETTING_IS_AUTO_UPDATE_VIRUS", autoUpdateEnabled, this);
                refreshAutoUpdateUi();
            }
            break;

            case R.id.setting_layout_update_over_wifi: {
                updateOverWifiEnabled = !updateOverWifiEnabled;
                PreferenceStore.putValue("SETTING_IS_UPDATE_VIRUS_OVER_WIFI", updateOverWifiEnabled, this);
                refreshAutoUpdateUi();
            }
            break;


            case R.id.setting_layout_auto_protect: {
                autoProtectEnabled = !autoProtectEnabled;
                PreferenceStore.putValue("SETTING_IS_AUTO_PROTECT", autoProtectEnabled, this);
                refreshAutoProtectUi();
            }
            break;

            case R.id.textAbout:
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                break;
            case R.id.TextPolicy:
                startActivity(new Intent(SettingActivity.this, PolicyActivity.class));
                break;
            case R.id.textPasscode:
                startActivity(new Intent(SettingActivity.this, SettingPassActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Launches the app when the package manager has a launch intent for it. Otherwise it opens the
     * market page for a non-empty name, doing nothing if no activity handles that link, or shows a
     * toast for an empty name.
     */
    private void openApp(String pkName) {
        Intent viewAppIntent = getPackageManager().getLaunchIntentForPackage(pkName);
        if (viewAppIntent == null) {
            if (pkName.length() > 0) {
                Uri uri = Uri.parse("market://details?id=" + pkName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {

                }
            } else {
                // Reached only when the name is empty, for example when the JSON key holds an
                // empty string.
                Toast.makeText(this, "AppLock new version coming soon!", Toast.LENGTH_LONG).show();
            }

        } else {
            startActivity(viewAppIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
