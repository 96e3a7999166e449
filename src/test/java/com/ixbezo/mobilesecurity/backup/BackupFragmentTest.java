/*
 * Drives the backup page of BackupActivity under Robolectric, with FakeContactsProvider registered
 * as the contacts authority, and checks export, failure, stopping, sharing, and how the kind
 * selection and auto-schedule dialog are kept. The fake's maps, gate and descriptor list are
 * static and outlive a single test, so setUp resets them before open() builds the activity. Each
 * test starts an export by clicking the sync control, then polls with AppTestSupport.waitFor for
 * the success dialog or a toast, because the export finishes off the main thread. openGate
 * releases any gate left closed so a blocked query thread can return.
 */
package com.ixbezo.mobilesecurity.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.ixbezo.mobilesecurity.views.CircleProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {
    /**
     * Anna has two TEL lines, so the phone-number query gets two rows for her while the contacts
     * query still gets one.
     */
    private static final String ANNA = "BEGIN:VCARD\nVERSION:3.0\nFN:Anna\nTEL:+15550001\nTEL:+15550003\nEND:VCARD\n";
    private static final String BEN = "BEGIN:VCARD\nVERSION:3.0\nFN:Ben\nTEL:+15550002\nEND:VCARD\n";
    /**
     * Cara has only an email, so she has no row in the phone query, yet the expected file still
     * holds her vCard.
     */
    private static final String CARA = "BEGIN:VCARD\nVERSION:3.0\nFN:Cara\nEMAIL:cara@example.com\nEND:VCARD\n";
    private ActivityController<BackupActivity> controller;
    private BackupActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // VCARDS is a LinkedHashMap, so the fake answers in insertion order; this is why the
        // expected file is exactly ANNA + BEN + CARA.
        FakeContactsProvider.VCARDS.clear();
        FakeContactsProvider.VCARDS.put("anna", ANNA);
        FakeContactsProvider.VCARDS.put("ben", BEN);
        FakeContactsProvider.VCARDS.put("cara", CARA);
        // A null gate means the fake's query answers at once; only the stop test closes it.
        FakeContactsProvider.gate = null;
        // Clearing OPENED lets the later count of 3 describe only the current test's reads.
        FakeContactsProvider.OPENED.clear();
        // The provider is registered before open(), so the activity's first contact queries
        // already reach the fake.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        open();
    }

    @After
    public void openGate() {
        // Counting the latch down wakes a query thread still waiting in await, so it does not stay
        // blocked after the test ends.
        if (FakeContactsProvider.gate != null) {
            FakeContactsProvider.gate.countDown();
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // runs work it posted, so views hold their first state.
        controller = Robolectric.buildActivity(BackupActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void syncExportsContactsThenSharesTheFile() throws Exception {
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        // The export ends on a background thread; the success dialog is the sign it has finished.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Exports go to "Backup" under the app's private data directory, and one click must leave
        // exactly one file there.
        File[] backups = new File(activity.getApplicationInfo().dataDir, "Backup").listFiles();
        assertEquals(1, backups.length);
        // The name carries the contact count (3), then a two-digit hour and minute, then a date in
        // two-two-four digit groups, ending in .vcf.
        assertTrue(backups[0].getName().matches("Backup_3_contact_\\d\\d:\\d\\d \\d\\d-\\d\\d-\\d{4}\\.vcf"));
        // The fake serves each vCard with UNKNOWN_LENGTH, so this matches only if the export reads
        // every stream to its end rather than by a declared size.
        assertEquals(ANNA + BEN + CARA, new String(Files.readAllBytes(backups[0].toPath()), "UTF-8"));
        assertEquals(3, FakeContactsProvider.OPENED.size());
        // One descriptor is opened per contact, and each must be invalid afterwards, which means
        // the export closed every one it opened.
        for (ParcelFileDescriptor vcard : FakeContactsProvider.OPENED) {
            assertFalse(vcard.getFileDescriptor().valid());
        }
        assertEquals(100, ((CircleProgress) activity.findViewById(R.id.backup_cp_progress)).getProgressValue());
        assertEquals("3/3", text(R.id.backup_tv_contact_number));
        // When the export completes, the sync button changes to the send label.
        assertEquals(activity.getString(R.string.backup_send), text(R.id.backup_bt_sync));

        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming shares the private file directly; no copy is written to MSBackup on external
        // storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MSBackup/" + backups[0].getName()).exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app can read the shared content URI only with the read grant set on the
        // SEND intent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the shared URI through the resolver must give back the same bytes that were
        // exported.
        assertEquals(ANNA + BEN + CARA, IOUtils.toString(activity.getContentResolver().openInputStream(shared), "UTF-8"));
    }

    @Test
    public void aBackupThatCannotBeWrittenWholeFailsAndSaysSo() throws Exception {
        // A null vCard makes the fake's openAssetFile fail with FileNotFoundException, so one of
        // four contacts cannot be read.
        FakeContactsProvider.VCARDS.put("dan", null);
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        AppTestSupport.waitFor(() -> activity.getString(R.string.backup_failed).equals(ShadowToast.getTextOfLatestToast()));
        File backupDir = new File(activity.getApplicationInfo().dataDir, "Backup");
        // The failed export leaves no partial file; the directory may not exist at all, which
        // counts as zero files.
        assertEquals(0, backupDir.exists() ? backupDir.listFiles().length : 0);

        FakeContactsProvider.VCARDS.remove("dan");
        backupDir.delete();
        // In the second case every contact is readable, but an empty plain file now sits where the
        // Backup directory should be, so writing has to fail.
        Files.write(backupDir.toPath(), new byte[0]);
        // Resetting toasts makes the wait below see this attempt's toast rather than the one from
        // the first attempt.
        ShadowToast.reset();
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        AppTestSupport.waitFor(() -> activity.getString(R.string.backup_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.backup_sync), text(R.id.backup_bt_sync));
        // No file path is recorded under BackupRestore.DATAFILE after the failed attempt.
        assertEquals("", PreferenceStore.getValue("BackupRestore.DATAFILE", ""));
    }

    @Test
    public void aBackupWithoutContactsHasNothingToShare() throws Exception {
        // Contacts start checked, so this tap deselects them and the next one selects SMS, leaving
        // a backup without contacts.
        activity.findViewById(R.id.backup_layout_contact).performClick();
        activity.findViewById(R.id.backup_layout_sms).performClick();
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming such a backup starts no share chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOnTheBackupPageAfterARecreationLeaves() {
        // After a recreation the activity must still finish on back rather than keep the page
        // open.
        controller.recreate();
        activity = controller.get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressingTheControlDuringASyncStopsIt() throws Exception {
        // A closed gate makes the fake's query count down queried and then block, holding the
        // export mid-run.
        FakeContactsProvider.gate = new CountDownLatch(1);
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        // The button shows the stop label as soon as the export starts, before any contact is
        // read.
        assertEquals(activity.getString(R.string.backup_stop_sync), text(R.id.backup_bt_sync));
        // Waiting on queried guarantees the export thread has reached the provider before the stop
        // click.
        FakeContactsProvider.queried.await();

        // A second click on the same control stops the export and puts the sync label back at
        // once.
        activity.findViewById(R.id.backup_control_sync_layout_sync_control).performClick();
        assertEquals(activity.getString(R.string.backup_sync), text(R.id.backup_bt_sync));
        // The sleep and idle give a stopped export time to post a result; no dialog appears, so
        // none was shown. The gate is still closed here and is opened in openGate.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void kindRowsToggleAndKeepTheirSelection() {
        assertTrue(((CheckBox) activity.findViewById(R.id.backup_cb_contact)).isChecked());
        activity.findViewById(R.id.backup_layout_sms).performClick();
        activity.findViewById(R.id.backup_layout_contact).performClick();
        // Each default is the opposite of the expected value, so passing shows that the row taps
        // really stored their selection.
        assertEquals(Boolean.TRUE, PreferenceStore.getValue("BackupActivity.BACKUP_SMS_SELECTED", false));
        assertEquals(Boolean.FALSE, PreferenceStore.getValue("BackupActivity.BACKUP_CONTACT_SELECTED", true));

        controller.pause().stop().destroy();
        // A fully destroyed and rebuilt activity reads the checkbox states back from those stored
        // values.
        open();
        assertTrue(((CheckBox) activity.findViewById(R.id.backup_cb_sms)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.backup_cb_contact)).isChecked());
    }

    @Test
    public void autoScheduleDialogKeepsItsChoices() {
        activity.findViewById(R.id.backup_auto_schedule_bt_expand_dlg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Switching the schedule on in the dialog updates the page's on/off label immediately.
        dialog.findViewById(R.id.dlg_backup_auto_schedule_onoff).performClick();
        assertEquals(activity.getString(R.string.on_upper), text(R.id.backup_auto_schedule_onoff));
        ((CheckBox) dialog.findViewById(R.id.dlg_backup_auto_schedule_cb_contact)).setChecked(true);
        android.view.ViewGroup days = dialog.findViewById(R.id.dlg_backup_layout_day_on_week);
        // Day children 1 and 6 are selected; child 0 stays unselected, which is checked after the
        // reopen.
        days.getChildAt(1).performClick();
        days.getChildAt(6).performClick();
        dialog.findViewById(R.id.dlg_backup_bt_set_hour).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker is set to 7:30 and confirmed, and the dialog's hour button shows the
        // chosen time.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.backup_auto_schedule_bt_expand_dlg).performClick();
        // Pressing the expand button again closes the open dialog.
        assertFalse(dialog.isShowing());

        controller.pause().stop().destroy();
        // Resetting ShadowDialog makes getLatestDialog return the dialog shown by the new
        // activity.
        ShadowDialog.reset();
        open();
        activity.findViewById(R.id.backup_auto_schedule_bt_expand_dlg).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((android.support.v7.widget.SwitchCompat) again.findViewById(R.id.dlg_backup_switch_onoff)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.dlg_backup_auto_schedule_cb_contact)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.dlg_backup_auto_schedule_cb_sms)).isChecked());
        days = again.findViewById(R.id.dlg_backup_layout_day_on_week);
        assertTrue(days.getChildAt(1).isSelected() && days.getChildAt(6).isSelected() && !days.getChildAt(0).isSelected());
        // The restored hour is shown zero-padded with spaced colons, so 7:30 reads "07 : 30".
        assertEquals("07 : 30", ((TextView) again.findViewById(R.id.dlg_backup_bt_set_hour)).getText().toString());
    }
}
