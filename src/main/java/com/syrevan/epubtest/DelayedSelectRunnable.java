/*
 * Deferred second half of a PageLinkListener tap, run 200 ms later.
 */
package com.syrevan.epubtest;

class DelayedSelectRunnable implements Runnable {

	final PageLinkListener listener;

    DelayedSelectRunnable(PageLinkListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
    	listener.activity.pendingBarsReset = false;
        listener.activity.showChrome();
        // Target is read now rather than when posted, so a newer tap before this runs picks which
        // i reaches S8.
        listener.activity.rv.S8(listener.target.i);
    }
}
