/*
 * Downloads black-list and white-list entries and remote settings from a list server and stores
 * them locally. Each list sync resolves the server address, posts a form whose marker field is
 * encrypted with UrlSafeCrypto, and decrypts the response. It then hands the result to
 * applyBlackList or applyWhiteList, which insert each entry into ScanListDatabase and save the
 * highest id seen in PreferenceStore. That saved id is sent as item_id on the next request. The
 * request methods block on the network, so callers must run them off the Android main thread.
 */
package com.ixbezo.mobilesecurity.util;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixbezo.mobilesecurity.cache.ScanListDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

public class ListSyncManager {
    /**
     * Shared by both list syncs, so a white-list sync started while a black-list sync runs is
     * dropped rather than queued, and the other way round.
     */
    private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    public static boolean syncEnabled = false;
    /** When set, the address of the list server, used in place of the built-in one. */
    public static final String LIST_SERVER_SETTING = "LIST_SERVER_URL";

    public static void syncBlackList(final Context context) {
        if (syncInProgress.compareAndSet(false, true)) {
            // Stays 0 until applyBlackList has saved an id.
            final long maxID = PreferenceStore.getValue("MaxBlackListID", 0L);
            try {
                String host = UrlSafeCrypto.decode("4fHDJtXm2cYnDacWplKseJ4oDD1pMj_OsjAgAhGmFhM=");
                // A stored setting overrides the decoded default; if the decode throws, the catch
                // skips the request entirely.
                host = PreferenceStore.getValue(LIST_SERVER_SETTING, host);
                requestBlackList(context, maxID, host, 1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared once requestBlackList returns, which can be before its background thread
                // finishes inserting, so another sync may start while those inserts still run.
                syncInProgress.set(false);
            }
        }
    }

    public static void syncWhiteList(final Context context) {
        if (syncInProgress.compareAndSet(false, true)) {
            final long maxID = PreferenceStore.getValue("MaxWhiteListID", 0L);
            String host = "listserver.example";
            try {
                // Unlike syncBlackList, a failed decode here keeps the literal fallback, and the
                // request still goes out.
                host = UrlSafeCrypto.decode("4fHDJtXm2cYnDacWplKseJ4oDD1pMj_OsjAgAhGmFhM=");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            host = PreferenceStore.getValue(LIST_SERVER_SETTING, host);
            try {
                requestWhiteList(context, maxID, host, 2);
            } finally {
                syncInProgress.set(false);
            }
        }
    }

    /**
     * Not guarded by syncInProgress, so it can run at the same time as either list sync.
     */
    public static void syncConfig(final Context context) {
        String host = "listserver.example";
        try {
            host = UrlSafeCrypto.decode("4fHDJtXm2cYnDacWplKseJ4oDD1pMj_OsjAgAhGmFhM=");
        } catch (Exception e) {
            e.printStackTrace();
        }
        host = PreferenceStore.getValue(LIST_SERVER_SETTING, host);
        requestConfig(context,host);
    }

    private static void requestWhiteList(final Context context, Long max_id, String url, int type) {
        OkHttpClient client = new OkHttpClient();
        String wmnh = "";
        try {
            // The marker is encrypted anew on each call; with the fixed key and IV in AesCipher,
            // it comes out as the same string every time.
            wmnh = UrlSafeCrypto.encode("com.ixbezo.antivirus_White_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String packageName = context.getPackageName();

        FormBody formBody = new FormBody.Builder()
                .add("whynotme", wmnh)
                .add("item_id", Long.toString(max_id))
                .add("type", "white_list")
                .add("antihack", packageName)
                .add("action", "get")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try {
            // execute blocks until the response arrives; on Android it throws if called on the
            // main thread.
            Response response = client.newCall(request).execute();
            String json = response.body().string();

            try {
                // The whole body is the URL-safe encrypted payload; a body that cannot be
                // decrypted is caught, and nothing is stored.
                final String value = UrlSafeCrypto.decode(json);
                if (value.length() > 0 ) {
                    // Applied on the calling thread, whereas the black list is applied on a new
                    // thread.
                    ListSyncManager.applyWhiteList(context, value, 2);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void requestBlackList(final Context context, Long max_id, String url, int type) {
        OkHttpClient client = new OkHttpClient();
        String wmnh = "";
        try {
            wmnh = UrlSafeCrypto.encode("com.ixbezo.antivirus_black_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String packageName = context.getPackageName();
        FormBody formBody = new FormBody.Builder()
                .add("whynotme", wmnh)
                .add("item_id", Long.toString(max_id))
                .add("type", "back_list")
                .add("antihack", packageName)
                .add("action", "get")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String json = response.body().string();
           try {
                final String value = UrlSafeCrypto.decode(json);
                if (value.length() > 0) {
                    // Inserts run on a separate thread, so this method and syncBlackList return
                    // before the list is stored.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                applyBlackList(context, value, 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        };
                    }).start();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static void requestConfig(final Context context, String url) {
        String wmnh = "";
        try {
            wmnh = UrlSafeCrypto.encode("com.ixbezo.antivirus_get_config");
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        final String packageName = context.getPackageName();

        FormBody formBody = new FormBody.Builder()
                .add("whynotme", wmnh)
                .add("type", "get_config")
                .add("antihack", packageName)
                .add("action", "get_config")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String json = response.body().string();
            JSONObject jsonObject = null;
            try {
                // Unlike the lists, the config response is plain JSON, and only its data field is
                // encrypted.
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != jsonObject) {
                try {
                    String data = jsonObject.getString("data");
                    // The raw encrypted data is saved before decoding, so it is kept even if
                    // decoding fails.
                    PreferenceStore.putValue("appslink", data);
                    if (data.length() > 0) {
                        try {
                            String config = UrlSafeCrypto.decode(data);
                            if (config.length() > 0){
                                JSONObject configJson = new JSONObject(config);
                                // Keys are read in order; if one is missing, getInt throws, the
                                // keys after it are not stored, and earlier ones stay saved.
                                PreferenceStore.putValue("score1", configJson.getInt("score_1"));
                                PreferenceStore.putValue("score2", configJson.getInt("score_2"));
                                PreferenceStore.putValue("ads_full", configJson.getInt("ads_full"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    public static void applyBlackList(Context context, String data, int type) throws IOException{
        ScanListDatabase scanListDatabase = ScanListDatabase.getInstance(context);
        try {
            JSONObject jObj = new JSONObject(data);
            JSONArray jsarr = jObj.getJSONArray("data");
            long max_id = 0;
            for (int index = 0; index < jsarr.length(); index++) {
                JSONObject entry = jsarr.getJSONObject(index);
                int id = entry.getInt("id");
                // Tracks the largest id; for example, ids 5, 12 and 9 give 12, which becomes the
                // next item_id.
                if (id > max_id) max_id = id;
                String pk_name = entry.getString("pk_name");
                String hash_string = entry.getString("sha_256");
                // getString throws on a missing key, so an entry lacking any of these fields ends
                // the loop at that entry.
                String virut = entry.getString("name");

                // pk_name goes into the p1 column that containsHsPackage searches; a duplicate
                // hash or package makes the insert return -1, and the loop continues.
                long line = scanListDatabase.insertHsEntry(hash_string, pk_name);
                if (line > 0){
                }
            }
            // An empty array leaves max_id at 0, so the saved id is kept; if the loop aborts, the
            // catch skips this step too, the next sync asks from the old id, and entries already
            // stored are rejected as duplicates.
            if (max_id > 0) {
                PreferenceStore.putValue("MaxBlackListID", max_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyWhiteList(Context context, String data, int type) throws IOException{
        ScanListDatabase scanListDatabase = ScanListDatabase.getInstance(context);
        try {
            JSONObject jObj = new JSONObject(data);
            JSONArray jsarr = jObj.getJSONArray("data");

            long max_id = 0;
            for (int index = 0; index < jsarr.length(); index++) {
                JSONObject entry = jsarr.getJSONObject(index);
                int id = entry.getInt("id");
                if (id > max_id) max_id = id;
                String pk_name = entry.getString("pk_name");
                String hash_string = entry.getString("sha_256");
                String virut = entry.getString("name");
                // Same handling as applyBlackList, but into WS; a duplicate returns -1 and is
                // skipped.
                long line = scanListDatabase.insertWsEntry(hash_string, pk_name);
                if (line > 0){
                }
            }
            // Overwrites the stored id with this batch's maximum whenever that maximum is above 0.
            if (max_id > 0) {
                PreferenceStore.putValue("MaxWhiteListID", max_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
