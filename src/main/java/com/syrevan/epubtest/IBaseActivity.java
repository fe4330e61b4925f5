/*
 * Requires implementers to supply a TaskQueue through getRequestQueue.
 */
package com.syrevan.epubtest;

import app.api.TaskQueue;

public interface IBaseActivity {
    TaskQueue getRequestQueue();
}
