/*
 * Shows a fixed privacy-policy page in a WebView, with a progress bar that hides once loading
 * passes 30 percent, when the page finishes, or on a load error. On an error, a bundled error page
 * from assets is loaded in place of the failed one.
 */
package com.ixbezo.mobilesecurity.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;

public class PolicyActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        initViews();
        // initViews must run first, since it provides logoView.
        logoView.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.webView2);
        webView.loadUrl("https://developer.example/phone-speed-boost-cleanprivacy-policy/");
        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);

                // Hides the bar once loading reaches 30 percent, well before the page finishes.
                if (newProgress >= 30) {

                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                // Replaces the failed page with the local asset page, which loads without a
                // network.
                webView.loadUrl("file:///android_asset/error_page.html");

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
