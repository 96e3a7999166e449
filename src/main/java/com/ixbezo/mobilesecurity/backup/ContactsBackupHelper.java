package com.ixbezo.mobilesecurity.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class ContactsBackupHelper {

	/**
	 * Reads one row per contact and appends each contact's vCard once, numbers or none.
	 * Returns null if cancelled midway or if a contact's vCard cannot be read. With no rows, it
	 * returns "" and stores a count of 0. The stored count is vCards read.
	 */
	public static String exportContacts(Context context, BackupProgressListener listener) {
		String vCardString = null;
		StringBuffer vCard = new StringBuffer();
		ArrayList<String> vCardList = new ArrayList<String>();
		ContentResolver cr = context.getContentResolver();
		Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (contacts != null && contacts.getCount() > 0) {

			if (contacts.getCount() > 0 && listener != null) {
				listener.onTotalCount(contacts.getCount());
			}

			contacts.moveToFirst();
			for (int i = 0; i < contacts.getCount(); i++) {
				if (listener != null && listener.isCancelled()) {
					contacts.close();
					return vCardString;
				}
				if (!appendVcard(vCardList, context, contacts)) {
					contacts.close();
					return vCardString;
				}
				contacts.moveToNext();
				int progress = i + 1;
				if (listener != null) {
					listener.onProgress(progress);
				}
			}

		}
		if (contacts != null) {
			contacts.close();
		}
		for (int i = 0; i < vCardList.size(); i++) {
			vCard.append(vCardList.get(i));
		}
		PreferenceStore.putValue("BackupRestore.CONTACT_COUNT", vCardList.size());

		vCardString = vCard.toString();

		return vCardString;
	}

	// Reads the full vCard of the contact at the cursor's current row; false if it cannot be read
	public static boolean appendVcard(ArrayList<String> vCardList, Context context, Cursor contacts) {

		String lookupKey = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
		try {
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			FileInputStream fis = fd.createInputStream();
			try {
				// Read to the end, as the declared length may be unknown.
				byte[] b = IOUtils.toByteArray(fis);
				// Decoded with the platform default charset.
				vCardList.add(new String(b));
			} finally {
				fis.close();
				fd.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
