/*
 * Runs callables on a shared scheduled thread pool, grouping them by name with per-group
 * concurrency limits, pausing and priority-ordered waiting queues, and hands each result to a
 * Handler.Callback on the main thread. runTask records a Task keyed by the caller's callable and
 * either submits a CallableWrapper or queues it. The wrapper marks the task started, runs it,
 * tells the registered ThreadMonitorTask listeners, and posts itself to the main-thread handler.
 * handleMessage then sends the result to the callback, drops the task from its group and starts
 * waiting tasks that now fit. Task and group state is shared under the TaskRunner lock, and
 * freezing takes effect through a delayed main-thread message.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.utils.CPUUtil;
import com.alibaba.doraemon.utils.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility wrapper for async task
 */
public class TaskRunner implements Handler.Callback {

    private static final String LOG_TAG = "TaskRunner";

    /**
     * Key under which tasks with a null or empty group are tracked; runTask starts these without
     * checking the group's limit or pause flag.
     */
    private static final String DEFAULT_GROUP = "NonGroup";
    /**
     * Traffic stats tags above this value still set on a worker thread after a task are reported
     * as a crash in debug mode; see CallableWrapper.call.
     */
    public static final int TAG_BEGIN = 0xA0FF;
    /**
     * Follows each task name in the running and waiting lists built by dumpThreadInfo.
     */
    public static final char LOG_ITEM_SEPARATOR = ':';

    /**
     * Event codes passed to notifyThreadMonitor, one per ThreadMonitorTask callback: queued, about
     * to run, finished running and cancelled.
     */
    private static final int EVENT_START = 1;
    private static final int EVENT_BEFORE = 2;
    private static final int EVENT_AFTER = 3;
    private static final int EVENT_CANCEL = 4;

    /**
     * Group name to GroupInfo, holding at most 1000 groups; entries are created on first use by
     * runTask, pauseGroup or setGroupConcurrents and dropped by cancelGroup.
     */
    private LruCache<String, GroupInfo> mGroupConcurrents = new LruCache<String, TaskRunner.GroupInfo>(1000);

    /**
     * Map walked by the scheduling pass in handleMessage; it is taken again after every put or
     * remove on mGroupConcurrents so that pass sees added and cancelled groups.
     */
    private Map<String, GroupInfo> mGroupSnapshot = mGroupConcurrents.snapshot();

    /**
     * Live tasks keyed by the caller's callable, not the wrapper, so cancelTask and
     * isTaskCancelled can find them. An entry stays until handleMessage handles its completion or
     * a cancel removes a task not yet started; submitting the same callable again replaces the
     * earlier entry.
     */
    private Map<Callable<?>, Task> mAllTasks = new HashMap<Callable<?>, TaskRunner.Task>();

    private static TaskRunner sTaskHolder = null;

    private ScheduledExecutorService mThreadPool;
    private Handler                  mMainHandler;
    /**
     * Set only on the main thread by a delayed CMD_SET_FREEZED message and cleared by
     * setFreezed(false); while set, runTask and the scheduling passes ask isLegalTask before
     * starting a task.
     */
    private boolean mIsFreezed = false;
    /**
     * Message codes for mMainHandler. Completion and wake-up messages leave what at 0, so
     * handleMessage tells them apart by obj: a CallableWrapper or null.
     */
    private final int CMD_SET_FREEZED = 0x200166;
    private final int CMD_CRASH_NOTIFY = 0x201133;

    /**
     * Copy-on-write because worker threads notify monitors outside the TaskRunner lock while
     * runTask adds to the list and notifyThreadMonitor removes from it.
     */
    private List<ThreadMonitorTask> mThreadMonitor = new CopyOnWriteArrayList<ThreadMonitorTask>();

    /**
     * Construct function.
     */
    protected TaskRunner() {
        // Pool size is three threads per core, so 4 cores give 12 threads; a core count of zero or
        // less is treated as 2, giving 6.
        int coreNum = CPUUtil.getNumCores();
        if (coreNum <= 0) {
            coreNum = 2;
        }
        int threadsPerCore = 3;
        mThreadPool = Executors.newScheduledThreadPool(coreNum * threadsPerCore, new ThreadFactory() {
            private AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                // Threads are numbered from 1 in creation order, for example Doraemon-Thread-1.
                thread.setName("Doraemon-Thread-" + mCount.getAndIncrement());
                return thread;
            }

        });
        // Bound to the main looper, so handleMessage runs on the main thread whichever thread
        // first calls getInstance.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * get the instance of task runner
     * @return task runner
     */
    public static synchronized TaskRunner getInstance() {
        // Created lazily once; the class lock makes concurrent first calls share one instance.
        if (sTaskHolder == null) {
            sTaskHolder = new TaskRunner();
        }
        return sTaskHolder;
    }

