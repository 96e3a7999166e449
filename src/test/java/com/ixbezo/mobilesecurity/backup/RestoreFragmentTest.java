/*
 * Drives the restore page of BackupActivity, its second pager item, over backup files the test
 * writes straight into the app's private Backup directory. setUp writes two vCard files whose
 * names carry counts 3 and 5 and whose modification times differ, opens the activity, switches the
 * pager, and populates the list so rows can be read by position. The tests cover listing and
 * opening a backup for import, pull to refresh picking up a new file, and selection mode deleting
 * files and giving way on back.
 */
package com.ixbezo.mobilesecurity.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.views.LQViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class RestoreFragmentTest {
    private File backupDir;
    private BackupActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        backupDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "Backup");
        backupDir.mkdirs();
        // The number after "Backup_" in a name is what the row shows as the contact count.
        backup("Backup_3_contact_09:15 01-02-2026.vcf", 1000000L);
        backup("Backup_5_contact_10:20 03-04-2026.vcf", 2000000L);
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ((LQViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager finish switching, so the restore page's list exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.frag_restore_lv);
        // populateItems lays out the adapter's rows, so getChildAt returns real row views.
        shadowOf(list).populateItems();
    }

    private void backup(String name, long modified) throws Exception {
        File file = new File(backupDir, name);
        // Each file's body holds its own name, which lets the import test tell which file was
        // opened.
        Files.write(file.toPath(), ("BEGIN:VCARD\nFN:" + name + "\nEND:VCARD\n").getBytes("UTF-8"));
        file.setLastModified(modified);
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    @Test
    public void listShowsBackupsAndATapOpensTheChosenOneForImport() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not asserted: both orders pass, and five keeps the position of the row
        // showing 5.
        int five = -1;
        String counts = "";
        for (int i = 0; i < 2; i++) {
            String count = ((TextView) row(i).findViewById(R.id.item_restore_tv_contact_number)).getText().toString();
            counts += count;
            five = count.equals("5") ? i : five;
        }
        assertTrue(counts.equals("35") || counts.equals("53"));

        list.performItemClick(row(five), five, five);
        // A tap first asks for confirmation; the import starts only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The chosen file is not copied to MSBackup on external storage; it is handed over by
        // content URI instead.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MSBackup/Backup_5_contact_10:20 03-04-2026.vcf").exists());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the VIEW intent's data through the resolver must give back exactly the chosen
        // file's body.
        assertEquals("BEGIN:VCARD\nFN:Backup_5_contact_10:20 03-04-2026.vcf\nEND:VCARD\n",
                IOUtils.toString(activity.getContentResolver().openInputStream(view.getData()), "UTF-8"));
    }

    @Test
    public void pullToRefreshShowsNewBackups() throws Exception {
        // This third file is written after the list has already loaded, so only a refresh can show
        // it.
        backup("Backup_7_contact_11:00 05-06-2026.vcf", 3000000L);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.frag_restore_refresh);
        // The pull gesture ends in the layout's listener.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The reload is asynchronous, so the test polls until the adapter holds all three files.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void selectionModeSelectsDeletesAndLeavesOnBack() throws Exception {
        // A long press on the first row enters selection mode with that row counted as selected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        View selectionBar = activity.findViewById(R.id.layout_selection);
        assertEquals(View.VISIBLE, selectionBar.getVisibility());
        assertEquals(activity.getString(R.string.selected_record, 1), ((TextView) activity.findViewById(R.id.tv_selection_number)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.cb_select)).setChecked(true);
        // With cb_select checked, delete and confirm remove both files from disk as well as from
        // the list.
        activity.findViewById(R.id.layout_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, backupDir.listFiles().length);
        // An empty list shows the notification view in its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_notification).getVisibility());

        // The first back only leaves selection mode and hides the bar; the second one finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, selectionBar.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
