package vn.obvato.android.net;

/**
 * Listener notified when the user taps to retry a request.
 */
public interface ITapToRetryListener {

    /**
     * This takes no arguments, so the listener must already know which request to repeat.
     */
    public abstract void onTapToRetry();
}