    /**
     * True for a cancelled task until it has finished running; false for unknown or finished tasks.
     */
    public synchronized boolean isTaskCancelled(Callable<?> query_task) {
        // A task cancelled before it started is removed from mAllTasks at once, so this returns
        // false for it straight after cancelTask.
        boolean ret = false;
        Task t = mAllTasks.get(query_task);
        if (null != t) {
            ret = t.isCancelled;
        }
        return ret;
    }

    /**
     * run a task
     * @param name
     *          task name
     * @param callable
     *          task's abstract
     * @param callback
     *          task's callback
     * @param group
     *          task's group
     * @param priority
     *          task's priority
     */
    public synchronized void runTask(String name, Callable<?> callable, Handler.Callback callback, String group, Priority priority) {
        // A ThreadMonitorTask is not run: it is registered as a monitor unless already cancelled,
        // and the call ends there.
        if (callable instanceof ThreadMonitorTask) {
            ThreadMonitorTask monitor = (ThreadMonitorTask) callable;
            if (!monitor.isCancel()) {
                mThreadMonitor.add(monitor);
            }
            return;
        }

        if(callable == null) {
            return;
        }

        // Monitors hear of the task on the caller's thread before it is queued or submitted.
        notifyThreadMonitor(callable, group, EVENT_START);

        Task task = new Task();
        task.mName = name;
        // The pool runs the wrapper, which reports back to handleMessage; the map key stays the
        // caller's callable.
        task.mCallable = new CallableWrapper(callable);
        task.mCallback = callback;
        task.mGroupName = group;
        task.mPriority = priority;
        task.isCancelled = false;
        mAllTasks.put(callable, task);

        // Ungrouped tasks go straight to the pool unless frozen; no group limit or pause applies
        // to them here.
        if (TextUtils.isEmpty(task.mGroupName)) {
            GroupInfo groupinfo = mGroupConcurrents.get(DEFAULT_GROUP);
            if (groupinfo == null) {
                groupinfo = new GroupInfo();
                mGroupConcurrents.put(DEFAULT_GROUP, groupinfo);
                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
            // In debug mode a task refused here is logged with the current stack and the call
            // throws; otherwise it is queued for a later scheduling pass once not frozen.
            if (mIsFreezed && !isLegalTask(name)) {
                if (Doraemon.getDebugMode()) {
                    writeLog(name);
                    throw new RuntimeException(
                            "add task " + name + " to doraemon thread pool in background!");
                }
                groupinfo.mWaitingTasks.add(task);
            } else {
                task.mFuture = mThreadPool.submit(task.mCallable);
                groupinfo.mRunningTasks.add(task);
            }
        } else {
            GroupInfo groupinfo = mGroupConcurrents.get(task.mGroupName);
            if (groupinfo == null) {
                groupinfo = new GroupInfo();
                mGroupConcurrents.put(task.mGroupName, groupinfo);
                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
            if (mIsFreezed && !isLegalTask(name)) {
                if (Doraemon.getDebugMode()) {
                    writeLog(name);
                    throw new RuntimeException(
                            "add task " + name + " to doraemon thread pool in background!");
                }
                groupinfo.mWaitingTasks.add(task);
            } else if (groupinfo.mRunningTasks.size() < groupinfo.mConcurrents && !groupinfo.mPaused) {
                task.mFuture = mThreadPool.submit(task.mCallable);
                groupinfo.mRunningTasks.add(task);
            } else {
                groupinfo.mWaitingTasks.add(task);
            }
        }

    }

    /**
     * cancel the task
     * @param callable
     *          task's abstract
     * @param force
     *          whether to interrupt the task if it is running
     */
    public synchronized void cancelTask(Callable<?> callable, boolean force) {
        Task task = mAllTasks.get(callable);
        if (task == null) {
            return;
        }
        // Monitors are told and the flag is set even when the Future below can no longer be
        // cancelled, so handleMessage still skips the callback.
        notifyThreadMonitor(callable, task.mGroupName, EVENT_CANCEL);
        task.isCancelled = true;
        if (null != task.mFuture) {
            // cancel returns false when the task already completed or was cancelled; the group
            // lists and map entry are then left for handleMessage to clear when its completion
            // message arrives.
            if (!task.mFuture.cancel(force)) {
                return;
            }
        }
        if (!TextUtils.isEmpty(task.mGroupName)) {
            GroupInfo groupinfo = mGroupConcurrents.get(task.mGroupName);
            if (groupinfo != null) {
                // A null Future means the task never left the waiting queue.
                if (task.mFuture != null) {
                    groupinfo.mRunningTasks.remove(task);
                } else {
                    groupinfo.mWaitingTasks.remove(task);
                }
            }
        } else {
            GroupInfo groupinfo = mGroupConcurrents.get(DEFAULT_GROUP);
            if (groupinfo != null) {
                if (task.mFuture != null) {
                    groupinfo.mRunningTasks.remove(task);
                } else {
                    groupinfo.mWaitingTasks.remove(task);
                }
            }
        }
        // A task already running keeps its entry, so it can see its cancel, until handleMessage
        // removes it when it finishes.
        if (!task.isStarted) {
            mAllTasks.remove(callable);
        }

    }

    /**
     * These schedule methods pass straight to the pool: no group, monitor, callback or freeze
     * handling applies to them.
     */
    public Future<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return mThreadPool.schedule(command, delay, unit);
    }

    public <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return mThreadPool.schedule(callable, delay, unit);
    }

