package com.syrevan.epubtest;

import vn.obvato.android.net.RequestQueue;

/**
 * Lets code get a RequestQueue from an activity without knowing its class.
 */
public interface IBaseActivity {
    RequestQueue getRequestQueue();
}
