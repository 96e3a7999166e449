/*
 * Lists the contact backup files kept in the app's private Backup directory, lets the user open
 * one for import, and deletes the ones the user selects. Every refresh path (resume, options-menu
 * creation, swipe, reloadList, the end of a deletion) refills the shared items list from
 * loadBackups on the UI thread, then notifies the adapter and shows or hides the empty-state text.
 * A tap either flips an item's selection while the adapter is in selection mode, or asks for
 * confirmation and launches a view intent. A long press enters selection mode, and the adapter
 * callbacks report mode changes and selection counts to the hosting BackupActivity. onCreateView
 * must run before anything else, because it sets backupDir, the views and the adapter that the
 * other methods use.
 */
package com.ixbezo.mobilesecurity.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.core.callback.Callbacks;
import com.ixbezo.mobilesecurity.backup.adapter.RestoreAdapter;
import com.ixbezo.mobilesecurity.backup.event.RestoreItem;
import com.ixbezo.mobilesecurity.callback.BooleanCallback;
import com.ixbezo.mobilesecurity.callback.ViewCheckCallback;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.util.FontUtils;
import com.ixbezo.mobilesecurity.views.ConfirmDialog;
import com.ixbezo.mobilesecurity.views.ConfirmDialogBuilder;
import com.ixbezo.mobilesecurity.views.DialogConfirmListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class RestoreFragment extends Fragment implements ActionMode.Callback, BooleanCallback, ViewCheckCallback {

    /**
     * Static and shared by every instance of this fragment. It stays null until onCreateView
     * assigns it, and each later onCreateView assigns it again.
     */
    public static File backupDir;
    /** The provider that lends a backup file to the app that imports or receives it. */
    public static final String BACKUP_FILES = "com.ixbezo.antivirus.backupfiles";

    TextView emptyView;
    private Context context;
    private View rootView;
    private RestoreAdapter adapter;
    /**
     * Cleared or created afresh on every loadBackups call, together with dates.
     */
    private Map<Date, Vector<File>> filesByDate;
    private Vector<Date> dates;
    /**
     * The list instance the adapter was built with. Refreshes clear and refill it in place instead
     * of replacing it, so the adapter keeps reading the same list.
     */
    private List<RestoreItem> items = new ArrayList<>();
    private int pendingCount = 0;
    private Handler handler = null;
    private Callbacks callbacks = null;
    ListView listView;
    private BackupActivity activity;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_restore, null);
        ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);
        // The directory sits under the app's data directory, which is private to the app. That is
        // why opening a backup goes through the FileProvider authority rather than a plain file
        // URI.
        backupDir = new File(context.getApplicationInfo().dataDir + "/Backup/");
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frag_restore_refresh);
        listView = (ListView) rootView.findViewById(R.id.frag_restore_lv);
        emptyView = (TextView) rootView.findViewById(R.id.tv_notification);
        setupListeners();
        FontUtils.applyCustomFonts(getActivity(), rootView);
        // The cast throws ClassCastException unless the host is a BackupActivity. onToggled and
        // onViewToggled rely on this reference.
        activity = (BackupActivity) getActivity();
        // The adapter wraps the same items list that every refresh fills.
        adapter = new RestoreAdapter(context, items);
        adapter.setSelectionCallback(this);
        adapter.setCheckedListener(this);
        listView.setAdapter(adapter);
        // arg2 19: restore list loaded, arg2 18: records deleted; arg1 1 means success
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Any message whose arg2 is neither 19 nor 18, or whose arg1 is neither 0 nor 1,
                // is ignored.
                if (message.arg2 == 19) {
                    switch (message.arg1) {
                        case 0:
                            Toast.makeText(context, getString(R.string.restore_error), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            if (adapter != null) {
                                // Reloads the list synchronously on the thread the handler belongs
                                // to, here the UI thread that ran onCreateView.
                                List<RestoreItem> list = loadBackups();
                                items.clear();
                                for (RestoreItem item : list) {
                                    items.add(item);
                                }
                                adapter.notifyDataSetChanged();
                                updateEmptyView();
                                Log.d("Test", "Test -------- HANDLER RESTORE LIST DOWNLOADED");
                            }
                            break;
                        default:
                            break;
                    }
                } else if (message.arg2 == 18) {
                    switch (message.arg1) {
                        case 0:
                            Toast.makeText(context, getString(R.string.restore_error), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // A successful deletion leaves selection mode before redrawing, so the
                            // checkboxes disappear along with the deleted rows.
                            adapter.setSelectionMode(false);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                            Log.d("Test", "Test -------- HANDLER DELETED");
                            break;
                        default:
                            break;
                    }
                }
                // Returning false lets the Handler's own handleMessage run after this callback as
                // well.
                return false;
            }
        });
        return rootView;
    }


    /**
     * Reads the digits between the last underscore and the first ".vcf" of the full path. For
     * example, "/x/Backup_12_contact_1500.vcf" gives "1500", which becomes 1500. A path without
     * ".vcf" makes substring throw, and a non-numeric segment makes parseLong throw; either way
     * the result is 0, so such files sort first.
     */
    private static long parseTimestamp(final File file) {
        long timestamp = 0L;
        try {
            final String path = file.toString();
            final int underscore = path.lastIndexOf('_');
            final int extension = path.indexOf(".vcf");

            final String tsString = path.substring(underscore + 1, extension);
            timestamp = Long.parseLong(tsString);
        } catch (Exception e) {
            // ignore
        }
        return timestamp;
    }

    /**
     * Builds one RestoreItem per entry in backupDir, oldest parsed timestamp first. If the
     * directory is missing or unreadable, listFiles returns null and the result is an empty list.
     */
    private List<RestoreItem> loadBackups() {
        final List<RestoreItem> list = new ArrayList<RestoreItem>();
        if (dates == null) {
            dates = new Vector<Date>();
        } else {
            dates.clear();
        }

        if (filesByDate == null) {
            filesByDate = new HashMap<Date, Vector<File>>();
        } else {
            filesByDate.clear();
        }


        File[] files = backupDir.listFiles();

        if (files != null && files.length > 0) {
            // Arrays.sort on objects is stable, so files with equal parsed timestamps (for example
            // several that parse to 0) keep the order listFiles gave them.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file1) {
                    return Long.compare(parseTimestamp(file), parseTimestamp(file1));
                }
            });

            for (File file : files) {
                String name = file.getName();
                // The record count is the text between "Backup_" and "_contact". For
                // "Backup_25_contact_1500.vcf", indexBackup is 0 and index_contact is 9, so
                // substring(7, 9) is "25". If either marker is missing, or "_contact" comes first,
                // the count is 0.
                int indexBackup = name.indexOf("Backup_");
                String countStr = "";
                if(indexBackup >=0){
                    int index_contact = name.indexOf("_contact");
                    if(index_contact > indexBackup )
                        countStr = name.substring(indexBackup+7,index_contact);
                }
                // If the extracted segment is not a number, Integer.parseInt throws
                // NumberFormatException, and loadBackups does not catch it.
                int count = countStr.length() > 0 ? Integer.parseInt(countStr) : 0 ;
                // The date the row shows comes from the file's lastModified time, not from the
                // timestamp that was parsed for sorting.
                list.add(new RestoreItem(file.lastModified(), 0, count, 0,
                        file.getPath()));
            }
        }
        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Loads only when nothing is listed yet. onPreExecute starts the spinner, and
        // onPostExecute does the reading and stops it, since doInBackground does no work.
        if (items.isEmpty()) {

            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The list the adapter shows changes on the UI thread only
                    items.clear();
                    for (RestoreItem item : loadBackups()) {
                        items.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    updateEmptyView();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    refreshLayout.setRefreshing(true);
                }
            };
            asyncTask.execute();
        }
    }

    /**
     * Call this after each change to items, because the empty-state text is never tied to the
     * adapter automatically.
     */
    private void updateEmptyView() {
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {

        // The swipe gesture itself shows the spinner, so onPreExecute does not set it. The spinner
        // is cleared once the list has been refilled.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.w("test ", "onRefresh");

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Log.w("test 1", "get list");
                        items.clear();
                        for (RestoreItem item : loadBackups()) {
                            items.add(item);
                        }

                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        Log.w("test: ", "get Restore List done");
                        updateEmptyView();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                };
                asyncTask.execute();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.w("test: ", "List On");
                RestoreItem item = (RestoreItem) parent.getItemAtPosition(position);
                // The item's date is stored on every tap, before the branch, in selection mode as
                // well as normal mode.
                PreferenceStore.putValue("BackupRestore.SELECTED_TIME", Long.valueOf(item.getDate()));
                // The checkbox is looked up in the tapped row view, so in selection mode the
                // change appears without a full adapter refresh.
                CheckBox cb = (CheckBox) view.findViewById(R.id.item_restore_cb_selection);
                // The backup stays private; the importer gets to read it through BACKUP_FILES
                final File viewFile = new File(item.getFilePath());
                // In selection mode a tap only flips the selected flag. This path does not notify
                // the adapter or the activity of the count.
                if (adapter.isSelectionMode()) {
                    boolean b = !item.isSelected();
                    item.setSelected(b);
                    cb.setChecked(b);
                } else {
                    // Formats the item's lastModified time as hours and minutes, two spaces, then
                    // day/month/year, in the device locale, for the confirmation message.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm  dd/MM/yyyy", Locale.getDefault());
                    Date date = new Date(item.getDate());
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getActivity());
                    builder.setMessage(context.getResources().getString(R.string.backup_restore_ontime, sdf.format(date)))
                            .setPositiveButton(getActivity().getResources().getString(R.string.restore), new DialogConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // viewFile was captured before the dialog opened, so
                                    // confirming opens the file of the row that was tapped, even
                                    // if the list changes in the meantime.
                                    viewBackupFile(viewFile);
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.cancel_upper), null);
                    new ConfirmDialog(builder).show();
                }
            }
        });

        // Only the first long press switches selection mode on and selects the pressed row.
        // Returning true consumes the event, so the item-click listener does not also run for it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.isSelectionMode()) {
                    adapter.setSelectionMode(true);

                    RestoreItem item = (RestoreItem) parent.getItemAtPosition(position);
                    item.setSelected(true);
                    CheckBox cb = (CheckBox) view.findViewById(R.id.item_restore_cb_selection);
                    cb.setChecked(true);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent with a content URI from the BACKUP_FILES authority, the vcf
     * MIME type from MimeTypeMap and a one-time read grant, so the receiving app can read the
     * private file. Any exception (for example getUriForFile rejecting a path outside the
     * provider's configured roots, or no activity being able to handle the intent) is swallowed,
     * and nothing is shown.
     */
    private void viewBackupFile(File file) {
        try {
            String extension = "vcf";
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap
                    .getMimeTypeFromExtension(extension);

            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), BACKUP_FILES, file),
                    mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Prefer the contacts app's vCard importer when it is available
            try {
                PackageManager pkgMgr = getActivity().getPackageManager();
                if (pkgMgr != null) {
                    // Lists every activity that can handle the intent. If the Android contacts
                    // app's ImportVCardActivity is among them, the intent is pinned to that
                    // package. Otherwise it stays implicit and the system chooses the handler.
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                            .queryIntentActivities(intent, 0);
                    if (resInfoList != null) {
                        for (ResolveInfo r : resInfoList) {
                            ActivityInfo activityInfo = r.activityInfo;
                            if (activityInfo != null) {
                                String pkg = activityInfo.packageName;
                                String name = activityInfo.name;
                                if (pkg != null && pkg.equals("com.android.contacts") &&
                                        name != null && name.contains("ImportVCardActivity")) {
                                    intent.setPackage(pkg);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            // If the lookup above fails, its own catch lets execution reach this launch with the
            // intent still implicit.
            startActivity(intent);

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Forwards the inverse of the adapter's flag to the activity.
     */
    @Override
    public void onToggled(boolean selected) {
        activity.setSelectionMode(!selected);
    }

    /**
     * Recounts the selected items across the whole list on every toggle, so the count stays
     * correct whichever row changed. Both arguments are ignored.
     */
    @Override
    public void onViewToggled(View view, boolean selected) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            RestoreItem item = items.get(i);
            if (item.isSelected()) {
                count++;
            }
        }
        activity.updateSelectionCount(count);
    }

    /**
     * Inflates the action-mode menu. The prepare and click callbacks below return false, so they
     * neither refresh the menu nor handle any item.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.menu_call_sms_history, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    /**
     * Returns false after leaving selection mode, and true when selection mode was already off and
     * nothing changed.
     */
    public boolean toggleSelection() {
        if (adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Sets every item's flag and redraws the list. It does not call onViewToggled, so the
     * activity's selection count is not updated here.
     */
    public void selectAll(boolean b) {
        for (int i = 0; i < items.size(); i++) {
            RestoreItem item = items.get(i);
            item.setSelected(b);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads synchronously on the UI thread each time the fragment resumes. Setting the adapter
     * again rebinds the list view to the refreshed items.
     */
    @Override
    public void onResume() {
        super.onResume();
        items.clear();
        for (RestoreItem item : loadBackups()) {
            items.add(item);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        updateEmptyView();
    }

    /**
     * Same refresh as the swipe listener, but it never starts the spinner itself; it only clears
     * it.
     */
    public void reloadList() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                items.clear();
                for (RestoreItem item : loadBackups()) {
                    items.add(item);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                updateEmptyView();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        asyncTask.execute();
    }

    /**
     * Takes a snapshot of the selected items before the dialog opens. The dialog message therefore
     * shows that count, and confirming deletes exactly those files, even if the selection changes
     * while the dialog is open.
     */
    public void deleteSelected() {
        final ArrayList<RestoreItem> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            RestoreItem item = items.get(i);
            if (item.isSelected()) {
                selected.add(item);
            }
        }

        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(context);
        builder.setMessage(context.getResources().getString(R.string.backup_delete_selected_record, selected.size()))
                .setPositiveButton(context.getResources().getString(R.string.del_upper), new DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                // Runs on a background thread. The result of each delete is
                                // ignored, so a file that cannot be removed simply shows up again
                                // after the reload.
                                for (int i = 0; i < selected.size(); i++) {
                                    RestoreItem item = selected.get(i);
                                    File file = new File(item.getFilePath());
                                    if (file != null) {
                                        file.delete();
                                    }
                                }

                                Log.d("Test", "Test -------- HANDLER DELETED");
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // reloadList queues its own task, so the list is refilled, with
                                // its matching empty-state update, only after this method returns.
                                // updateEmptyView on the next line still sees the list as it was
                                // before the deletion.
                                reloadList();
                                updateEmptyView();
                            }
                        };
                        asyncTask.execute();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel_upper), null);
        new ConfirmDialog(builder).show();
    }
}
