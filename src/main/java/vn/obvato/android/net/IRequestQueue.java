package vn.obvato.android.net;

/**
 * A minimal interface for providing a request queue.
 */
public interface IRequestQueue {

    /**
     * Lets callers get a queue without depending on the class that owns it.
     */
    public RequestQueue getRequestQueue();

}
