/*
 * Runs a self-rescheduling task that calls Flusher.flush on each run. start replaces any running
 * task, stop ends the chain at the next run, and ensureRunning restarts it once it has ended.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.thread.TaskExecutor;

public class KeepAlive {

    private volatile boolean stopped = false;

    TaskExecutor executor;

    Flusher callback;

    KeepAliveTask task;

    public KeepAlive(TaskExecutor ioExecutor, Flusher callback) {
        this.executor = ioExecutor;
        this.callback = callback;
    }

    public void start() {
        if (task != null) {
            task.stop();
        }
        stopped = false;
        task = new KeepAliveTask();
        executor.execute(task);
    }

    public void ensureRunning() {
        if (task == null || task.isStop()) {
            stopped = false;
            start();
        }
    }

    public void stop() {
        stopped = true;
    }

    class KeepAliveTask extends TaskExecutor.Task {

        KeepAliveTask() {
            super("keep-alive", 1000, 0);
        }

        @Override
        public void run() {
            // Either the shared flag or the task's own flag ends the chain; setting stop lets
            // ensureRunning see this task as finished.
            if (stopped || stop) {
                stop = true;
                return;
            }
            callback.flush();

            Foreground  f = Foreground.get();
            if (f != null && f.isForeground()) {
                // The foreground resets the gap to 2000. In the background, starting from 2000,
                // 149 runs raise the gap to 300000, where it stays.
                delay = 2000;
            } else if (delay < 300000) {
                delay += 2000;
            }

            executor.execute(this);
        }
    }

    public static interface Flusher {

        void flush();
    }
}
