/*
 * Builds the about screen: the layout, a title from the app name, the logo hidden, and a version
 * line filled from the package manager's record of this app.
 */
package com.ixbezo.mobilesecurity.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        setTitleRes(R.string.app_name);
        logoView.setVisibility(View.INVISIBLE);
        // Starts empty so that, if the package lookup fails, the version line is still set, with
        // an empty version in the about_version text.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_tv_version)).setText(getString(R.string.about_version, version));
    }
}
