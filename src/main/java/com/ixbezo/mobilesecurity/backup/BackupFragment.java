/*
 * Drives the backup screen: the user picks contact, SMS and call history rows, and a tap on the
 * sync control starts BackupTask. The task writes the exported contacts to a .vcf file in the
 * app's private data directory while a circular progress view shows its percentage. The row
 * choices, the last backup time and the auto-schedule settings edited in a dialog are saved in
 * PreferenceStore and read back in onCreateView. The row flags, selectionMask, the per-category
 * counters, syncPhase, synced and filePath are fields shared by the UI listeners and the task's
 * callbacks. initViews must bind every view before any update method runs, and after a successful
 * run the same sync control shares the written file through a FileProvider URI.
 */
package com.ixbezo.mobilesecurity.backup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.backup.model.FlagHolder;
import com.ixbezo.mobilesecurity.backup.model.Marker;
import com.ixbezo.mobilesecurity.backup.event.RestoreItem;
import com.ixbezo.mobilesecurity.database.sync.SyncDatabase;
import com.ixbezo.mobilesecurity.permission.PermissionChecker;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.util.ColorTextUtils;
import com.ixbezo.mobilesecurity.util.FontUtils;
import com.ixbezo.mobilesecurity.util.ViewStateUtil;
import com.ixbezo.mobilesecurity.views.CircleProgress;
import com.ixbezo.mobilesecurity.views.ConfirmDialog;
import com.ixbezo.mobilesecurity.views.ConfirmDialogBuilder;
import com.ixbezo.mobilesecurity.views.DialogConfirmListener;
import com.ixbezo.mobilesecurity.views.ToastHelper;
import com.ixbezo.mobilesecurity.views.dialog.DialogHelper;
import com.ixbezo.mobilesecurity.views.dialog.DialogLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupFragment extends Fragment {

    private View rootView;
    private View closeButton;
    private CircleProgress progressView;
    private TextView statusText;
    private TextView progressValueText;

    private View syncControl;
    private TextView syncButton;

    private ImageView contactIcon;
    private ImageView smsIcon;
    private ImageView callHistoryIcon;

    private View contactLayout;
    private View smsLayout;
    private View callHistoryLayout;

    private TextView contactLabel;
    private TextView smsLabel;
    private TextView callHistoryLabel;

    private TextView contactNumberText;
    private TextView smsNumberText;
    private TextView callHistoryNumberText;

    private CheckBox contactCheck;
    private CheckBox smsCheck;
    private CheckBox callHistoryCheck;

    private Button scheduleToggleButton;
    private TextView onLabel;
    private TextView offLabel;
    private SwitchCompat scheduleSwitch;

    private Button hourButton;

    private Button dialogToggleButton;
    private CheckBox autoContactCheck;
    private CheckBox autoSmsCheck;
    private CheckBox autoCallCheck;
    private ViewGroup dayLayout;

    /**
     * Phase codes held in syncPhase; reportProgress picks its percentage formula and its status
     * text by them. performBackup sets SYNC_BACKUP_CONTACT before exporting contacts.
     */
    private static final int SYNC_BACKUP_NONE = 1;
    private static final int SYNC_BACKUP_CALL = 2;
    private static final int SYNC_BACKUP_SMS = 3;
    private static final int SYNC_BACKUP_CONTACT = 4;
    private static final int SYNC_BACKUP_SEND = 5;

    /**
     * SYNC_BACKUP_NONE matches no case in reportProgress, so a progress update in this phase
     * leaves percent as it was.
     */
    private int syncPhase = SYNC_BACKUP_NONE;

    /**
     * Current manual backup choices, loaded from PreferenceStore in onCreateView and flipped by
     * the row click listeners; each flip also moves selectionMask by that row's bit.
     */
    private boolean contactSelected = false;
    private boolean smsSelected = false;
    private boolean callHistorySelected = false;
    /**
     * The running task, or null. The sync control checks it to choose between cancel and start;
     * cancelBackup and the handler clear it, and onDestroy cancels it.
     */
    private BackupTask backupTask;
    /**
     * Per-category totals and done counts shown as done / total in updateSelectionView; the
     * contact pair is filled by the export listener, and resetState zeroes them all before each
     * run.
     */
    private int callTotal = 0;
    private int smsTotal = 0;
    private int contactTotal = 0;
    private int callDone;
    private int smsDone;
    private int contactDone;
    /**
     * Percent already earned by finished phases; each phase adds up to 25 on top of it, and the
     * offset moves up when a phase's count reaches its total.
     */
    private int progressOffset = 0;

    /**
     * Auto-schedule settings mirrored from PreferenceStore; each dialog listener writes its change
     * straight back, so memory and storage stay in step.
     */
    private boolean autoScheduleOn = false;
    private boolean autoSmsSelected = false;
    private boolean autoContactSelected = false;
    private boolean autoCallSelected = false;
    private int[] scheduleTime = new int[2]; // Hour and minute
    /**
     * One flag per day, indexed in the same order as the children of the dialog's day row; saved
     * as one comma-joined string.
     */
    private boolean[] scheduleDays = new boolean[7];

    /**
     * Bitmask of manual choices passed to BackupTask: contacts 4, SMS 2, call history 1. For
     * example contacts plus call history gives 4 + 1 = 5. It is kept by adding and subtracting, so
     * it stays right only while every add or subtract matches a real flip of the matching boolean.
     */
    private int selectionMask = 0;
    private Context context;

    /**
     * Listener handed to ContactsBackupHelper.exportContacts; performBackup builds a new one on
     * every run that includes contacts.
     */
    BackupProgressListener progressListener = null;
    private DialogHelper scheduleDialog;

    /**
     * Set to false while the handler, a cancel or a stop resets the screen, and back to true at
     * the end of the handler callback.
     */
    private boolean taskIdle = true;
    private Handler handler = null;
    /**
     * pendingOperation and backupRecord are cleared to null each time the handler finishes a
     * message.
     */
    Marker pendingOperation = null;
    FlagHolder backupRecord;
    /**
     * Turns true when updateStatusText draws its success branch; from then on the sync control
     * shares the file instead of starting another backup.
     */
    Boolean synced;
    /**
     * Path of the written vCard, set only after the write succeeded; shareBackupFile returns early
     * while it is null.
     */
    String filePath;
    String fileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        rootView = inflater.inflate(R.layout.fragment_backup, null);
        FontUtils.applyCustomFonts(getActivity(), rootView);

        // Kept for the preference, dialog and file calls that listeners and the background task
        // make later.
        context = getActivity();
        synced = false;

        // Views must be bound before the progress reset and before the update methods below, since
        // all of them use the bound fields.
        initViews();
        progressView.setProgress(0);

        // Read preference store to get checkbox selection value
        contactSelected = PreferenceStore.getValue("BackupActivity.BACKUP_CONTACT_SELECTED", true, context);
        // Rebuild selectionMask from the saved flags; contacts default to selected and the other
        // two to unselected, so a first run starts with mask 4.
        if (contactSelected)
            selectionMask += 4;

        smsSelected = PreferenceStore.getValue("BackupActivity.BACKUP_SMS_SELECTED", false, context);
        if (smsSelected)
            selectionMask += 2;

        callHistorySelected = PreferenceStore.getValue("BackupActivity.BACKUP_CALL_HISTORY_SELECTED", false, context);
        if (callHistorySelected)
            selectionMask += 1;

        autoScheduleOn = PreferenceStore.getValue("BackupActivity.BACKUP_IS_AUTO_SCHEDULE_ON", false, context);
        autoContactSelected = PreferenceStore.getValue("BackupActivity.BACKUP_AUTO_SCHEDULE_CONTACT_SELECTED", false, context);
        autoSmsSelected = PreferenceStore.getValue("BackupActivity.BACKUP_AUTO_SCHEDULE_SMS_SELECTED", false, context);
        autoCallSelected = PreferenceStore.getValue("BackupActivity.BACKUP_AUTO_SCHEDULE_CALL_HISTORY_SELECTED", false, context);

        // An empty string means the days were never saved, and every day stays off.
        String dow = PreferenceStore.getValue("BackupActivity.BACKUP_AUTO_SCHEDULE_DAY_OF_WEEK", "", context);
        if (dow.equals("")) {
            for (int i = 0; i < 7; ++i)
                scheduleDays[i] = false;
        } else {
            // at least one day of week was already set
            String[] dayArr = dow.split(",");
            // Entry i sets day i; Boolean.parseBoolean yields true only for the text true in any
            // letter case, so any other entry reads as off. The stored string must hold at most
            // seven entries, as the day listener in bindDialogViews writes it.
            for (int i = 0; i < dayArr.length; ++i) {
                String day = dayArr[i];
                scheduleDays[i] = Boolean.parseBoolean(day);
            }
        }

        // Time is stored as hour,minute, for example 7,30 giving scheduleTime {7, 30}; an empty
        // string leaves the time at 00:00.
        String hour = PreferenceStore.getValue("BackupActivity.BACKUP_AUTO_SCHEDULE_HOUR", "", context);
        if (hour.equals("")) {
            scheduleTime[0] = 0;
            scheduleTime[1] = 0;
        } else {
            // hour has already been set
            String[] hourArr = hour.split(",");
            // Both parts must be integers, since parseInt throws NumberFormatException otherwise,
            // and the value must contain a comma for hourArr[1] to exist.
            scheduleTime[0] = Integer.parseInt(hourArr[0]);
            scheduleTime[1] = Integer.parseInt(hourArr[1]);
        }

        // Draw the loaded state: the status line and rows follow the progress view's state, then
        // the main toggle and the dialog controls follow autoScheduleOn.
        updateStatusText();
        updateSelectionView();
        updateScheduleButton();
        updateScheduleUi();

        // Created on the UI thread, so the handler runs its callback on the main looper; msg.arg1
        // picks the path. With 0 it only resets the screen; with 1 it first saves a RestoreItem
        // built from the BackupRestore counts, then resets. Every message, whatever its arg1, ends
        // in the shared cleanup.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    case 0:
                        taskIdle = false;

                        if (isAdded()) {
                            progressView.setProgress(0);
                            updateStatusText();
                            updateSelectionView();
                        }
                        break;
                    case 1:
                        taskIdle = false;

                        // Read from the default store with no context argument, the same way
                        // performBackup writes its keys; DATE is 0 when no backup has been
                        // recorded.
                        long dateStamp = PreferenceStore.getValue("BackupRestore.DATE", Long.parseLong("0"));
                        int callCount = PreferenceStore.getValue("BackupRestore.CALL_COUNT", 0);
                        int smsCount = PreferenceStore.getValue("BackupRestore.MSG_COUNT", 0);
                        int contactCount = PreferenceStore.getValue("BackupRestore.CONTACT_COUNT", 0);

                        // Constructor order is date, SMS, contacts, calls, which differs from the
                        // order the counts are read above.
                        RestoreItem restoreItem = new RestoreItem(dateStamp, smsCount, contactCount, callCount);
                        SyncDatabase.getInstance(context).saveRestoreItem(restoreItem);

                        // getResources and getString in the update methods need an attached
                        // fragment, so the view work is skipped once it is detached.
                        if (isAdded()) {
                            progressView.setProgress(0);
                            updateStatusText();
                            updateSelectionView();
                        }
                        break;
                    default:
                        break;
                }

                // Shared cleanup: drop the task and record references and make the sync control
                // clickable again. Returning false also lets the Handler run its own
                // handleMessage, which does nothing on a plain Handler.
                taskIdle = true;
                pendingOperation = null;
                backupRecord = null;
                backupTask = null;
                syncControl.setClickable(true);
                syncControl.setLongClickable(true);

                return false;
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker thread; the export listener's isCancelled passes
        // the cancellation on to the contact exporter.
        if (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
            backupTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * All four bind steps must finish before any update method runs, because those methods read
     * the fields set here.
     */
    protected void initViews() {
        bindMainViews();
        bindSelectionViews();
        bindScheduleViews();
        bindDialogViews();
    }

    private void shareBackupFile(){
        // Only a contacts backup writes a file; without one there is nothing to share
        if (filePath == null) {
            return;
        }
        File inFile = new File(filePath);

        // The backup stays private; the receiving app gets to read it through BACKUP_FILES
        Uri share = FileProvider.getUriForFile(context, RestoreFragment.BACKUP_FILES, inFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Backup Contacts");
        intent.putExtra(Intent.EXTRA_STREAM, share);
        intent.putExtra(Intent.EXTRA_TEXT, "if you want to restore backup contacts, download attachment file and import all contacts.");
        // A chooser lets the user pick the receiving app on each share.
        startActivityForResult(Intent.createChooser(intent, "Share File"), 12);
    }

    /**
     * Binds the progress widgets and the sync control, whose click handler acts in one of three
     * ways depending on synced and backupTask.
     */
    private void bindMainViews() {
        progressView = (CircleProgress)rootView.findViewById(R.id.backup_cp_progress);
        progressValueText = (TextView)rootView.findViewById(R.id.backup_tv_progress_value);
        statusText = (TextView)rootView.findViewById(R.id.backup_tv_status);

        syncControl = rootView.findViewById(R.id.backup_control_sync_layout_sync_control);
        syncControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After a successful run the same control shares the file instead of starting
                // over.
                if (synced) {
                    shareBackupFile();
                }
                // User want to cancel synchronize operation
                else if ((backupTask != null) && (backupTask == null
                                || backupTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                    // showResult never runs; the screen is reset here instead.
                    backupTask.cancel(true);
                    backupTask = null;
                    taskIdle = false;

                    if (isAdded()) {
                        progressView.setProgress(0);
                        updateStatusText();
                        updateSelectionView();

                        syncButton.setText(getString(R.string.backup_sync));
                    }

                    // Start to new synchronize action
                } else {
                    // A new task each time, since one AsyncTask instance can be executed only
                    // once; selectionMask is its single parameter.
                    backupTask = new BackupTask();
                    backupTask.execute(selectionMask);
                    syncButton.setText(getString(R.string.backup_stop_sync));
                }

            }

        });
        // Bound after the listener is attached, which works because the listener reads syncButton
        // only when clicked.
        syncButton = (TextView)rootView.findViewById(R.id.backup_bt_sync);
        syncButton.setText((getString(R.string.backup_sync)));
    }

    /**
     * Each row flips its flag, moves selectionMask by the row's bit, saves the flag and redraws.
     * Example: from mask 4, tapping SMS gives 6, then tapping contacts gives 2.
     */
    private void bindSelectionViews() {
        // Contact layout
        contactLayout = rootView.findViewById(R.id.backup_layout_contact);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSelected = !contactSelected;

                // The add or subtract follows the new value of the flag, which keeps the mask in
                // step with the three booleans.
                if (contactSelected)
                    selectionMask += 4;
                else
                    selectionMask -= 4;

                PreferenceStore.putValue("BackupActivity.BACKUP_CONTACT_SELECTED", contactSelected, context);
                updateSelectionView();
            }
        });

        // SMS layout
        smsLayout = rootView.findViewById(R.id.backup_layout_sms);
        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsSelected = !smsSelected;

                if (smsSelected)
                    selectionMask += 2;
                else
                    selectionMask -= 2;

                PreferenceStore.putValue("BackupActivity.BACKUP_SMS_SELECTED", smsSelected, context);
                updateSelectionView();
            }
        });

        // Call history layout
        callHistoryLayout = rootView.findViewById(R.id.backup_layout_call_history);
        callHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callHistorySelected = !callHistorySelected;

                if (callHistorySelected)
                    selectionMask += 1;
                else
                    selectionMask -= 1;

                PreferenceStore.putValue("BackupActivity.BACKUP_CALL_HISTORY_SELECTED", callHistorySelected, context);
                updateSelectionView();
            }
        });

        smsNumberText = (TextView)rootView.findViewById(R.id.backup_tv_sms_number);
        contactNumberText = (TextView)rootView.findViewById(R.id.backup_tv_contact_number);
        callHistoryNumberText = (TextView)rootView.findViewById(R.id.backup_tv_call_history_number);

        contactIcon = (ImageView)rootView.findViewById(R.id.backup_iv_contact);
        callHistoryIcon = (ImageView)rootView.findViewById(R.id.backup_iv_call_history);
        smsIcon = (ImageView)rootView.findViewById(R.id.backup_iv_sms);

        contactLabel = (TextView)rootView.findViewById(R.id.backup_tv_contact);
        smsLabel = (TextView)rootView.findViewById(R.id.backup_tv_sms);
        callHistoryLabel = (TextView)rootView.findViewById(R.id.backup_tv_call_history);

        contactCheck = (CheckBox)rootView.findViewById(R.id.backup_cb_contact);
        smsCheck = (CheckBox)rootView.findViewById(R.id.backup_cb_sms);
        callHistoryCheck = (CheckBox)rootView.findViewById(R.id.backup_cb_call_history);
    }

    /**
     * The expand button shows the schedule dialog or hides it if already shown. Each child of the
     * main layout's day row only flips its own selected look and writes nothing to scheduleDays or
     * preferences.
     */
    private void bindScheduleViews() {
        scheduleToggleButton = (Button)rootView.findViewById(R.id.backup_auto_schedule_onoff);
        View expand = rootView.findViewById(R.id.backup_auto_schedule_bt_expand_dlg);
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scheduleDialog.isShowing()) {
                    scheduleDialog.dismiss();
                } else {
                    scheduleDialog.show();
                }
            }
        });

        // This local variable shadows the dayLayout field, so updateScheduleUi never redraws this
        // row.
        ViewGroup dayLayout = (ViewGroup)rootView.findViewById(R.id.databackup_layout_day_on_week);
        for (int i = 0; i < dayLayout.getChildCount(); ++i) {
            dayLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            });
        }
    }

    /**
     * Builds the schedule dialog once and wires its controls; each control saves its value to
     * PreferenceStore at once, so closing the dialog needs no save step.
     */
    private void bindDialogViews() {
        DialogLayout dialogLayout = new DialogLayout(R.layout.dialog_backup_autoschedule);
        scheduleDialog = DialogHelper.create(context)
                .setLayout(dialogLayout)
                .setCancelable(true)
                .build();

        View dialog = scheduleDialog.getView();
        FontUtils.applyCustomFonts(context, dialog);

        closeButton = dialog.findViewById(R.id.dlg_backup_auto_schedule_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scheduleDialog != null) {
                    if (scheduleDialog.isShowing()) {
                        scheduleDialog.dismiss();
                    }
                }
            }
        });

        dialogToggleButton = (Button)dialog.findViewById(R.id.dlg_backup_auto_schedule_onoff);
        // The toggle button and the switch both set autoScheduleOn. setChecked on a compound
        // button fires its listener when the value changes, so when updateScheduleUi moves the
        // switch the switch listener runs once more and writes the same value again.
        dialogToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoScheduleOn = !autoScheduleOn;
                PreferenceStore.putValue("BackupActivity.BACKUP_IS_AUTO_SCHEDULE_ON",
                        autoScheduleOn, context);

                updateScheduleButton();
                updateScheduleUi();
            }
        });

        scheduleSwitch = (SwitchCompat)dialog.findViewById(R.id.dlg_backup_switch_onoff);
        offLabel = (TextView)dialog.findViewById(R.id.dlg_backup_tv_off);
        onLabel = (TextView)dialog.findViewById(R.id.dlg_backup_tv_on);

        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoScheduleOn = isChecked;
                PreferenceStore.putValue("BackupActivity.BACKUP_IS_AUTO_SCHEDULE_ON",
                        autoScheduleOn, context);

                updateScheduleButton();
                updateScheduleUi();
            }
        });

        // The three category checkboxes store their flags in memory and in PreferenceStore;
        // updateScheduleUi also fires these listeners when it restores saved values.
        autoSmsCheck = (CheckBox)dialog.findViewById(R.id.dlg_backup_auto_schedule_cb_sms);
        autoSmsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoSmsSelected = isChecked;
                PreferenceStore.putValue("BackupActivity.BACKUP_AUTO_SCHEDULE_SMS_SELECTED",
                        isChecked, context);
            }
        });

        autoContactCheck = (CheckBox)dialog.findViewById(R.id.dlg_backup_auto_schedule_cb_contact);
        autoContactCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoContactSelected = isChecked;
                PreferenceStore.putValue("BackupActivity.BACKUP_AUTO_SCHEDULE_CONTACT_SELECTED",
                        isChecked, context);
            }
        });

        autoCallCheck = (CheckBox)dialog.findViewById(R.id.dlg_backup_auto_schedule_cb_call_history);
        autoCallCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoCallSelected = isChecked;
                PreferenceStore.putValue("BackupActivity.BACKUP_AUTO_SCHEDULE_CALL_HISTORY_SELECTED",
                        isChecked, context);
            }
        });

        // Assigns the field, unlike the same-named local in bindScheduleViews, so updateScheduleUi
        // drives this row.
        dayLayout = (ViewGroup)dialog.findViewById(R.id.dlg_backup_layout_day_on_week);
        for (int i = 0; i < dayLayout.getChildCount(); ++i) {
            dayLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newSelection = !v.isSelected();

                    // The child's position is the day index, so this row must hold at most seven
                    // children, one per scheduleDays slot.
                    int childIndex = dayLayout.indexOfChild(v);
                    v.setSelected(newSelection);

                    scheduleDays[childIndex] = newSelection;
                    // The whole list is rebuilt on each tap; with only the first day on, the loop
                    // builds seven comma-terminated entries starting true,false and the substring
                    // drops the final comma.
                    String s = "";
                    for (int i = 0; i < scheduleDays.length; ++i) {
                        s += String.valueOf(scheduleDays[i]);
                        s += ",";
                    }

                    // Write the day selection to Preference Store, without the trailing separator
                    PreferenceStore.putValue("BackupActivity.BACKUP_AUTO_SCHEDULE_DAY_OF_WEEK",
                            s.substring(0, s.length() - ",".length()), context);
                }
            });
        }

        hourButton = (Button)dialog.findViewById(R.id.dlg_backup_bt_set_hour);
        hourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button button = (Button)v;
                // 24-hour picker opened at the stored time; the callback updates the label,
                // scheduleTime and the preference together.
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        context, R.style.TimePickerTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // For 7:05 the label reads 07: 05, and the preference gets 7,5, the form
                        // onCreateView splits and parses.
                        String hourMinute = String.format("%02d: %02d", hourOfDay, minute);
                        button.setText(hourMinute);

                        scheduleTime[0] = hourOfDay;
                        scheduleTime[1] = minute;

                        // keep schedule start at hour to Pref Store
                        PreferenceStore.putValue("BackupActivity.BACKUP_AUTO_SCHEDULE_HOUR",
                                hourOfDay + "," + minute, context);
                    }
                }, scheduleTime[0], scheduleTime[1], true);

                // Set a custom, empty title
                timePickerDialog.setCustomTitle(ViewStateUtil.createTitleView(context, ""));
                timePickerDialog.show();
            }
        });
    } 

    /**
     * Redraws the three rows by progressView.getState(): with 0 or 2 the rows are enabled and each
     * flag drives icon, label colour and checkbox; with 1 the rows are disabled and selected rows
     * show live done / total counts; with 2 the counts come from the BackupRestore preferences.
     * Any other state changes nothing.
     */
    private void updateSelectionView() {
        switch(progressView.getState()) {
            case 0:
                contactLayout.setEnabled(true);
                smsLayout.setEnabled(true);
                callHistoryLayout.setEnabled(true);

                contactNumberText.setVisibility(View.INVISIBLE);
                smsNumberText.setVisibility(View.INVISIBLE);
                callHistoryNumberText.setVisibility(View.INVISIBLE);

                if (contactSelected) {
                    contactIcon.setImageResource(R.drawable.ic_contact_sync);
                    contactLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    contactIcon.setImageResource(R.drawable.ic_contact_sync_unselected);
                    contactLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                contactCheck.setChecked(contactSelected);

                if (smsSelected) {
                    smsIcon.setImageResource(R.drawable.ic_sms_sync);
                    smsLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    smsIcon.setImageResource(R.drawable.ic_sms_sync_unselected);
                    smsLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                smsCheck.setChecked(smsSelected);

                // The call history row only recolours its label; it has no icon swap.
                if (callHistorySelected) {
                    callHistoryLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    callHistoryLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                callHistoryCheck.setChecked(callHistorySelected);
                break;

            case 1:
                contactLayout.setEnabled(false);
                smsLayout.setEnabled(false);
                callHistoryLayout.setEnabled(false);

                if (contactSelected) {
                    contactNumberText.setVisibility(View.VISIBLE);
                } else {
                    contactNumberText.setVisibility(View.INVISIBLE);
                }

                if (smsSelected) {
                    smsNumberText.setVisibility(View.VISIBLE);
                } else {
                    smsNumberText.setVisibility(View.INVISIBLE);
                }

                if (callHistorySelected) {
                    callHistoryNumberText.setVisibility(View.VISIBLE);
                } else {
                    callHistoryNumberText.setVisibility(View.INVISIBLE);
                }

                // The done count goes through colorizeResource with the dangerous colour and the
                // whole string through Html.fromHtml; for 3 of 10 contacts it reads 3 / 10.
                String contactString = String.format("%s / %d",
                        (ColorTextUtils.colorizeResource(Integer.toString(contactDone), R.color.dangerous, context)),
                                contactTotal);

                String callString = String.format("%s / %d",
                        (ColorTextUtils.colorizeResource(Integer.toString(callDone),R.color.dangerous, context)),
                                callTotal);

                String smsString = String.format("%s / %d",
                        (ColorTextUtils.colorizeResource(Integer.toString(smsDone), R.color.dangerous, context)),
                                smsTotal);

                contactNumberText.setText(Html.fromHtml(contactString));
                smsNumberText.setText(Html.fromHtml(smsString));
                callHistoryNumberText.setText(Html.fromHtml(callString));
                break;

            case 2:
                contactLayout.setEnabled(true);
                smsLayout.setEnabled(true);
                callHistoryLayout.setEnabled(true);

                if (contactSelected) {
                    contactIcon.setImageResource(R.drawable.ic_contact_sync);
                    contactLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    contactIcon.setImageResource(R.drawable.ic_contact_sync_unselected);
                    contactLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                contactCheck.setChecked(contactSelected);

                if (smsSelected) {
                    smsIcon.setImageResource(R.drawable.ic_sms_sync);
                    smsLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    smsIcon.setImageResource(R.drawable.ic_sms_sync_unselected);
                    smsLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                smsCheck.setChecked(smsSelected);

                if (callHistorySelected) {
                    callHistoryLabel.setTextColor(getResources().getColor(R.color.backup_text_selected));
                } else {
                    callHistoryLabel.setTextColor(getResources().getColor(R.color.backup_text_unselected));
                }
                callHistoryCheck.setChecked(callHistorySelected);

                // Set view values
                String callInfo = String.format("%s/%s",
                        (ColorTextUtils.colorizeResource("" + PreferenceStore.getValue("BackupRestore.CALL_COUNT",
                                0), R.color.dangerous, context)),
                        "" + PreferenceStore.getValue("BackupRestore.CALL_COUNT", 0));

                String smsInfo = String.format("%s/%s",
                        (ColorTextUtils.colorizeResource("" + PreferenceStore.getValue("BackupRestore.MSG_COUNT",
                                0),R.color.dangerous, context)),
                        "" + PreferenceStore.getValue("BackupRestore.MSG_COUNT", 0));

                String contactInfo = String.format("%s/%s",
                        (ColorTextUtils.colorizeResource("" + PreferenceStore.getValue("BackupRestore.CONTACT_COUNT",
                                0),R.color.dangerous, context)),
                        "" + PreferenceStore.getValue("BackupRestore.CONTACT_COUNT", 0));

                // Both sides of each pair read the same stored count, so a stored call count of 8
                // shows as 8/8.
                callHistoryNumberText.setText(Html.fromHtml(callInfo));
                smsNumberText.setText(Html.fromHtml(smsInfo));
                contactNumberText.setText(Html.fromHtml(contactInfo));
                break;


        }
    }

    /**
     * With state 0 it shows the last backup time or nothing; with 1 it only sets visibility,
     * keeping the text reportProgress just wrote; with 2 it shows the success text, sets synced
     * and relabels the sync button for sending.
     */
    private void updateStatusText() {
        switch(progressView.getState()) {
            case 0:
                progressValueText.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);

                // Get the last sync date from preference store
                long lastSync = PreferenceStore.getValue("BackupActivity.BACKUP_LAST_SYNC", 0L);
                if (lastSync != 0) {
                    // Uses the device's default time zone and locale, hours and minutes first,
                    // then day, month and year.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                    statusText.setText("Last backup: " + formatter.format(new Date(lastSync)));
                }
                else
                    statusText.setText("");
                break;

            case 1:
                progressValueText.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                break;

            case 2:
                progressValueText.setVisibility(View.VISIBLE);
                progressValueText.setVisibility(View.GONE);

                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getResources().getString(R.string.backup_sync_successfully));
                // From here on a tap on the sync control shares the file rather than starting a
                // new run.
                synced = true;
                syncButton.setText(getString(R.string.backup_send));
                break;
        }
    }

    /**
     * Stops the current run and resets the screen; showResult also calls it on failure. Does
     * nothing when no task is held.
     */
    public void cancelBackup() {
        if (backupTask != null) {
            backupTask.cancel(true);
            backupTask = null;

            taskIdle = false;

            // Both update methods switch on progressView.getState(), so the progress is reset
            // before they run.
            if (isAdded()) {
                progressView.setProgress(0);
                updateStatusText();
                updateSelectionView();
            }
        }
    }

    /**
     * Updates the auto schedule on/off button from the current toggle state.
     */ 
    private void updateScheduleButton() {
        // The button is left unchanged while a backup is in progress.
        if (progressView.getState() != 1) {

            ViewStateUtil.setViewEnabled(context, scheduleToggleButton, autoScheduleOn);
        }
    }

    /**
     * Synchronize the icon and text with the auto schedule on/off state.
     */
    private void updateScheduleUi() {
        // Every control touched here comes from the schedule dialog, so bindDialogViews must have
        // run first.
        ViewStateUtil.setViewEnabled(context, dialogToggleButton, autoScheduleOn);
        scheduleSwitch.setChecked(autoScheduleOn);

        if (autoScheduleOn) {
            onLabel.setTextColor(getResources().getColor(R.color.text_green));
            offLabel.setTextColor(getResources().getColor(R.color.bg_gray1));
        } else {
            onLabel.setTextColor(getResources().getColor(R.color.bg_gray1));
            offLabel.setTextColor(getResources().getColor(R.color.text_green));
        }

        // With the schedule off, the category boxes, day row and time button are disabled but
        // still show their saved values.
        ViewStateUtil.setViewEnabled(autoSmsCheck, autoScheduleOn);
        ViewStateUtil.setViewEnabled(autoContactCheck, autoScheduleOn);
        ViewStateUtil.setViewEnabled(autoCallCheck, autoScheduleOn);
        ViewStateUtil.setViewEnabled(dayLayout, autoScheduleOn);
        ViewStateUtil.setViewEnabled(hourButton, autoScheduleOn);

        autoSmsCheck.setChecked(autoSmsSelected);
        autoContactCheck.setChecked(autoContactSelected);
        autoCallCheck.setChecked(autoCallSelected);

        // Child i shows day i, the same mapping the day listener uses when it writes scheduleDays.
        for (int i = 0; i < dayLayout.getChildCount(); ++i) {
            dayLayout.getChildAt(i).setSelected(scheduleDays[i]);
        }

        // For hour 7 and minute 5 the button reads 07 : 05.
        String timeString = String.format("%02d : %02d", scheduleTime[0], scheduleTime[1]);
        hourButton.setText(timeString);
    }

    /**
     * Runs the backup off the UI thread: onPreExecute zeroes the counters and redraws,
     * doInBackground writes the contacts file, onProgressUpdate turns counts into a percentage,
     * and onPostExecute reports failure or offers sharing. The overridden callbacks only delegate
     * to performBackup, reportProgress and showResult.
     */
    public class BackupTask extends AsyncTask<Integer, Integer, Void> {
        byte[] contactBytes = null;
        byte[] smsBytes = null;
        byte[] callBytes = null;

        int total = 0;
        String vcardText = null;
        int percent = 0;
        /**
         * Set by performBackup when export or file writing fails; showResult checks it to choose
         * the failure path.
         */
        boolean failed = false;

        @Override
        protected Void doInBackground(Integer... params) {
            return performBackup(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        protected Void performBackup(Integer... params) {
            // Only the contact bit (4) is tested; for mask 3 (SMS plus calls) the contact branch
            // is skipped and only CONTACT_COUNT is set to 0.
            int selection = params[0];

            if ((selection & 4) == 4) {
                syncPhase = SYNC_BACKUP_CONTACT;
                if (progressListener != null)
                    progressListener = null;

                // publishProgress passes each count to the UI thread, where reportProgress turns
                // it into a percentage.
                progressListener = new BackupProgressListener() {
                    @Override
                    public void onProgress(int count) {
                        contactDone = count;
                        publishProgress(count);
                    }

                    @Override
                    public void onTotalCount(int count) {
                        // Until this runs, contactTotal stays at the 0 left by resetState.
                        contactTotal = count;
                    }

                    @Override
                    public boolean isCancelled() {
                        // Lets the exporter stop when the sync control, cancelBackup or onDestroy
                        // cancels this task.
                        return BackupTask.this.isCancelled();
                    }
                };

                String contactsText = ContactsBackupHelper.exportContacts(context, progressListener);
                // Cancelled, or a contact could not be read: no backup file is written
                if (contactsText == null) {
                    failed = true;
                    return null;
                }
                // The name carries the contact total and the time; with 12 contacts it starts
                // Backup_12_contact_ and ends .vcf, and the time part keeps the colon and space
                // from the pattern.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                long dateStamp = System.currentTimeMillis();
                String currentDate = formatter.format(new Date(dateStamp));
                String name ="Backup_"+contactTotal+"_contact_"+ currentDate + ".vcf";
                // Private data directory of the app; storageFile and the Backup folder below are
                // both built on it.
                String basePath = context.getApplicationInfo().dataDir;
                fileName = name;


                // create Directory to store Backup File
                try{
                    // An MSBackup folder is made on external storage with any failure ignored; the
                    // backup file itself is written under the private directory below.
                    File sharedBackupDir = new File(Environment.getExternalStorageDirectory(), "MSBackup");
                    if (!sharedBackupDir.exists()) {
                        sharedBackupDir.mkdir();
                    }
                } catch(Exception e){

                }

                // This path string goes to preferences and filePath; it names the same file the
                // block below creates.
                String storageFile = basePath + "/Backup" + File.separator + name;

                try {

                    // create Directory to store Backup File
                    File backupDir = new File(basePath, "Backup");
                    if (!backupDir.exists())
                        backupDir.mkdir();


                    // create and structure backup file
                    File backupFile = new File(backupDir,  name);
                    try {
                        // The finally closes the stream even when write throws, and the catch then
                        // removes the partial file.
                        FileOutputStream writer = new FileOutputStream(backupFile);
                        try {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            writer.write(contactsText.getBytes());
                        } finally {
                            writer.close();
                        }
                    }catch (Exception ex2){
                        System.out.println("ex: "+ex2);
                        // A file not wholly written is no backup
                        backupFile.delete();
                        failed = true;
                        return null;
                    }

                } catch (Exception ex) {
                    // Reached when preparing the Backup folder throws outside the inner write
                    // block.
                    System.out.println("e: "+ex);
                    failed = true;
                    return null;
                }

                // Written only once the file is complete, with no context argument; DATE is among
                // the keys the handler reads back into a RestoreItem.
                PreferenceStore.putValue("BackupRestore.DATAFILE", storageFile);
                long dateStampWrite = System.currentTimeMillis();
                // TYPE keeps the whole selection mask, for example 5 for contacts plus calls.
                PreferenceStore.putValue("BackupRestore.TYPE", selection);
                PreferenceStore.putValue("BackupRestore.DATE", dateStampWrite);

                // Set last, after the write succeeded, so a failed run does not point filePath at
                // its own partial file.
                filePath = storageFile;
            } else {
                // Without contacts a zero contact count is recorded for the handler's RestoreItem.
                PreferenceStore.putValue("BackupRestore.CONTACT_COUNT", 0);
            }

            if (isCancelled() || isCancelled())
                return null;

            // The task returns no value; the outcome travels through failed and filePath.
            return null;
        }

        /**
         * Turns a raw count into an overall percentage: each counted phase adds up to 25 points on
         * top of progressOffset, while the send phase uses its value as the percent itself.
         * Whenever a phase case matches, percent is at least 1.
         */
        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);

            int count = values[0];

            switch (syncPhase) {
                case SYNC_BACKUP_CALL:
                    // Dividing by total + 1 avoids division by zero when the total is 0, so the
                    // last count gives a little under the full share: 3 of 3 gives round(0.75 *
                    // 25) = 19, while 99 of 99 gives round(0.99 * 25) = 25.
                    float tempVal = (float) (count / (callTotal + 1.0));
                    percent = progressOffset + Math.round(tempVal * 25.0F);
                    // Reaching the total banks this phase's share in progressOffset so the next
                    // phase builds on it.
                    if (count == callTotal)
                        progressOffset = percent;
                    if (percent < 1)
                        percent = 1;
                    break;

                case SYNC_BACKUP_SMS:
                    tempVal = (float) (count / (smsTotal + 1.0));
                    percent = progressOffset + Math.round(tempVal * 25.0F);
                    if (count == smsTotal)
                        progressOffset = percent;
                    if (percent < 1)
                        percent = 1;
                    break;

                case SYNC_BACKUP_CONTACT:
                    // With offset 0 and contactTotal 99: count 0 gives 0, raised to 1; count 50
                    // gives round(0.5 * 25) = 13; count 99 gives 25 and moves progressOffset to
                    // 25.
                    tempVal = (float) (count / (contactTotal + 1.0));
                    percent = progressOffset + Math.round(tempVal * 25.0F);
                    if (count == contactTotal)
                        progressOffset = percent;
                    if (percent < 1)
                        percent = 1;
                    break;

                case SYNC_BACKUP_SEND:
                    // Send counts are used directly as the percent and also replace the offset.
                    percent = count;
                    progressOffset = percent;
                    if (percent < 1)
                        percent = 1;
                    break;
            }

            // The task can outlive the fragment's attachment, so UI work is skipped once it is
            // detached.
            if (isAdded()) {
                progressView.setProgress(percent);
                String stateText = "";
                switch (syncPhase) {
                    case SYNC_BACKUP_CALL:
                        stateText = getString(R.string.backup_syncing) + (ColorTextUtils.colorizeResource("", R.color.white, getActivity())) + " " + getString(R.string.backup_call_list);
                        break;

                    case SYNC_BACKUP_SMS:
                        stateText = getString(R.string.backup_syncing) + (ColorTextUtils.colorizeResource("", R.color.white, getActivity())) + " " + getString(R.string.backup_sms_list);
                        break;

                    case SYNC_BACKUP_CONTACT:
                        stateText = getString(R.string.backup_syncing) + (ColorTextUtils.colorizeResource("", R.color.white, getActivity())) + " " + getString(R.string.backup_contact_list);
                        break;

                    case SYNC_BACKUP_SEND:
                        stateText = getString(R.string.backup_sending) + (ColorTextUtils.colorizeResource("", R.color.white, getActivity()));
                        break;
                }
                // The phase text is set before updateStatusText, which keeps it with state 1 but
                // overwrites it with state 0 or 2.
                statusText.setText(Html.fromHtml(stateText));

                updateStatusText();
                updateSelectionView();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the worker starts, so counters are zero before any
            // progress arrives and the rows redraw from clean counts.
            resetState();
            progressView.setProgress(0);

            updateStatusText();
            updateSelectionView();

            // The result of the permission check is not used
            if (PermissionChecker.hasPermissions(context)) {
                // NOP
            } else {
                // NOP
            }
        }

        protected void showResult(Void aVoid) {
            super.onPostExecute(aVoid);

            // A failed backup leaves the screen as a stopped one does, and says so
            if (failed) {
                // Reuses cancelBackup to clear backupTask and reset the progress and rows, then
                // restores the sync label and shows the failure toast.
                cancelBackup();
                syncButton.setText(getString(R.string.backup_sync));
                ToastHelper.show(context, getString(R.string.backup_failed));
                return;
            }
            // Record the timestamp of the completed backup to Preference Store
            PreferenceStore.putValue("BackupActivity.BACKUP_LAST_SYNC",
                    System.currentTimeMillis());
            // Progress is set to 100 first, since both redraws switch on the progress view's
            // state.
            progressView.setProgress(100);
            updateStatusText();
            updateSelectionView();
            syncButton.setText(getString(R.string.backup_send));

            // Offers to share right away; Share calls shareBackupFile, while the cancel button
            // passes no listener and only closes the dialog.
            ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(getActivity());
            dialogBuilder.setMessage(getActivity().getResources().getString(R.string.backup_sync_successfully))
                    .setPositiveButton(getActivity().getResources().getString(R.string.Share),
                            new DialogConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    shareBackupFile();
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel_upper),
                            null);
            ConfirmDialog dialog = new ConfirmDialog(dialogBuilder);
            dialog.show();
        }

        /**
         * Zeroes the per-run counters, including the fragment's totals and progressOffset, so a
         * second run's percentages start from 0 instead of the previous run's offset.
         */
        public void resetState() {
            contactBytes = null;
            smsBytes = null;
            callBytes = null;

            total = 0;
            vcardText = null;
            percent = 0;

            callDone = 0;
            smsDone = 0;

            contactDone = 0;
            callTotal = 0;
            smsTotal = 0;
            contactTotal = 0;
            progressOffset = 0;
        }
    }
}
