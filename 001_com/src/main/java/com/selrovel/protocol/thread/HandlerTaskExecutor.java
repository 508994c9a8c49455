/*
 * Runs TaskExecutor work on one background HandlerThread named ioWorker. The constructor starts
 * that thread and binds a Handler to its Looper, and the three overrides post, delay or remove
 * runnables on that Handler's queue.
 */
package com.selrovel.protocol.thread;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerTaskExecutor extends TaskExecutor {

    Handler handler;

    public HandlerTaskExecutor() {
        HandlerThread ioWorker = new HandlerThread("ioWorker");
        ioWorker.start();
        handler = new Handler(ioWorker.getLooper());
    }

    @Override
    protected void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    protected void postRunnableDelayed(Runnable runnable, long delayMS) {
        handler.postDelayed(runnable, delayMS);
    }

    @Override
    public void removeRunnable(Runnable task) {
        handler.removeCallbacks(task);
    }
}
