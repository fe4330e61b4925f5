/*
 * Deferred second half of a NoteLinkListener tap, run 200 ms later.
 */
package com.syrevan.epubtest;

class DelayedNoteRunnable implements Runnable {

	final NoteLinkListener listener;
	
	DelayedNoteRunnable(NoteLinkListener noteLinkListener) {
		listener= noteLinkListener;
	}
    @Override
    public void run() {
    	listener.activity.pendingBarsReset = false;
        listener.activity.showChrome();
        // Target is read now rather than when posted, so a second tap within the delay replaces
        // it.
        listener.activity.rv.Y4(listener.target);
    }
}
