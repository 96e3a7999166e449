/*
 * Home screen that, when created, loads an interstitial ad, starts the cleanup library and
 * launches three background sync tasks. Each click handler then shows the interstitial before
 * opening its feature screen. onCreate gives the database helper the stored user ID before
 * anything else, and every handler and the back button show the interstitial created there.
 * Pressing back once shows either an ad web view or a rate-or-exit dialog; a second press within
 * two seconds finishes the activity.
 */
package com.ixbezo.mobilesecurity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cleanlib.core.ad.InterstitialAd;
import cleanlib.core.callback.CleanupCallback;
import cleanlib.core.listener.AdListener;
import cleanlib.core.util.CleanupHelper;
import cleanlib.core.util.CleanupUtils;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.antimalware.AntiMalwareActivity;
import com.ixbezo.mobilesecurity.antimalware.dialog.DialogListener;
import com.ixbezo.mobilesecurity.antimalware.dialog.ResultDialog;
import com.ixbezo.mobilesecurity.backup.BackupActivity;
import com.ixbezo.mobilesecurity.database.AbstractDatabaseHelper;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.applock.SecureModeAppLockActivity;
import com.ixbezo.mobilesecurity.settings.SettingActivity;
import com.ixbezo.mobilesecurity.util.ListSyncManager;
import com.ixbezo.mobilesecurity.util.UrlSafeCrypto;
import com.ixbezo.mobilesecurity.views.AdsWebview;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Time of the last back press that showed a prompt, in ms since the epoch; it starts at 0, so
     * the first press always prompts.
     */
    long lastBackPressTime;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PreferenceStore.getValue("USER_ID", "123456789");
        AbstractDatabaseHelper
                .setUserId(PreferenceStore.getValue(
                        "USER_ID",
                        "123456789"));

        interstitialAd = InterstitialAd.create(this,getString(R.string.facebook_interstitial_id));
        interstitialAd.load();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        setupCleanup();
        startBackgroundTasks();
        // SCAN_SERVICE_STARTED is reset to false each time this screen is created.
        PreferenceStore.putValue(
                "SCAN_SERVICE_STARTED",
                false,
                this);
    }

    /**
     * Both callbacks run the same steps, so cleanup scheduling, notifications and an interstitial
     * reload happen whether CleanupHelper.start succeeds or fails.
     */
    private void setupCleanup() {
        CleanupHelper.start(this, new CleanupCallback() {
            @Override
            public void onSuccess() {
                CleanupHelper.prepare(MainActivity.this);
                CleanupUtils.scheduleCleanup(MainActivity.this);
                CleanupUtils.scheduleNotifications(MainActivity.this);
                interstitialAd.load();
            }

            @Override
            public void onFailure() {
                CleanupHelper.prepare(MainActivity.this);
                CleanupUtils.scheduleCleanup(MainActivity.this);
                CleanupUtils.scheduleNotifications(MainActivity.this);
                interstitialAd.load();
            }
        });
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so the black list,
     * white list and config syncs run in that order; runWork does not read the Handler passed to
     * each task.
     */
    public void startBackgroundTasks() {
        Handler handler = new Handler();
        new BlackListSyncTask().execute(handler);
        new WhiteListSyncTask().execute(handler);
        new ConfigSyncTask().execute(handler);
    }

    public void onclick_open_antimalware(View view) {
        interstitialAd.show();
        startActivity(new Intent(this, AntiMalwareActivity.class));
    }

    public void onclick_open_backup(View view) {
        interstitialAd.show();
        startActivity(new Intent(this, BackupActivity.class));
    }

    public void onclick_open_applock(View view) {
        interstitialAd.show();
        startActivity(new Intent(this, SecureModeAppLockActivity.class));
    }

    public void onclick_open_boost(View view) {
        interstitialAd.show();
    }

    public void onclick_open_settings(View view) {
        interstitialAd.show();
        startActivity(new Intent(this, SettingActivity.class));
    }

    @Override
    public void onBackPressed() {
        long currentTime = new Date().getTime();
        interstitialAd.show();
        // Example: a prompt at 10000 ms and a press at 11500 ms differ by 1500, so the activity
        // finishes; a press at 13000 ms differs by 3000 and prompts again.
        if (currentTime - lastBackPressTime > 2000) {
            // pk_boost comes from the stored appslink value, which UrlSafeCrypto decodes and
            // JSONObject parses; an empty value, a decode error or a missing key leaves pnBoost
            // empty, which rules out the web view.
            String appslink = PreferenceStore.getValue("appslink", "");
            String pnBoost = "";
            if (appslink.length() > 0) {
                try {
                    String json = UrlSafeCrypto.decode(appslink);
                    if (json.length() > 0) {
                        JSONObject jobject = new JSONObject(json);
                        pnBoost = jobject.getString("pk_boost");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Random r = new Random();
            // nextInt(2) returns 0 or 1, so when the other conditions hold the web view opens on
            // about half of the prompting presses.
            int rand = r.nextInt(2);
            // The web view needs all of these: ads_full equal to 1, a non-empty pk_boost, that
            // package not installed, and rand equal to 1; otherwise the dialog offers rating or
            // exit.
            if ((int) PreferenceStore.getValue("ads_full", 0) == 1 && pnBoost.length() > 0 && !isInstalled(pnBoost) && rand == 1) {
                startActivity(new Intent(this, AdsWebview.class));
            } else {
                DialogListener listener = new DialogListener() {
                    @Override
                    public void onAction(int actionId) {
                        if (actionId == R.id.rateMe) {
                            openMarket();
                        } else if (actionId == R.id.exit) {
                            finish();
                        }
                    }
                };

                ResultDialog resultDialog = new ResultDialog(this, listener);
                resultDialog.show();
            }
            // Recorded for both kinds of prompt, so the two-second window starts from whichever
            // one was shown.
            lastBackPressTime = currentTime;
        } else {
            finish();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package by that name is installed, which
     * is the only case reported as false.
     */
    private boolean isInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * If no app handles market: URIs, startActivity throws ActivityNotFoundException, which is
     * caught and ignored so nothing opens.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the black list sync off the main thread. onWorkDone runs on the main thread afterwards.
     */
    private class BlackListSyncTask extends AsyncTask<Handler, Integer, Void> {

        @Override
        protected Void doInBackground(Handler... args) {
            return runWork(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWorkDone(result);
        }

        /**
         * Sync errors are caught and printed so a failure ends the task quietly instead of
         * crashing the app; onPostExecute still runs.
         */
        protected Void runWork(Handler... args) {
            try {
                ListSyncManager.syncBlackList(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onWorkDone(Void result) {
        }
    }

    /**
     * Same shape as BlackListSyncTask but calls ListSyncManager.syncWhiteList; errors are caught
     * and printed.
     */
    private class WhiteListSyncTask extends AsyncTask<Handler, Integer, Void> {

        @Override
        protected Void doInBackground(Handler... args) {
            return runWork(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWorkDone(result);
        }

        protected Void runWork(Handler... args) {
            try {
                ListSyncManager.syncWhiteList(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onWorkDone(Void result) {
        }
    }

    /**
     * Same shape as BlackListSyncTask but calls ListSyncManager.syncConfig; it runs after the
     * other two because startBackgroundTasks queues it last.
     */
    private class ConfigSyncTask extends AsyncTask<Handler, Integer, Void> {

        @Override
        protected Void doInBackground(Handler... args) {
            return runWork(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWorkDone(result);
        }

        protected Void runWork(Handler... args) {
            try {
                ListSyncManager.syncConfig(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onWorkDone(Void result) {
        }
    }
}
