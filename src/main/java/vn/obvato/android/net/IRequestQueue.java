package vn.obvato.android.net;

import app.api.TaskQueue;

/**
 * A minimal interface for providing a request queue.
 */
public interface IRequestQueue {

    /**
     * Lets callers get a queue without depending on the class that owns it.
     */
    public TaskQueue getRequestQueue();

}
