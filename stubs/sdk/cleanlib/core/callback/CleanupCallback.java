package cleanlib.core.callback;

/**
 * Stand-in for the maker's ad and cleanup SDK: how CleanupHelper.start reports back.
 */
public interface CleanupCallback {
    void onSuccess();

    void onFailure();
}
