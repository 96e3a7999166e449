package cleanlib.core.listener;

/**
 * Stand-in for the maker's ad and cleanup SDK: the callbacks of an interstitial ad.
 */
public interface AdListener {
    void onAdClosed();

    void onAdLoaded();
}