    public Future<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
            TimeUnit unit) {
        return mThreadPool.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public Future<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
            TimeUnit unit) {
        return mThreadPool.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    /**
     * cancel specified group
     * @param group
     *          cancelled group's name
     * @param force
     *          whether to interrupt running tasks
     */
    public synchronized void cancelGroup(String group, boolean force) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        GroupInfo groupinfo = mGroupConcurrents.get(group);
        if (groupinfo == null) {
            return;
        }
        // Waiting tasks are never started, so telling the monitors and dropping them from the map
        // is enough.
        while (groupinfo.mWaitingTasks.size() > 0) {
            Task task = groupinfo.mWaitingTasks.poll();
            task.isCancelled = true;
            notifyThreadMonitor(task.mCallable.mRealCallable, group, EVENT_CANCEL);
            mAllTasks.remove(task.mCallable.mRealCallable);
        }
        // Running tasks are cancelled from the end of the list so each removal takes the last
        // index. Started ones keep their map entry until their completion message reaches
        // handleMessage.
        while (groupinfo.mRunningTasks.size() > 0) {
            Task task = groupinfo.mRunningTasks.get(groupinfo.mRunningTasks.size() - 1);
            task.isCancelled = true;
            notifyThreadMonitor(task.mCallable.mRealCallable, group, EVENT_CANCEL);
            if (task.mFuture != null) {
                task.mFuture.cancel(force);
            }
            if (!task.isStarted) {
                mAllTasks.remove(task.mCallable.mRealCallable);
            }
            groupinfo.mRunningTasks.remove(groupinfo.mRunningTasks.size() - 1);
        }

        // The group is forgotten, so a later task naming it gets a fresh GroupInfo with no limit
        // and not paused.
        mGroupConcurrents.remove(group);
        mGroupSnapshot = mGroupConcurrents.snapshot();
    }

    /**
     * pause the specified group
     * @param group
     *          pause group's name
     */
    public synchronized void pauseGroup(String group) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        // Pausing an unknown group creates it, so tasks added later wait instead of starting.
        // Tasks already running are not stopped.
        GroupInfo groupinfo = mGroupConcurrents.get(group);
        if (groupinfo != null) {
            groupinfo.mPaused = true;
        } else {
            groupinfo = new GroupInfo();
            groupinfo.mPaused = true;
            mGroupConcurrents.put(group, groupinfo);
            mGroupSnapshot = mGroupConcurrents.snapshot();
        }
    }

    /**
     * resume the specified group
     * @param group
     *          resumed group's name
     */
    public synchronized void resumeGroup(String group) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        GroupInfo groupinfo = mGroupConcurrents.get(group);
        if (groupinfo == null) {
            return;
        }
        groupinfo.mPaused = false;

        // Starts waiting tasks in priority order until the group reaches its limit or the queue is
        // empty, without waiting for a running task to finish.
        Iterator<Task> interator = groupinfo.mWaitingTasks.iterator();
        while (interator.hasNext() && groupinfo.mRunningTasks.size() < groupinfo.mConcurrents
                && groupinfo.mWaitingTasks.size() > 0) {
            // poll() already removes the task from the waiting queue
            Task task = groupinfo.mWaitingTasks.poll();

            if (mIsFreezed && !isLegalTask(task.mName)) {
                continue;
            }

            task.mFuture = mThreadPool.submit(task.mCallable);
            groupinfo.mRunningTasks.add(task);
        }
    }

    /**
     * set concurrents count
     * @param group
     *          group's name
     * @param concurrents
     *          maximum count of concurrently running tasks
     */
    public synchronized void setGroupConcurrents(String group, int concurrents) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        // A new limit does not start waiting tasks by itself; they start on the next handleMessage
        // pass or resumeGroup call. Lowering it stops no running task. An unknown group is created
        // with this limit.
        GroupInfo groupinfo = mGroupConcurrents.get(group);
        if (groupinfo != null) {
            groupinfo.mConcurrents = concurrents;
        } else {
            groupinfo = new GroupInfo();
            groupinfo.mConcurrents = concurrents;
            mGroupConcurrents.put(group, groupinfo);
            mGroupSnapshot = mGroupConcurrents.snapshot();
        }
    }

    /**
     * task information group
     */
    class GroupInfo {
        /**
         * Limit on running tasks; Integer.MAX_VALUE means no limit until setGroupConcurrents sets
         * one.
         */
        public int                      mConcurrents    = Integer.MAX_VALUE;
        public boolean                  mPaused         = false;
        /**
         * Ordered by TaskComparator, so poll returns the highest priority; tasks of equal priority
         * come out in no set order.
         */
        public Queue<Task>              mWaitingTasks   = new PriorityQueue<TaskRunner.Task>(5, new TaskComparator());
        /**
         * Tasks submitted to the pool and not yet handled as finished or cancelled.
         */
        public List<Task>              mRunningTasks   = new ArrayList<TaskRunner.Task>();
    }

    /**
     * task information class
     */
    class Task {
        public String                  mName;
        /**
         * Wraps the caller's callable; that inner callable is the key in mAllTasks.
         */
        private CallableWrapper        mCallable;
        private Handler.Callback       mCallback;
        private String                 mGroupName;
        /**
         * Null while the task waits and set when it is submitted, which is how cancelTask tells
         * which group list holds it.
         */
        private Future<?>              mFuture;
        private Priority               mPriority;
        /**
         * Set under the lock by cancelTask or cancelGroup; handleMessage skips the callback when
         * it is true.
         */
        private boolean                isCancelled;
        /**
         * Set by CallableWrapper.call under the lock when the task begins; cancels keep the
         * mAllTasks entry of a started task.
         */
        private boolean                isStarted;
    }

    /**
     * task comparator, higher priority first
     */
    class TaskComparator implements Comparator<Task> {

        /**
         * Negates Priority's natural order, so the later value sorts first; a null priority sorts
         * after any set one, and two nulls tie.
         */
        public int compare(Task lhs, Task rhs) {
            if (lhs.mPriority == null && rhs.mPriority == null) {
                return 0;
            }
            if (lhs.mPriority == null) {
                return 1;
            }
            if (rhs.mPriority == null) {
                return -1;
            }
            return lhs.mPriority.compareTo(rhs.mPriority) * -1;
        }
    }

    /**
     * Runs on the main thread for four kinds of message: a freeze, a crash report, a finished task
     * whose obj is its CallableWrapper, and a bare wake-up whose obj is null. The last two both
     * end with a scheduling pass that starts waiting tasks wherever groups have room.
     */
    public boolean handleMessage(Message msg) {
        synchronized (TaskRunner.this) {
            if (msg.what == CMD_SET_FREEZED) {
                mIsFreezed = true;
                return true;
            } else if (msg.what == CMD_CRASH_NOTIFY) {
                // In debug or gray mode the worker's failure is rethrown here, so it crashes on
                // the main thread.
                int mode = Doraemon.getRunningMode();
                if (Doraemon.MODE_DEBUG == mode || Doraemon.MODE_GRAY == mode) {
                    throw new RuntimeException("Doraemon Thread Crash !!!", (Throwable) msg.obj);
                }
            }
            CallableWrapper wrapper = (CallableWrapper)msg.obj;
            if (wrapper != null) {
                Task task = mAllTasks.get(wrapper.mRealCallable);
                if (task != null) {
                    // A cancelled task gets no callback; this also keeps get from running on a
                    // cancelled Future, where it would throw CancellationException.
                    if (!task.isCancelled && task.mCallback != null) {
                        // The result goes through a new main-looper handler, so the callback runs
                        // on a later main-loop turn, after this scheduling pass.
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper(), new CallbackWrapper(task.mCallback));
                        Message message = Message.obtain();
                        try {
                            // The completion message is posted just before call returns, so get
                            // can wait briefly for the worker to finish. A Throwable result, or a
                            // failure in get, leaves message.obj null.
                            Object result = task.mFuture.get();
                            message.obj = result;
                            if (result instanceof Throwable) {
                                message.obj = null;
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                            DoraemonLog.w(LOG_TAG, "future get result failed:" + ex.getMessage());
                        }
                        mainThreadHandler.sendMessage(message);
                    }
                    // The task leaves the map and its group's running list whether or not the
                    // callback was sent.
                    mAllTasks.remove(wrapper.mRealCallable);
                    if (!TextUtils.isEmpty(task.mGroupName)) {
                        GroupInfo groupinfo = mGroupConcurrents.get(task.mGroupName);
                        if (groupinfo != null) {
                            groupinfo.mRunningTasks.remove(task);
                        }
                    } else {
                        GroupInfo groupinfo = mGroupConcurrents.get(DEFAULT_GROUP);
                        if (groupinfo != null) {
                            groupinfo.mRunningTasks.remove(task);
                        }
                    }
                } else {
                    DoraemonLog.i(LOG_TAG, "An removed task has finished !");
                }
            }

            // Scheduling pass over every known group; a group at its limit or paused is skipped.
            Set<Map.Entry<String, GroupInfo>> groups = mGroupSnapshot.entrySet();
            if (groups.size() > 0) {
                for (Map.Entry<String, GroupInfo> entry : groups) {
                    String group = entry.getKey();
                    GroupInfo groupinfo = entry.getValue();
                    if (groupinfo.mRunningTasks.size() >= groupinfo.mConcurrents || groupinfo.mPaused) {
                        continue;
                    }
                    Iterator<Task> interator = groupinfo.mWaitingTasks.iterator();
                    // Ungrouped waiting tasks are all started in one go, with no limit check per
                    // task.
                    if(DEFAULT_GROUP.equals(group)){
                        while (interator.hasNext()) {
                            Task toRun = interator.next();
                            if(mIsFreezed && !isLegalTask(toRun.mName)){
                                continue;
                            }
                            toRun.mFuture = mThreadPool.submit(toRun.mCallable);
                            interator.remove();
                            groupinfo.mWaitingTasks.remove(toRun);
                            groupinfo.mRunningTasks.add(toRun);
                        }
                    } else {
                        while (interator.hasNext()) {
                            // The limit is checked before each start, since each start fills a
                            // slot; with a limit of 3 and 1 running, at most 2 start.
                            if(groupinfo.mRunningTasks.size() >= groupinfo.mConcurrents || groupinfo.mPaused){
                                break;
                            }
                            Task toRun = interator.next();
                            if(mIsFreezed && !isLegalTask(toRun.mName)){
                                continue;
                            }
                            toRun.mFuture = mThreadPool.submit(toRun.mCallable);
                            interator.remove();
                            groupinfo.mWaitingTasks.remove(toRun);
                            groupinfo.mRunningTasks.add(toRun);
                            // A fresh iterator starts at the queue's head, the highest priority
                            // left; walking on would follow the heap's array order.
                            interator = groupinfo.mWaitingTasks.iterator();
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Forwards the result message to the caller's callback unchanged.
     */
    class CallbackWrapper implements Handler.Callback {

        private Handler.Callback mCallback;

        public CallbackWrapper(Handler.Callback cb) {
            this.mCallback = cb;
        }

        @Override
        public boolean handleMessage(Message msg) {
            return this.mCallback.handleMessage(msg);
        }

    }

    /**
     * What the pool actually runs: it links the caller's callable to its Task, reports to
     * monitors, and posts its own completion to the main thread.
     */
    class CallableWrapper implements Callable<Object> {

        private Callable<?> mRealCallable;

        public CallableWrapper(Callable<?> callable) {
            mRealCallable = callable;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public Object call() throws Exception {
            if (mRealCallable == null) {
                return null;
            }
            Object result = null;
            Task task;
            // Under the lock, so a cancel sees the task either not yet started or started.
            synchronized (TaskRunner.this) {
                task = mAllTasks.get(mRealCallable);
                if (task != null) {
                    task.isStarted = true;
                }
            }
            // No entry means the task was cancelled before it began; it ends without monitor
            // events or a completion message.
            if (task == null) {
                return null;
            }
            try {
                notifyThreadMonitor(mRealCallable, task.mGroupName, EVENT_BEFORE);
                // Trace sections need API 18; there the task name labels the section in system
                // traces.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        Trace.beginSection(task.mName);
                        result = mRealCallable.call();
                    } finally {
                        Trace.endSection();
                    }
                } else {
                    result = mRealCallable.call();
                }
            } catch (Throwable e) {
                int mode = Doraemon.getRunningMode();
                if (Doraemon.MODE_DEBUG == mode || Doraemon.MODE_GRAY == mode) {
                    // rethrown on the main thread by handleMessage
                    Message msg = Message.obtain();
                    msg.what = CMD_CRASH_NOTIFY;
                    msg.obj = e;
                    TaskRunner.this.mMainHandler.sendMessage(msg);
                }
            } finally {
                notifyThreadMonitor(mRealCallable, task.mGroupName, EVENT_AFTER);
                int mode = Doraemon.getRunningMode();
                if (Doraemon.MODE_DEBUG == mode) {
                    // Pool threads are reused, so in debug mode a traffic stats tag above
                    // TAG_BEGIN still set after the task is reported as a crash.
                    int tag = TrafficStats.getThreadStatsTag();
                    if (tag != -1 && tag != 0 && tag > TAG_BEGIN) {
                        // rethrown on the main thread by handleMessage
                        Message msg = Message.obtain();
                        msg.what = CMD_CRASH_NOTIFY;
                        msg.obj = new RuntimeException("ThreadStatsTag tag=" + tag + " should clear !!");
                        TaskRunner.this.mMainHandler.sendMessage(msg);
                    }
                }
            }

            // Posted even after a failure, so handleMessage always frees the slot and starts
            // waiting tasks.
            Message msg = Message.obtain();
            msg.obj = this;
            TaskRunner.this.mMainHandler.sendMessage(msg);

            return result;
        }

    }

    /**
     * set freezed
     * @param freezed
     *          freezed or not
     */
    public synchronized void setFreezed(boolean freezed){
        // Freezing takes effect 60 seconds later on the main thread; calling again restarts that
        // delay.
        if (freezed) {
            Message msg = Message.obtain();
            msg.what = CMD_SET_FREEZED;
            mMainHandler.removeMessages(CMD_SET_FREEZED);
            mMainHandler.sendMessageDelayed(msg, 60 * 1000);
        } else {
            // Unfreezing drops a pending freeze and clears the flag at once; the empty message is
            // handled after this lock is released, by which time the flag is already false.
            mMainHandler.removeMessages(CMD_SET_FREEZED);
            // an empty message makes handleMessage start the waiting tasks
            Message msg = Message.obtain();
            mMainHandler.sendMessage(msg);
            mIsFreezed = false;
        }
    }

    private boolean isLegalTask(String name){
        return true;
    }

    /**
     * append the task name and the current stack trace to the crash log
     * @param className
     */
    private synchronized void writeLog(String className) {
        String sdpath = "";
        String fileName = "/files/doraemon/crash.log";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());

        String sdState = Environment.getExternalStorageState();
        if (sdState != null && sdState.equals(Environment.MEDIA_MOUNTED)) {
            sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        File file = new File(sdpath, fileName);
        FileOutputStream writer = null;
        FileChannel writerChannel = null;
        try {
            // Appends the time, the task name and the current stack, with frames joined without
            // separators, encoded in the platform default charset.
            writer = new FileOutputStream(file, true);
            writerChannel = writer.getChannel();
            StringBuilder sb = new StringBuilder(dateFormat.format(new Date()));
            sb.append("\t").append(className).append("\n");
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement ste : stElements) {
                sb.append(ste.toString());
            }
            sb.append("\n");
            byte[] bytes = sb.toString().getBytes();
            ByteBuffer bb = ByteBuffer.allocate(bytes.length);
            bb.clear();
            bb.put(bytes);
            bb.flip();
            // A channel write may take only part of the buffer, so this loops until every byte is
            // written.
            while (bb.hasRemaining()) {
                writerChannel.write(bb);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (writerChannel != null) {
                    writerChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Monitors receive the caller's callable, or the original Runnable when it is a
     * RunnableAdapter. Start and cancel events run on the caller's thread, before and after events
     * on the worker.
     */
    private void notifyThreadMonitor(Callable callable, String group, int type) {
        // Walks a copy backwards and removes a cancelled monitor by itself, as workers notify at
        // the same time.
        ThreadMonitorTask[] monitors = mThreadMonitor.toArray(new ThreadMonitorTask[0]);
        for (int i = monitors.length - 1; i >= 0; i--) {
            ThreadMonitorTask monitor = monitors[i];
            if (monitor.isCancel()) {
                mThreadMonitor.remove(monitor);
            } else {
                if (type == EVENT_BEFORE) {
                    if (callable instanceof RunnableAdapter) {
                        monitor.onBeforeThreadExecute(((RunnableAdapter) callable).getRunnable(), group);
                    } else {
                        monitor.onBeforeThreadExecute(callable, group);
                    }
                } else if (type == EVENT_AFTER) {
                    if (callable instanceof RunnableAdapter) {
                        monitor.onAfterThreadExecute(((RunnableAdapter) callable).getRunnable(), group);
                    } else {
                        monitor.onAfterThreadExecute(callable, group);
                    }
                } else if (type == EVENT_START) {
                    if (callable instanceof RunnableAdapter) {
                        monitor.onThreadStart(((RunnableAdapter) callable).getRunnable(), group);
                    } else {
                        monitor.onThreadStart(callable, group);
                    }
                } else if (type == EVENT_CANCEL) {
                    if (callable instanceof RunnableAdapter) {
                        monitor.onThreadCanceled(((RunnableAdapter) callable).getRunnable(), group);
                    } else {
                        monitor.onThreadCanceled(callable, group);
                    }
                }
            }
        }
    }

    /**
     * get current thread information for dump
     * @return thread information string
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public String dumpThreadInfo() {
        // Builds one JSON object per group holding its name, its limit, and the running and
        // waiting task names, each followed by ':', for example "load:save:". Waiting names follow
        // the queue's internal order, not priority.
        Set<Map.Entry<String, GroupInfo>> entrys = mGroupConcurrents.snapshot().entrySet();
        JSONObject jsonObject = new JSONObject();
        if (entrys != null && entrys.size() > 0) {
            for (Map.Entry<String, GroupInfo> entry : entrys) {
                String key = entry.getKey();
                GroupInfo value = entry.getValue();
                try {
                    JSONObject groupJson = new JSONObject();
                    jsonObject.put(key, groupJson);
                    groupJson.put("groupname", key);
                    groupJson.put("concurrents", value.mConcurrents);
                    StringBuilder taskStr = new StringBuilder();
                    if (value != null && value.mRunningTasks.size() > 0) {
                        Iterator<Task> iterator = value.mRunningTasks.iterator();
                        while (iterator.hasNext()){
                            Task t = iterator.next();
                            taskStr.append(t.mName).append(LOG_ITEM_SEPARATOR);
                        }
                    }
                    groupJson.put("runningTasks", taskStr.toString());
                    taskStr.setLength(0);
                    if (value != null && value.mWaitingTasks.size() > 0) {
                        Iterator<Task> iterator = value.mWaitingTasks.iterator();
                        while (iterator.hasNext()){
                            Task t = iterator.next();
                            taskStr.append(t.mName).append(LOG_ITEM_SEPARATOR);
                        }
                    }
                    groupJson.put("waitingTasks", taskStr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        DoraemonLog.d(LOG_TAG, jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * adapts a runnable to a callable
     * @param <T>
     *          task's type
     */
    public static final class RunnableAdapter<T> implements Callable<T> {
        /**
         * Kept so getRunnable can hand the original Runnable to monitors instead of this adapter.
         */
        final Runnable task;
        final T result;
        RunnableAdapter(Runnable task, T result) {
            this.task = task;
            this.result = result;
        }

        /**
         * Runs the wrapped Runnable and returns the fixed result given at construction.
         */
        public T call() {
            task.run();
            return result;
        }

        public Runnable getRunnable() {
            return task;
        }
    }
}
