/*
 * Describes one finding of a scan: the log id it belongs to, a name and path, a hash, and whether
 * it is an installed package or a file. HistoryDatabase stores and reads the id, log id, name,
 * path, hash and both flags; the icon, matched signatures and initial hash live only in memory.
 */
package com.ixbezo.mobilesecurity.database.history;

import android.graphics.drawable.Drawable;

public class ScanRecord {
	private long id;
	private long logId;
	private String name;
	private String path;
	private String hash;
	private String initialHash;
	/**
	 * An empty array rather than null until setMatchedSignatures is called.
	 */
	private String[] matchedSignatures = new String[0];
	private boolean isPackage;
	private boolean solved;
	private Drawable icon;

	public ScanRecord(int id, long logId, String name, String path, String hash, boolean isPackage) {
		this.id = id;
		this.logId = logId;
		this.name = name;
		this.path = path;
		this.hash = hash;
		this.isPackage = isPackage;
		this.initialHash = hash;
	}

	/**
	 * For a finding not yet stored; id stays 0 until a database row exists.
	 */
	public ScanRecord(long logId, String name, String path, String hash, boolean isPackage) {
		this.id = 0;
		this.logId = logId;
		this.name = name;
		this.path = path;
		this.hash = hash;

		this.isPackage = isPackage;
		this.initialHash = hash;
	}

	public long getLogId() {
		return this.logId;
	}

	public String getName() {
		return this.name;
	}

	public String getPath() {
		return this.path;
	}

	public String getHash() {
		return this.hash;
	}

	public boolean isSolved() {
		return this.solved;
	}

	public void setSolved(boolean b) {
		this.solved = b;
	}

	public boolean isPackage() {
		return this.isPackage;
	}

	public void setMatchedSignatures(String[] matchedSignatures) {
		this.matchedSignatures = matchedSignatures;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public void setIcon(Drawable d) {
		this.icon = d;
	}

}
