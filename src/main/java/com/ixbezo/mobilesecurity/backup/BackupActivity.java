/*
 * Hosts a two-page pager, backup at position 0 and restore at position 1, under a tab strip that
 * can be swapped for a selection bar. The page listener keeps currentPage in step with the pager,
 * and the select-all box, delete button and back key use it to decide which fragment to act on.
 * The adapter keeps the backupFragment and restoreFragment fields pointing at the live page
 * fragments. setSelectionMode switches between the tab strip with swiping and the selection bar
 * without it.
 */
package com.ixbezo.mobilesecurity.backup;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;
import com.ixbezo.mobilesecurity.backup.model.FlagHolder;
import com.ixbezo.mobilesecurity.backup.model.Marker;
import com.ixbezo.mobilesecurity.util.ConditionChecker;
import com.ixbezo.mobilesecurity.views.LQViewPager;
import com.ixbezo.mobilesecurity.views.PagerSlidingTabStrip;

public class BackupActivity extends BaseActivity {

	private PagerSlidingTabStrip tabStrip;
	private LQViewPager viewPager;

	private BackupPagerAdapter pagerAdapter;
	private View selectionLayout;
	private CheckBox selectAllCheckBox;
	private TextView selectionCountView;
	private ImageButton deleteButton;

	/**
	 * Only read by WorkerThread, which checks it for null before the call.
	 */
	private FlagHolder backupEngine;
	private BackupFragment backupFragment;
	private RestoreFragment restoreFragment;

	/**
	 * Index of the selected page: 0 is the backup page and 1 is the restore page, set by the
	 * pager's page listener.
	 */
	private int currentPage = 0;

	private Marker backupOptions = null;

	/**
	 * Receives the message with arg1 set to 0 that onBackPressed sends when ConditionChecker.check
	 * returns false.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.arg1 == 1) {
			} else if (message.arg1 == 0) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_backup);
		setupTabs();
		// Must come after setupTabs, since it uses the pager, tab strip, selection layout and
		// checkbox that setupTabs finds; starting with true shows the tabs and hides the selection
		// bar.
		setSelectionMode(true);
	}

	protected void setupTabs() {
		super.initViews();
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (LQViewPager) findViewById(R.id.pager);

		// The page count and titles come from the backup_tabs string array, and the adapter maps
		// position 0 to backup and every other position to restore.
		pagerAdapter = new BackupPagerAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.backup_tabs));

		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		tabStrip.setViewPager(viewPager);
		tabStrip.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {

			@Override
			public void onTabReselected(int position) {
			}
		});
		tabStrip.setTypeface(Typeface.createFromAsset(getAssets(), "UTM Avo.ttf"), -1);
		logoView.setVisibility(View.INVISIBLE);
		setupSelectionControls();
	}

	private void setupSelectionControls() {
		selectionLayout = findViewById(R.id.layout_selection);
		selectionCountView = (TextView) findViewById(R.id.tv_selection_number);
		deleteButton = (ImageButton) findViewById(R.id.layout_del);
		selectAllCheckBox = (CheckBox) findViewById(R.id.cb_select);
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Select-all acts only while the restore page is shown, so toggling it on the
				// backup page changes no selection.
				if (currentPage == 1 && restoreFragment != null) {
					restoreFragment.selectAll(isChecked);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage == 1 && restoreFragment != null)
					restoreFragment.deleteSelected();
			}
		});
	}

	public void setSelectionMode(boolean normal) {
		// Swiping between pages is allowed only in normal mode, so the page cannot change while
		// items are selected.
		viewPager.setSwipable(normal);

		if (normal) {
			tabStrip.setVisibility(View.VISIBLE);
			selectionLayout.setVisibility(View.GONE);
			// Unchecking fires the checkbox listener, which calls restoreFragment.selectAll(false)
			// when the restore page is shown, clearing its selection as the bar closes.
			selectAllCheckBox.setChecked(false);
		} else {
			tabStrip.setVisibility(View.GONE);
			selectionLayout.setVisibility(View.VISIBLE);
		}
	}

	public void updateSelectionCount(int count) {
		// Formats count into the selected_record string, for example 3 gives that string with 3 in
		// place.
		selectionCountView.setText(getResources().getString(R.string.selected_record, count));
	}

	@Override
	public void onBackPressed() {
		// Runs before the page checks on every back press, whichever page is shown.
		if (ConditionChecker.check(getApplicationContext())) {
			WorkerThread workerThread = new WorkerThread();
			workerThread.start();
		} else {
			Message msg = new Message();
			msg.arg1 = 0;
			handler.sendMessage(msg);
		}

		// On the restore page the activity closes when there is no restore fragment or when its
		// toggleSelection returns true; otherwise the key is taken by the fragment.
		if (currentPage == 1 && (restoreFragment == null || restoreFragment.toggleSelection())) {
			super.onBackPressed();
		}
		// On the backup page any running backup is cancelled before the activity closes.
		if (currentPage == 0) {
			backupFragment.cancelBackup();
			super.onBackPressed();
		}
	}

	/**
	 * Runs off the main thread; any exception is printed and the thread ends.
	 */
	class WorkerThread extends Thread {
		@Override
		public void run() {
			try {
				if (backupEngine != null) {
					backupEngine.getEnabled();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class BackupPagerAdapter extends FragmentPagerAdapter {
		private String[] titles;

		public BackupPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.titles = new String[0];
			this.titles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// Two titles give two pages; more titles would give more restore pages, each replacing
			// restoreFragment.
			return titles.length;
		}

		/**
		 * Does not call super, so pages scrolled off screen stay attached instead of being
		 * detached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {}

		/**
		 * After the activity is recreated the fragment manager hands back the pages it kept,
		 * without getItem, so the page fragments are taken from here.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				backupFragment = (BackupFragment) fragment;
			} else {
				restoreFragment = (RestoreFragment) fragment;
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (position == 0) {
				backupFragment = new BackupFragment();
				fragment = backupFragment;
			} else {
				restoreFragment = new RestoreFragment();
				fragment = restoreFragment;
			}
			return fragment;
		}
	}
}
