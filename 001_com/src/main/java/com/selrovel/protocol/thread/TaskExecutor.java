/*
 * Runs named Task objects once or repeatedly, either on a dedicated thread or through the post
 * queue a subclass supplies. execute runs a task once after its delay, while scheduleRepeating
 * reruns it until its stop flag is set. Repeats on a task's own thread use a single-thread
 * scheduler, which is held in executors until the task stops. Repeats on the queue wrap the task
 * in a runnable that reposts itself. Exceptions from task bodies are logged and not passed on.
 */
package com.selrovel.protocol.thread;

import android.annotation.TargetApi;

import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@TargetApi(8)
public abstract class TaskExecutor {

    protected Logger logger = Loggers.getLogger();
    private List<ExecutorService> executors = new ArrayList<ExecutorService>();

    /**
     * Unit of work. delay and firstDelay are in milliseconds, and zero or less means no wait. stop
     * is checked only before a run starts, so a run already in progress always finishes.
     */
    public static abstract class Task implements Runnable {
        public String name;
        public long delay; //重复执行间隔
        public long firstDelay;  //第一次执行前延时
        public boolean ownThread;
        public boolean stop = false; //是否停止

        public Task(String name) {
            this.name = name;
        }

        public Task(String name, boolean ownThread) {
            this.name = name;
            this.ownThread = ownThread;
        }


        /**
         * Uses delay both as the repeat interval and as the first wait. For example, Task("x",
         * 500) on the queued repeating path waits 500 ms, then repeats 500 ms after each run ends.
         */
        public Task(String name, long delay) {
            this(name, delay, delay, false);
        }

        public Task(String name, long delay, long firstDelay) {
            this(name, delay, firstDelay, false);
        }

        public Task(String name, final long delay, boolean ownThread) {
            this(name, delay, delay, ownThread);
        }

        protected Task(String name, long delay, long firstDelay, boolean ownThread) {
            this.name = name;
            this.delay = delay;
            this.firstDelay = firstDelay;
            this.ownThread = ownThread;
        }

        public void stop() {
            stop = true;
        }

        public boolean isStop() {
            return stop;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "name='" + name + '\'' +
                    ", delay=" + delay +
                    ", ownThread=" + ownThread +
                    ", stop=" + stop +
                    '}';
        }
    }


    /**
     * Runs the task once. The own-thread path sleeps for delay on a new thread named after the
     * task and logs any Throwable. The queued path posts the task object itself, so
     * removeRunnable(task) can cancel it before it starts. firstDelay plays no part here.
     */
    public void execute(final Task task) {
        if (task.ownThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (task.delay > 0) {
                            Thread.sleep(task.delay);
                        }
                        task.run();
                    } catch (Throwable e) {
                        logger.errorThrowable(task.name + " error", e);
                    }
                }
            }, task.name).start();
        } else {
            if (task.delay > 0) {
                postRunnableDelayed(task, task.delay);
            } else {
                postRunnable(task);
            }
        }
    }

    public void scheduleRepeating(final Task task) {
        if (task.ownThread) {
            // Each own-thread task gets a private single-thread scheduler, whose thread carries
            // the task's name.
            final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(task.name);
                    return t;
                }
            });
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Stop is noticed only when the next scheduled run comes up. At that point the
                    // service shuts itself down from its own thread and is dropped from executors.
                    if (task.stop) {
                        service.shutdown();
                        executors.remove(service);
                        logger.info(task.name + " shutdown");
                        return;
                    }
                    try {
                        task.run();
                    } catch (Exception e) {
                        logger.errorThrowable(task.name + " error", e);
                    }
                    // The next run is scheduled after this one ends, so the period is run time
                    // plus delay. For example, a 200 ms task with delay 1000 starts about every
                    // 1200 ms.
                    if (task.delay > 0) {
                        service.schedule(this, task.delay, TimeUnit.MILLISECONDS);
                    } else {
                        service.submit(this);
                    }
                }
            };
            // The own-thread path waits delay before the first run; firstDelay is ignored here.
            if (task.delay > 0) {
                service.schedule(r, task.delay, TimeUnit.MILLISECONDS);
            } else {
                service.submit(r);
            }
            executors.add(service);
        } else {
            if (task.delay > 0) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        runTaskSafely(task);
                        // The wrapper reposts itself only while the task is not stopped. Once
                        // stop() is seen, the chain of posts ends.
                        if (!task.isStop()) {
                            postRunnableDelayed(this, task.delay);
                        }
                    }
                };
                // The first run waits firstDelay and later runs wait delay. For example, Task("x",
                // 1000, 0) runs at once, then one second after each run ends.
                postRunnableDelayed(r, task.firstDelay);
            } else {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        runTaskSafely(task);
                        if (!task.isStop()) {
                            postRunnable(this);
                        }
                    }
                };
                // With no delay the wrapper reposts itself immediately, so the task runs back to
                // back with other work on the same queue thread.
                postRunnable(r);
            }
        }
    }

    /**
     * Skips a task that is already stopped, and catches only Exception, so an Error still reaches
     * the queue thread.
     */
    private void runTaskSafely(Task task) {
        if (task.stop) return;
        try {
            task.run();
        } catch (Exception e) {
            logger.errorThrowable(task.name + " error", e);
        }
    }

    /**
     * Subclasses put the runnable on their own queue; HandlerTaskExecutor uses an Android Handler.
     */
    protected abstract void postRunnable(Runnable runnable);

    protected abstract void postRunnableDelayed(Runnable runnable, long delayMS);

    public abstract void removeRunnable(Runnable task);
}
