/*
 * Base for queued tasks that carry a payload and a priority; TaskQueue runs higher values first.
 */
package app.api;

public abstract class PriorityTask implements Runnable {
    private Object payload = null;
    /**
     * Default for tasks never given a priority.
     */
    private int priority = 400;

    public PriorityTask(Object payload) {
        this.payload = payload;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}
