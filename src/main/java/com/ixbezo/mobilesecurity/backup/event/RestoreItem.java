/*
 * Holds one backup snapshot: its time in milliseconds since the epoch, its SMS, contact and
 * call-history counts, an optional file path, and a selected flag that the list adapter flips
 * while the user picks rows. Only the selected flag can change after construction.
 */
package com.ixbezo.mobilesecurity.backup.event;

public class RestoreItem {
    private int smsCount;
    private int contactCount;
    private int callHistoryCount;
    private long date;

    private String filePath;
    /**
     * Starts false for every new item; RestoreAdapter sets it from the row checkbox and clears it
     * when selection mode ends.
     */
    private boolean selected = false;

    /**
     * This constructor leaves filePath null.
     */
    public RestoreItem(long date, int smsCount, int contactCount, int callHistoryCount) {
        this.smsCount = smsCount;
        this.contactCount = contactCount;
        this.callHistoryCount = callHistoryCount;
        this.date = date;
    }

    public RestoreItem(long date, int smsCount, int contactCount, int callHistoryCount, String filePath) {
        this.smsCount = smsCount;
        this.contactCount = contactCount;
        this.callHistoryCount = callHistoryCount;
        this.date = date;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public int getContactCount() {
        return contactCount;
    }

    public int getCallHistoryCount() {
        return callHistoryCount;
    }

    public long getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
