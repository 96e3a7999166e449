package com.ixbezo.mobilesecurity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixbezo.mobilesecurity.AppTestSupport;
import com.ixbezo.mobilesecurity.MainActivity;
import com.ixbezo.mobilesecurity.cache.ScanListDatabase;
import com.ixbezo.mobilesecurity.prefs.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import listserver.ListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The three list syncs against the list server stand-in on 127.0.0.1, pointed at by the setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTest {
    private static final String CONFIG = "config\tscore_1\t80\nconfig\tscore_2\t60\nconfig\tads_full\t1\n"
            + "config\tpk_boost\tcom.example.boost\nconfig\tpk_callblock\tcom.example.callblock\n";
    private File data;
    private HttpServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        AppTestSupport.freshProcess();
        context = RuntimeEnvironment.getApplication();
        data = File.createTempFile("lists", ".tsv");
        writeData("back_list\t1\tcom.example.bad\tb1\tTrojan.A\nback_list\t2\tcom.example.worse\tb2\tTrojan.B\n"
                + "white_list\t1\tcom.example.good\tw1\tGood\n" + CONFIG);
        server = ListServer.start(data.toPath(), 0);
        PreferenceStore.putValue(ListSyncManager.LIST_SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void writeData(String rows) throws Exception {
        Files.write(data.toPath(), rows.getBytes("UTF-8"));
    }

    @Test
    public void startSyncsBothListsAndTheConfig() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(() -> Long.valueOf(2).equals(PreferenceStore.getValue("MaxBlackListID", 0L))
                && Integer.valueOf(1).equals(PreferenceStore.getValue("ads_full", 0)));
        ScanListDatabase lists = ScanListDatabase.getInstance(context);
        assertTrue(lists.containsHsPackage("com.example.bad") && lists.containsHsHash("b2"));
        assertTrue(lists.containsWsPackage("com.example.good") && lists.containsWsHash("w1"));
        assertEquals(Long.valueOf(1), PreferenceStore.getValue("MaxWhiteListID", 0L));
        assertEquals(Integer.valueOf(80), PreferenceStore.getValue("score1", 0));
        assertEquals(Integer.valueOf(60), PreferenceStore.getValue("score2", 0));
        String appslink = PreferenceStore.getValue("appslink", "");
        assertTrue(UrlSafeCrypto.decode(appslink).contains("\"pk_callblock\":\"com.example.callblock\""));
    }

    @Test
    public void textBeyondAsciiIsEncodedAndDecodedWhole() throws Exception {
        assertEquals("Trojan.Ä für café", UrlSafeCrypto.decode(UrlSafeCrypto.encode("Trojan.Ä für café")));
    }

    @Test
    public void secondBlackListSyncAsksOnlyForNewerEntries() throws Exception {
        ListSyncManager.syncBlackList(context);
        AppTestSupport.waitFor(() -> Long.valueOf(2).equals(PreferenceStore.getValue("MaxBlackListID", 0L)));
        // Entry 1 changes on the server: asked only for ids above 2, the app must not get it again.
        writeData("back_list\t1\tcom.example.changed\tb1x\tTrojan.A\nback_list\t2\tcom.example.worse\tb2\tTrojan.B\n"
                + "back_list\t3\tcom.example.newest\tb3\tTrojan.C\n");
        ListSyncManager.syncBlackList(context);
        AppTestSupport.waitFor(() -> Long.valueOf(3).equals(PreferenceStore.getValue("MaxBlackListID", 0L)));
        ScanListDatabase lists = ScanListDatabase.getInstance(context);
        assertTrue(lists.containsHsPackage("com.example.newest") && lists.containsHsPackage("com.example.bad"));
        assertFalse(lists.containsHsPackage("com.example.changed"));
    }

    @Test
    public void serverDownLeavesListsAndPreferencesAsTheyWere() throws Exception {
        ListSyncManager.syncBlackList(context);
        AppTestSupport.waitFor(() -> Long.valueOf(2).equals(PreferenceStore.getValue("MaxBlackListID", 0L)));
        PreferenceStore.putValue("score1", 7);
        server.stop(0);

        ListSyncManager.syncBlackList(context);
        ListSyncManager.syncWhiteList(context);
        ListSyncManager.syncConfig(context);
        Thread.sleep(300);
        assertEquals(Long.valueOf(2), PreferenceStore.getValue("MaxBlackListID", 0L));
        assertEquals(Long.valueOf(0), PreferenceStore.getValue("MaxWhiteListID", 0L));
        assertEquals(Integer.valueOf(7), PreferenceStore.getValue("score1", 0));
        assertEquals("", PreferenceStore.getValue("appslink", ""));
        ScanListDatabase lists = ScanListDatabase.getInstance(context);
        assertTrue(lists.containsHsPackage("com.example.bad"));
        assertFalse(lists.containsWsPackage("com.example.good"));
    }
}
