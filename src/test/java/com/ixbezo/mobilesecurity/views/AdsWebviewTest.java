package com.ixbezo.mobilesecurity.views;

import static com.ixbezo.mobilesecurity.securemode.AppLockListTest.installLaunchable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsWebviewTest {
    private AdsWebview activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        activity = Robolectric.buildActivity(AdsWebview.class).setup().get();
        web = activity.findViewById(R.id.webView2);
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void goCloseClosesThePage() {
        client.onPageStarted(web, "go://close", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goPackageOpensTheMarketWhenNotInstalled() {
        client.onPageStarted(web, "go://com.example.boost", null);
        assertEquals("market://details?id=com.example.boost", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goPackageOpensAnInstalledApp() {
        installLaunchable(activity, "com.example.boost", "Boost");
        client.onPageStarted(web, "go://com.example.boost", null);
        assertEquals("com.example.boost", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorClosesThePage() {
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", "https://ads.example/");
        assertTrue(activity.isFinishing());
    }
}
