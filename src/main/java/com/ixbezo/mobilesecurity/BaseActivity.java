/*
 * Base activity that stores screen metrics in shared static fields when created and sets up a
 * toolbar with a back arrow, a right button and a logo. Subclasses set their layout and call
 * initViews to find the toolbar views and apply fonts. They then use the title, subtitle and logo
 * setters, each of which re-runs setupToolbar so the toolbar stays the support action bar with
 * back navigation. The logo is hidden on screens whose smallest side is 350 dp or less unless a
 * caller forces it.
 */
package com.ixbezo.mobilesecurity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.util.FontUtils;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected ImageView logoView;
    public ImageButton rightButton;
    public View rightIconLayout;
    private final String className = getClass().getCanonicalName();
    /**
     * These are static, so every activity sees the values from the most recently created
     * BaseActivity; densityDpi stays 1 and smallestWidthDp stays 0 until the first onCreate.
     */
    public static int densityDpi = 1;
    public static int smallestWidthDp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;

        float density = getResources().getDisplayMetrics().density;
        float widthDp = metrics.widthPixels / density;
        float heightDp = metrics.heightPixels / density;
        // This is the smallest side in dp, whatever the orientation: 1080x1920 px at density 3.0
        // gives 360x640 dp, so 360, while 480x800 px at 1.5 gives 320.
        smallestWidthDp = (int) Math.min(widthDp, heightDp);
    }

    protected void setupSubtitleStyle() {
        try {
            // Reaches the Toolbar's private subtitle view by reflection; if the field is missing
            // or no subtitle view exists yet, the exception is caught and printed and the subtitle
            // keeps its default style.
            Field f = toolbar.getClass().getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView mSubtitleTextView = (TextView) f.get(toolbar);
            mSubtitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "UTM Avo.ttf"));
            mSubtitleTextView.setTextColor(getResources().getColor(R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setTitleText(String title) {
        toolbar.setTitle(title.toUpperCase());
        setupToolbar();
    }

    protected void setTitleRes(int r) {
        toolbar.setTitle(getString(r));
        setupToolbar();
    }

    protected void setSubtitleText(String subtitle) {
        toolbar.setSubtitle(subtitle);
        // The subtitle is set first so the toolbar has created its subtitle view before
        // setupSubtitleStyle looks it up.
        setupSubtitleStyle();
        setupToolbar();
    }

    protected void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Needs setContentView to have run with a layout holding toolbar, layoutRightIcon,
     * toolbar_img_logo and imageButtonRight; the setters below rely on toolbar and logoView being
     * assigned here.
     */
    protected void initViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rightIconLayout = findViewById(R.id.layoutRightIcon);
        logoView = (ImageView) findViewById(R.id.toolbar_img_logo);
        rightButton = (ImageButton) findViewById(R.id.imageButtonRight);

        // With the 320 dp example the logo is gone; with 360 dp it shows.
        if (smallestWidthDp > 350)
            logoView.setVisibility(View.VISIBLE);
        else
            logoView.setVisibility(View.GONE);

        FontUtils.applyCustomFonts(this, getWindow().getDecorView().getRootView());
    }

    /**
     * force only makes a hidden logo visible; without it, a logo hidden by the width check stays
     * hidden while its image still changes.
     */
    protected void setLogoImage(int resId, boolean force) {
        if (logoView.getVisibility() == View.GONE && force) {
            logoView.setVisibility(View.VISIBLE);
        }
        logoView.setImageResource(resId);
        setupToolbar();
    }

    protected void setLogo(int resId) {
        setLogoImage(resId, false);
    }

    protected void hideLogo() {
        logoView.setVisibility(View.GONE);
    }
}
