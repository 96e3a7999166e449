package com.ixbezo.mobilesecurity.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.util.UrlSafeCrypto;

import java.util.Locale;

public class AdsWebview extends Activity {
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads_webview);

		webView = (WebView) findViewById(R.id.webView2);

		String packageName = getPackageName();
		// ANDROID_ID is the per-device identifier string kept in secure settings; it is sent as
		// the android_id parameter.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String androidVersion = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		// Milliseconds since the epoch, written as a decimal string for the date parameter.
		String dt = Long.toString(System.currentTimeMillis());

		// The values are joined as they are, with no per-value escaping, before the whole query is
		// encoded.
		String params = "pk=" + packageName + "&android_id=" + android_id + "&lang=" + Locale.getDefault().getLanguage() + "&os=" + androidVersion
				+ "&date=" + dt;
		try {
			// If encoding throws, params keeps the plain query and is still appended below.
			params = UrlSafeCrypto.encode(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "";
		try {
			// If decoding throws, url stays empty and postUrl becomes just the query.
			url = UrlSafeCrypto.decode("grZCjQuzR4W_gVvZwgbMEiDJcmKnSRx_ptmTxnijqRZSNRYlTlio753q02opr-6M");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No separator is inserted here, so the decoded base must already end where the query can
		// follow.
		String postUrl = url + params;

		webView.loadUrl(postUrl);
		progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		// Stays visible until one of the callbacks below sets it to GONE.
		progressBar.setVisibility(View.VISIBLE);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Hides the bar early, once 30 of 100 percent is reported, rather than waiting for
				// the load to finish.
				if (progress >= 30) {
					AdsWebview.this.progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AdsWebview.this.progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handleUrl(view, url);

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				AdsWebview.this.progressBar.setVisibility(View.GONE);
				// Any reported load error ends the screen instead of showing the error page.
				close();
			}
		});
	}

	
	private void close() {
		finish();
	}

	public void handleUrl(WebView view, String url) {
		try {
			if (url != null) {
				if (url.toLowerCase().startsWith("go://close")) {
					view.setVisibility(View.INVISIBLE);
					close();
				} else if (url.toLowerCase().startsWith("go://")) {
					view.setVisibility(View.INVISIBLE);

					// The package name is cut from the original URL, so its letter case is kept.
					String packageName = url.substring("go://".length());

					launchOrInstall(packageName);
					close();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts the package's launcher activity when it is installed; otherwise opens its store
	 * details page. An empty name does nothing, and a missing store app is ignored.
	 */
	private void launchOrInstall(String packageName) {
		PackageManager pm = getPackageManager();
		Intent launch_intent = pm.getLaunchIntentForPackage(packageName);

		if (launch_intent == null) {
			if (packageName.length() > 0) {
				Uri uri = Uri.parse("market://details?id=" + packageName);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
				}
			}
		} else {
			startActivity(launch_intent);
		}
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
