/*
 * Runs PriorityTask objects one at a time on a single background thread that the constructor
 * starts. execute() inserts each task into a priority-ordered pending list and wakes the worker.
 * The worker takes the first task whose payload is not in activePayloads and runs it outside the
 * lock. pendingTasks is the monitor for both sides.
 */
package app.api;

import java.util.ArrayList;

public final class TaskQueue {
    /**
     * A pending task whose payload equals, by equals(), an entry here is skipped and stays queued.
     */
    private ArrayList activePayloads = null;
    /**
     * Set and cleared only by the worker thread; null between tasks.
     */
    private PriorityTask currentTask = null;
    private ArrayList pendingTasks = null;
    private QueueWorker worker = null;

    private final class QueueWorker extends Thread {
        private boolean running = true;

        public QueueWorker() {
        }

        public final void run() {
            while (true) {
                if (!this.running) {
                    return;
                }
                synchronized (TaskQueue.this.pendingTasks) {
                    // Waits until execute() adds a task and calls notify().
                    while (this.running && TaskQueue.this.pendingTasks.isEmpty()) {
                        try {
                            TaskQueue.this.pendingTasks.wait();
                        } catch (Exception e) {
                        }
                    }
                    if (this.running) {
                        int i = 0;
                        // The list is sorted by descending priority, so the first eligible task is
                        // the highest-priority one, and among equals the earliest queued.
                        while (i < TaskQueue.this.pendingTasks.size()) {
                            PriorityTask task = (PriorityTask) TaskQueue.this.pendingTasks.get(i);
                            if (TaskQueue.this.activePayloads.contains(task.getPayload())) {
                                i++;
                            } else {
                                TaskQueue.this.currentTask = ((PriorityTask) TaskQueue.this.pendingTasks.remove(i));
                                break;
                            }
                        }
                    }
                }
                // The task runs outside the lock so execute() is not blocked meanwhile. A task that
                // throws ends only itself; the worker goes on with the next one.
                if ((this.running) && (TaskQueue.this.currentTask != null)) {
                    try {
                        TaskQueue.this.currentTask.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    TaskQueue.this.currentTask = null;
                }
            }
        }
    }

    public TaskQueue() {
        this.activePayloads = new ArrayList();
        this.pendingTasks = new ArrayList();
        this.worker = new QueueWorker();
        this.worker.start();
    }

    public final void execute(PriorityTask task) {
        synchronized (this.pendingTasks) {
            // Insert after all tasks of equal or higher priority
            int i = 0;
            // With pending priorities [500, 400, 400, 100], a new 400 stops at index 3, after both
            // existing 400s, so equal priorities run in arrival order.
            while ((i < this.pendingTasks.size()) && (((PriorityTask) this.pendingTasks.get(i)).getPriority() >= task.getPriority())) {
                i++;
            }
            this.pendingTasks.add(i, task);
            // notify() is enough because the worker is the only thread that waits on this private
            // list.
            this.pendingTasks.notify();
        }
    }
}
