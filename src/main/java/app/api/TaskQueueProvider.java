/*
 * Gives code that submits tasks access to a shared TaskQueue.
 */
package app.api;

public interface TaskQueueProvider {
    public abstract TaskQueue getTaskQueue();
}
