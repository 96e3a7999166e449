package com.ixbezo.mobilesecurity.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The phone's contacts provider, which Robolectric lacks: answers the contacts query with one row
 * per contact and the phone-number query with one row per TEL line, and serves each contact's vCard
 * by its lookup key, of a length it does not declare, as the phone's provider writes it as it goes.
 * A contact without a vCard cannot be opened. With a gate set, the query waits until the gate opens.
 */
public class FakeContactsProvider extends ContentProvider {
    static final Map<String, String> VCARDS = new LinkedHashMap<>();
    static volatile CountDownLatch gate;
    static final CountDownLatch queried = new CountDownLatch(1);
    static final List<ParcelFileDescriptor> OPENED = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        queried.countDown();
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
        try {
            if (gate != null) {
                gate.await();
            }
        } catch (InterruptedException e) {
            return cursor;
        }
        for (Map.Entry<String, String> contact : VCARDS.entrySet()) {
            int rows = uri.getPath().contains("phones") ? contact.getValue().split("\nTEL").length - 1 : 1;
            for (int i = 0; i < rows; i++) {
                cursor.addRow(new Object[]{contact.getKey()});
            }
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File vcard = File.createTempFile("contact", ".vcf");
            Files.write(vcard.toPath(), VCARDS.get(uri.getLastPathSegment()).getBytes("UTF-8"));
            ParcelFileDescriptor opened = ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY);
            OPENED.add(opened);
            return new AssetFileDescriptor(opened, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
