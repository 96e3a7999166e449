/*
 * Shows the app lock settings screen: an expandable list with a locked section and a section of
 * the other launchable apps, a search box that filters it, and a button to change the passcode.
 * onCreate first sends the user to create a passcode if none of at least four characters exists.
 * It then starts LoadAppsTask, which reads the locked packages from AppLockDatabase and the
 * installed apps from the PackageManager off the main thread and builds the AppLockAdapter when
 * done. onResume checks that the accessibility service is enabled and running, opening a help
 * screen or starting the service as needed.
 */
package com.ixbezo.mobilesecurity.securemode.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;
import com.ixbezo.mobilesecurity.antimalware.AppUsageTracker;
import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.securemode.AppLockAdapter;
import com.ixbezo.mobilesecurity.securemode.LockScreen.ChangePassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.CreatePassActivity;
import com.ixbezo.mobilesecurity.securemode.LockScreen.HelpAccessibilityService;
import com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends;
import com.ixbezo.mobilesecurity.util.AccessibilityUtils;
import com.ixbezo.mobilesecurity.views.ConfirmDialog;
import com.ixbezo.mobilesecurity.views.ConfirmDialogBuilder;
import com.ixbezo.mobilesecurity.views.DialogConfirmListener;
import com.ixbezo.mobilesecurity.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SecureModeAppLockActivity extends BaseActivity {
    private final String tag = this.getClass().getCanonicalName();

    private PackageManager packageManager = null;
    private ArrayList<String> sectionTitles = new ArrayList<>();
    /**
     * Replaced rather than only cleared by LoadAppsTask; the adapter gets whichever lists exist
     * when loading ends.
     */
    private List<AppEntry> unlockedAppList = new ArrayList<>();
    private List<AppEntry> lockedAppList = new ArrayList<>();
    private AppLockAdapter adapter = null;
    private Context activityContext;
    private ExpandableListView appListView;
    private View clearSearchButton;
    private EditText searchEdit;
    
    /**
     * Set by onResume when neither form of the accessibility service name is enabled, and read by
     * LoadAppsTask.onPostExecute so the help screen is not opened a second time.
     */
    Boolean needsAccessibility = false;
    Boolean accessibilityChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_securemode_applist);
        initViews();

        //Request Creating new passcode if there are no passcode exists
        String passcode = PreferenceStore.getValue("PASSCODE", "");
        // A stored passcode shorter than four characters, such as "12", counts as missing: it is
        // reset to "" and creation of a new one is requested.
        if (passcode == null || passcode.length() < 4) {
            Intent createPassIntent = new Intent(SecureModeAppLockActivity.this, CreatePassActivity.class);
            PreferenceStore.putValue("PASSCODE", "");
            createPassIntent.putExtra("TITLE", "Create New Passcode");
            startActivity(createPassIntent);
        }

        logoView.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.ic_lock_reset_white_48dp);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialogBuilder builder = new ConfirmDialogBuilder(SecureModeAppLockActivity.this);
                builder.setTitle("AppLock")
                        .setMessage("Change password ?")
                        .setNegativeButton(getString(R.string.cancel_upper), null)
                        .setPositiveButton(getString(R.string.ok_upper), new DialogConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent changePass = new Intent(SecureModeAppLockActivity.this, ChangePassActivity.class);
                                startActivity(changePass);
                            }
                        });
                new ConfirmDialog(builder).show();
            }
        });

        // Must run before LoadAppsTask, whose onPostExecute uses appListView and searchEdit.
        initAppListViews();
        activityContext = this;
        // Set before the task starts because loadUnlockedApps reads this field on the background
        // thread.
        packageManager = this.getPackageManager();
        new LoadAppsTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only check the accessibility service once a passcode exists
        if (((String) PreferenceStore.getValue("PASSCODE", "")).length() > 0) {
            //Checking if accessibility service is enabled
            if (!AccessibilityUtils.isAccessibilityServiceEnabled(this, "com.ixbezo.antivirus/com.ixbezo.mobilesecurity.securemode.applock.AccessibilityServiceMethod.AccessibilityServiceExtends")
                && !AccessibilityUtils.isAccessibilityServiceEnabled(this, "com.ixbezo.mobilesecurity.securemode.applock/.AccessibilityServiceMethod.AccessibilityServiceExtends")) {
                // Reached only when the service is enabled under neither of the two component
                // names checked above.
                needsAccessibility = true;
                // A stored "Cancel" closes this screen instead of reopening the help; the value is
                // reset first, so the next visit asks again.
                if (PreferenceStore.getValue("ApplockService", "").equals("Cancel")){
                    PreferenceStore.putValue("ApplockService", "");
                    finish();
                    return;
                }
                openAccessibilitySettings();
            }
            else if(!AccessibilityUtils.isServiceRunning(AccessibilityServiceExtends.class, this)){
                // The service is enabled but not running, so it is started directly with the same
                // START action string that AppLockService answers by polling.
                Intent coverService = new Intent(getApplicationContext(), AccessibilityServiceExtends.class);
                coverService.setAction("com.ixbezo.mobilesecurity.securemode.applock.AppLockService.START_APP_LOCK_SERVICE");
                startService(coverService);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Finish database
        AppLockDatabase.getInstance(this).close();
    }

    protected void initAppListViews() {
        // Runs the base class's view setup again before looking up this screen's own views.
        super.initViews();
        // Locked-list view
        appListView = findViewById(R.id.securemode_applock_elv_applist);

        AppUsageTracker.trackInitViews(getPackageName());
        logoView.setVisibility(View.GONE);
        searchEdit = findViewById(R.id.edt_search);
        clearSearchButton = findViewById(R.id.iv_clear_search);
        // Searching action of locked-list
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Until the apps are loaded there is no list to filter; the text is applied then
                if (adapter != null) {
                    // The search text is trimmed, so "  mail " filters the same as "mail".
                    adapter.getFilter().filter(charSequence.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Clear button action
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box fires onTextChanged, which clears the filter.
                searchEdit.setText("");
            }
        });
    }

    /**
     * Open the accessibility service help screen
     */
    private void openAccessibilitySettings(){
        Intent intent = new Intent(SecureModeAppLockActivity.this, HelpAccessibilityService.class);
        this.startActivity(intent);
    }

    /**
     * Get info of locked apps, sorted by label
     */
    private List<AppEntry> loadLockedApps(){
        AppUsageTracker.trackLockedAppsLoad(getPackageName());
        ArrayList<String> lockedPackages = AppLockDatabase.getInstance(this).getAllPackages();
        List<AppEntry> list = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (String pkgName: lockedPackages){
            // Packages still in the database but no longer installed throw NameNotFoundException
            // and are left out without notice.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                list.add(new AppEntry(appInfo, pm, true));
            } catch (PackageManager.NameNotFoundException e) {
            }

        }
        if (!list.isEmpty()) {
            Collections.sort(list, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry appEntry, AppEntry appEntry2) {
                    // String.compareTo compares character codes, so capitals sort first: "Zoom"
                    // comes before "apple".
                    return appEntry.getLabel().compareTo(appEntry2.getLabel());
                }
            });
        }
        return list;
    }

    /**
     * Get info of launchable apps that are not locked, sorted by label
     */
    private List<AppEntry> loadUnlockedApps(List<AppEntry> locked){
        AppUsageTracker.trackUnlockedAppsLoad(getPackageName());
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<AppEntry> apps = new ArrayList<>();
        for (ApplicationInfo ai : installedApps) {
            try {
                // Only apps with a launcher entry are listed; packages with nothing to launch are
                // skipped.
                if (packageManager.getLaunchIntentForPackage(ai.packageName) != null) {
                    boolean isLocked = false;
                    // Linear scan of the locked list for each installed app; the app is kept only
                    // if no locked entry has the same package name.
                    Iterator<AppEntry> iLock = locked.iterator();
                    while (iLock.hasNext()) {
                        AppEntry lockedApp = iLock.next();
                        if (lockedApp.getPackageName().equals(ai.packageName)) {
                            isLocked = true;
                            break;
                        }
                    }
                    if (!isLocked) {
                        apps.add(new AppEntry(ai, packageManager));
                    }
                }
            } catch (Exception e) {
                // A failure for one app is logged and only that app skipped, so the scan goes on.
                e.printStackTrace();
            }
        }
        if (!apps.isEmpty()) {
            Collections.sort(apps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry appEntry, AppEntry appEntry2) {
                    return appEntry.getLabel().compareTo(appEntry2.getLabel());
                }
            });
        }
        return apps;
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            //Create and show progress bar while loading apps
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new LoadingDialog(SecureModeAppLockActivity.this,getResources().getString(R.string.act_securemode_loadingapp));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<AppEntry> doInBackground(Void... voids) {
            // Load Locked app
            lockedAppList.clear();
            unlockedAppList.clear();
            // Results go into the activity's fields rather than the return value; onPostExecute
            // reads those fields and ignores its argument.
            lockedAppList = loadLockedApps();
            // Load unlocked app
            unlockedAppList = loadUnlockedApps(lockedAppList);


            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<AppEntry> apps) {
            super.onPostExecute(apps);
            // Clear title list
            sectionTitles.clear();
            // The title order fixes the section order, with index 0 for locked apps and index 1
            // for the rest. The map links each title to its list, so two equal titles would leave
            // only one section.
            sectionTitles.add(getResources().getString(R.string.act_securemode_title_app_locked_list));
            sectionTitles.add(getResources().getString(R.string.act_securemode_title_app_list));
            HashMap<String, List<AppEntry>> items = new HashMap<>();
            items.put(sectionTitles.get(0),lockedAppList);
            items.put(sectionTitles.get(1),unlockedAppList);

            // Create adapter for locked-list
            adapter = new AppLockAdapter(SecureModeAppLockActivity.this,sectionTitles,items);
            appListView.setAdapter(adapter);
            adapter.getFilter().filter(searchEdit.getText().toString().trim());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Open accessibility help if the accessibility method is not enabled yet
            if(!(Boolean) PreferenceStore.getValue("SecureModeActivity.AppLock.Method.Accessibility", false) && !needsAccessibility) {
                // Opens the help here only when the accessibility method preference is off and
                // onResume has not already handled a missing service.
                openAccessibilitySettings();
            }
        }
    }
}
