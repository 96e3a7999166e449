package com.ixbezo.mobilesecurity;

import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDex;

import cleanlib.core.config.AppConfig;
import cleanlib.core.view.BaseApplication;

import com.ixbezo.mobilesecurity.antimalware.AppUsageTracker;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

/**
 * Exposes a getInstance() method to get its singleton instance in which
 * allows us to avoid passing context back and forward in the code base.
 */
public class MainApplication extends BaseApplication {
	/**
	 * Set in onCreate, so getInstance returns null until Application.onCreate has run.
	 */
	private static MainApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
        AppConfig.debug = false;
		instance = this;
		// Preferences must be initialized before the background thread below writes to them.
		PreferenceStore.init(this);
        // Counting files walks external storage, so it runs on its own thread to keep startup from
        // blocking. The count is stored as TOTAL_SCAN.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.putValue("TOTAL_SCAN", AppUsageTracker.countFiles(Environment.getExternalStorageDirectory().getAbsolutePath()), MainApplication.getInstance());
            }
        }).start();
		CrashReporter.installCrashHandler(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}

	public static MainApplication getInstance() {
		return instance;
	}
}
