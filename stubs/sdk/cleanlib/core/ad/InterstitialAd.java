package cleanlib.core.ad;

import android.content.Context;

import cleanlib.core.listener.AdListener;

/**
 * Stand-in for the maker's ad and cleanup SDK: an interstitial ad that is never served. load()
 * reports it loaded, show() shows nothing and reports it closed at once.
 */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public static InterstitialAd create(Context context, String placementId) {
        return new InterstitialAd();
    }

    public void load() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() {
        if (loaded && listener != null) {
            loaded = false;
            listener.onAdClosed();
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
