/*
 * Declares one callback, onTapToRetry, with no arguments or result.
 */
package com.syrevan.epubtest;

public interface ITapToRetryListener {
    void onTapToRetry();
}
