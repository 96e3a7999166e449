/*
 * Holds the totals of one scan: its type, its time in milliseconds, and the counts of scanned and
 * infected apps and files. HistoryDatabase builds it from a TBL_SCAN row with the first
 * constructor; the second serves a scan not yet stored and sets id to 0.
 */
package com.ixbezo.mobilesecurity.database.history;

import com.ixbezo.mobilesecurity.util.AccessibilityUtils;

public class ScanLog {
	private int id;
	private int type;
	private long time;
	private int totalApp = 0;
	private int infectedApp;
	private int totalFile = 0;
	private int infectedFile;

	public ScanLog(int _id, int _type, long _time, int totalApp, int infectedApp, int totalFile, int infectedFile) {
		this.id = _id;
		this.type = _type;
		this.time = _time;
		this.totalApp = totalApp;
		this.infectedApp = infectedApp;
		this.totalFile = totalFile;
		this.infectedFile = infectedFile;
	}

	public ScanLog(int _type, long _time, int totalApp, int infectedApp, int totalFile, int infectedFile) {
		this.id = 0;
		this.type = _type;
		this.time = _time;
		// A negative total keeps the default 0, so -1 scanned apps becomes 0; infected counts are
		// stored exactly as given.
		if (totalApp >= 0) {
			this.totalApp = totalApp;
		}
		this.infectedApp = infectedApp;
		if (totalFile >= 0) {
			this.totalFile = totalFile;
		}
		this.infectedFile = infectedFile;
	}

	public long getTime() {
		return this.time;
	}

	public String getDateString() {
		return AccessibilityUtils.formatTime(time, "dd/MM/yyyy");
	}

	public String getTimeString() {
		return AccessibilityUtils.formatTime(time, "HH:mm");
	}

	public int getType() {
		return this.type;
	}

	public int getTotalApp() {
		return this.totalApp;
	}

	public int getInfectedApp() {
		return this.infectedApp;
	}

	public int getTotalFile() {
		return this.totalFile;
	}

	public int getInfectedFile() {
		return this.infectedFile;
	}

	public int getId() {
		return this.id;
	}

}
