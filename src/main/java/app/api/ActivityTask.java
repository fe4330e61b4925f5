/*
 * Runs background work from a task queue and reports the outcome on the activity's UI thread.
 * run() calls doWork() on the calling thread, then posts onFinished with null on success or with
 * the caught exception.
 */
package app.api;

import android.app.Activity;

public abstract class ActivityTask extends PriorityTask {
    private Activity activity = null;
    private boolean cancelled = false;

    /**
     * Carries the outcome to the UI thread and checks the cancelled flag again there, so a cancel
     * that lands after the work is done still suppresses the callback.
     */
    private class ResultDispatcher implements Runnable {
        private Exception error;

        public ResultDispatcher(Exception error) {
            this.error = error;
        }

        public void run() {
            if (!ActivityTask.this.cancelled) {
                ActivityTask.this.onFinished(this.error);
            }
        }
    }

    public ActivityTask(Object payload, Activity activity) {
        super(payload);
        this.activity = activity;
    }

    public abstract void doWork();

    public abstract void onFinished(Exception exception);

    public final void run() {
        if (!this.cancelled) {
            boolean failed = true;
            try {
                doWork();
                failed = false;
            } catch (Exception exception) {
                failed = true;
                // The exception reaches onFinished as its argument; run() itself returns normally.
                activity.runOnUiThread(new ResultDispatcher(exception));
            } finally {
                // Only on success is the callback posted with no exception; an Error posts none
                if (!failed) {
                    this.activity.runOnUiThread(new ResultDispatcher(null));
                }
            }
        }
    }
}
