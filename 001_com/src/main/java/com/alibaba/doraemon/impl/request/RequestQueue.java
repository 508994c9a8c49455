/*
 * Decides, for each HTTP request handed in, whether it goes to the network or waits on an
 * identical request already running, and keeps the group bookkeeping that pause, resume and cancel
 * calls act on. Each public method except launch only queues a runnable on the prepare group and
 * returns. The runnable reads and updates the URL tables and the group tables. execute registers a
 * request and either attaches it to the runner stored for its URL or triggers it on the run or
 * huge-download group. onRequestFinished later passes the finished request's response to the
 * stored runner and to the waiting duplicates. cancelRequest promotes the first waiting duplicate
 * when a runner is cancelled.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.CPUUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tracks cacheable GET requests by URL so identical ones share one network call, and by group so
 * groups can be paused, resumed or cancelled. The maps and lists are not synchronized; every change to them
 * runs on the single-concurrency prepare group, which keeps them from being touched by two threads
 * at once.
 */
public class RequestQueue {
    /**
     * Concurrency limit of the run group, which ordinary requests are triggered and launched on.
     */
    private int                   CONCURRENT_MAX_COUNT      = 4;
    /**
     * Concurrency of the huge-download group; with 1, large downloads run one after another.
     */
    private int                   CONCURRENT_Download_COUNT = 1;
    /**
     * Concurrency of the deliver group: 2 when CPUUtil reports more than two cores, otherwise 1;
     * for example 4 cores gives 2 and 2 cores gives 1.
     */
    private int                   DELIVER_THREAD_COUNT      = CPUUtil
                                                                    .getNumCores() > 2 ? 2 : 1;
    /**
     * URL to runner, meaning the cacheable request currently serving that URL; later matching
     * requests attach to it instead of being triggered.
     */
    private final Map<String, RequestClient> mAllWillLaunch = new HashMap<String, RequestClient>();

    /**
     * Holds requests that list no groups of their own; pauseRequestInGroup ignores this name.
     */
    private final static String   DefaultReqeustGroup       = "default_request_group";
    /**
     * Group name to its requests; a request with several groups appears in several lists, and
     * emptied lists stay in the map.
     */
    private final Map<String, LinkedList<RequestClient>> mAllGroupedRequests = new HashMap<String, LinkedList<RequestClient>>();
    /**
     * Names of paused groups; a request that later joins one is paused on arrival by addItem or
     * addRequest2Group.
     */
    private final List<String> mPausedGroups = new LinkedList<String>();

    /**
     * URL to the requests waiting on that URL's runner; network requests are kept ahead of
     * cache-only ones.
     */
    private final Map<String, LinkedList<RequestClient>> mDuplicateRequest = new HashMap<String, LinkedList<RequestClient>>();

    /**
     * 
     * @param request
     *            RequestClient,请求
     */
    public void execute(final RequestClient request) {
        if (request == null) {
            return;
        }

        // The same Thread that runs the registration task is also passed to request.execute at the
        // end of this method.
        Thread ts = getThreadSafeThread(Priority.LOW);
        ts.start(new Runnable() {

            @Override
            public void run() {
                try {
                    // A request with an empty URL is neither grouped, merged nor triggered by this
                    // task.
                    if (!TextUtils.isEmpty(request.getRequestUrl())) {
                        addItem(request);

                        String url = request.getRequestUrl();
                        RequestClient ready2Run = mAllWillLaunch.get(url);
                        // Only a cacheable GET is merged. A running request can serve this one only
                        // if it is not cancelled and does not read only from cache while this one
                        // needs the network. A cache-only runner cannot answer a network request.
                        if (ready2Run != null && request.isCacheable()
                                && (!ready2Run.isReadCacheOnly() || request
                                        .isReadCacheOnly()) && !ready2Run.isCanceled()) {
                            // 已经在runnegs中或者在网络queue里

                            LinkedList<RequestClient> requests = mDuplicateRequest
                                    .get(url);
                            if (requests == null) {
                                requests = new LinkedList<RequestClient>();
                                mDuplicateRequest.put(url, requests);
                            }

                            // Cache-only duplicates go to the tail and network ones to the head,
                            // so when the runner is cancelled, cancelRequest promotes a network
                            // duplicate first, if there is one.
                            if (request.isReadCacheOnly()) {
                                requests.add(request);
                            } else {
                                requests.add(0, request);
                            }
                            // cancelRequest makes the matching bind2Request(false) call on the
                            // runner once its duplicate list becomes empty.
                            ready2Run.bind2Request(true);
                        } else {
                            // Huge downloads go to the download group and the rest go to the run
                            // group, both at the request's own priority.
                            if (request.isHugeDownload()) {
                                request.trigger(
                                        getHugeDownloadThread(request
                                                .getPriority()));
                            } else {
                                request.trigger(getRequestThread(request
                                        .getPriority()));
                            }
                            // A cacheable newcomer becomes the runner even when a cache-only or
                            // cancelled runner is already stored, replacing it; any other request
                            // runs on its own.
                            if (request.isCacheable()) {
                                mAllWillLaunch.put(request.getRequestUrl(),
                                        request);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is printed and swallowed, so the prepare group goes on to its
                    // next task.
                    e.printStackTrace();
                }
            }
        });

        request.execute(ts);
    }

    /**
     * 
     * @param request
     *            RequestClient,请求
     */
    public void launch(final RequestClient request) {
        if (request == null) {
            return;
        }
        // Skips the prepare group entirely: no group registration, no merging and no runner entry;
        // the request goes at IMMEDIATE priority to the download or run group.
        if (request.isHugeDownload()) {
            request.launch(getHugeDownloadThread(Priority.IMMEDIATE));
        } else {
            request.launch(getRequestThread(Priority.IMMEDIATE));
        }
    }

    /**
     * 
     * @param requestClient
     *            RequestClient
     * @param group
     *            String
     */
    public void addRequest2Group(final RequestClient requestClient,
            final String group) {
        // A null client or an empty group name is ignored.
        if (requestClient == null || TextUtils.isEmpty(group)) {
            return;
        }
        getThreadSafeThread(Priority.LOW).start(new Runnable() {

            @Override
            public void run() {
                LinkedList<RequestClient> requests = mAllGroupedRequests
                        .get(group);
                if (requests == null) {
                    requests = new LinkedList<RequestClient>();
                    mAllGroupedRequests.put(group, requests);
                }
                // Unlike addItem there is no contains check here, so adding the same client twice
                // lists it twice in the group.
                requests.add(requestClient);

                // A client joining a paused group is paused in that group; otherwise resumeRequest
                // is called on it.
                if (mPausedGroups.contains(group)) {
                    requestClient.pauseReqInGroup(group);
                } else {
                    requestClient.resumeRequest();
                }

                // Joining a named group takes the client out of the default group, if it was
                // there.
                if (!DefaultReqeustGroup.equals(group)) {
                    LinkedList<RequestClient> defaultGroup = mAllGroupedRequests
                            .get(DefaultReqeustGroup);
                    if (defaultGroup != null) {
                        defaultGroup.remove(requestClient);
                    }
                }
            }

        });

    }

    /**
     * 
     * @param requestClient
     *            RequestClient
     * @param group
     *            String
     */
    public void removeRequestFromGroup(final RequestClient requestClient,
            final String group) {
        if (requestClient == null || TextUtils.isEmpty(group)) {
            return;
        }

        getThreadSafeThread(Priority.LOW).start(new Runnable() {

            @Override
            public void run() {
                List<RequestClient> groupRequest = mAllGroupedRequests
                        .get(group);
                if (groupRequest != null) {
                    groupRequest.remove(requestClient);
                }

                // This reads the client's own group list, not the table. If it is empty, a further
                // prepare task puts the client back in the default group, so it stays reachable by
                // group.
                List<String> groups = requestClient.getGroups();
                if (groups == null || groups.isEmpty()) {
                    addRequest2Group(requestClient, DefaultReqeustGroup);
                }
            }

        });
    }

    /**
     * cancelRequest
     * 
     * @param request request
     */
    public void cancelRequest(final RequestClient request) {
        if (request == null) {
            return;
        }
        getThreadSafeThread(Priority.LOW).start(new Runnable() {

            @Override
            public void run() {
                // Drops the request from each group it lists, or from the default group if it
                // lists none.
                removeItem(request);

                String url = request.getRequestUrl();
                RequestClient ready2Run = mAllWillLaunch.get(url);
                // Identity comparison: only the stored runner object itself frees the URL.
                if (ready2Run == request) {
                    mAllWillLaunch.remove(url);
                    List<RequestClient> requests = mDuplicateRequest.get(url);
                    if (requests != null && requests.size() > 0) {
                        // The head duplicate is run again through execute. It finds no runner,
                        // gets triggered and, being cacheable, becomes the new runner. For
                        // example, with waiting list [B network, C cache-only], B runs and C stays
                        // queued under the URL for B to serve.
                        execute(requests.remove(0));
                    }
                } else {
                    // Cancelling a non-runner only removes it from the waiting list, if the URL
                    // has one.
                    List<RequestClient> requests = mDuplicateRequest.get(url);
                    if (requests == null) {
                        return;
                    }
                    requests.remove(request);
                    // When the last duplicate leaves, bind2Request(false) is called on the runner.
                    if (requests.size() == 0 && ready2Run != null) {
                        ready2Run.bind2Request(false);
                    }
                }

            }

        });
    }

    /**
     * 
     * @param request
     *            RequestClient,请求
     */
    public void onRequestFinished(final RequestClient request) {
        if (request == null) {
            return;
        }
        getThreadSafeThread(Priority.LOW).start(new Runnable() {

            @Override
            public void run() {
                // The finished request gets its own delivery first; the runner and duplicate
                // tables are handled after.
                String url = request.getRequestUrl();
                /* 将响应数据交由request.deliver来处理 */
                request.deliver(getDeliverThread(Priority.LOW));
                // A request that is not merged has no runner entry or duplicates to serve.
                if (!request.isCacheable()) {
                    return;
                }

                // A runner that took over the URL for the network can't be served by a request that
                // read only from cache: it keeps the URL and the duplicates until it finishes.
                RequestClient runner = mAllWillLaunch.get(url);
                if (runner != null && runner != request && !runner.isReadCacheOnly()
                        && request.isReadCacheOnly()) {
                    return;
                }
                // 不看intermediate，这个request从等待队列里删除
                RequestClient requestLaunched = mAllWillLaunch.remove(url);
                // If a different request held the URL, it is removed and given this response
                // unless it needs the network and this one only read cache. For example, a network
                // request finishing while a cache-only request is stored serves that stored
                // request too.
                if (requestLaunched != null && requestLaunched != request
                        && (requestLaunched.isReadCacheOnly()
                                || !request.isReadCacheOnly())) {

                    /*
                     * response只存在于发起的request对应的response,所以deliverWithResponse需要这个request原始的response
                     */
                    requestLaunched.deliverWithResponse(
                            getDeliverThread(Priority.LOW), request.mResponse);
                }

                // The whole waiting list is taken off the table before the loop, so each duplicate
                // is considered for delivery once.
                List<RequestClient> requests = mDuplicateRequest.remove(url);
                if (requests == null) {
                    return;
                }
                for (RequestClient requestClient : requests) {
                    // Duplicates that need the network are never served by a request that read
                    // only from cache.
                    if (requestClient.isReadCacheOnly()
                            || !request.isReadCacheOnly()) {
                        requestClient.deliverWithResponse(getDeliverThread(Priority.LOW),
                                request.mResponse);
                    }
                }
            }

        });
    }

    /**
     * 
     * @param requestClient
     *            RequestClient
     */
    public void deliverFinsh(final RequestClient requestClient) {
        if (requestClient == null) {
            return;
        }
        getThreadSafeThread(Priority.LOW).start(new Runnable() {

            @Override
            public void run() {
                // Only the group lists are cleared here; the URL tables are left to
                // onRequestFinished and cancelRequest.
                removeItem(requestClient);
            }

        });

    }

    private static final String request_deliver_group = "request_deliver_group";

    /**
     * Each call fetches a Thread artifact from Doraemon, joins it to the deliver group and sets
     * that group's concurrency to DELIVER_THREAD_COUNT.
     */
    private Thread getDeliverThread(Priority priority) {
        Thread deliverThread = (Thread) Doraemon.getArtifact("THREAD");
        deliverThread.addThread2Group(request_deliver_group);
        deliverThread.setPriority(priority);
        deliverThread.setGroupConcurrents(DELIVER_THREAD_COUNT);
        return deliverThread;
    }

    private static final String request_prepare_group = "request_prepare_group";

    /**
     * Concurrency 1 is set on every call. Any other value would let two tasks from this class use
     * the unsynchronized maps and lists together.
     */
    private Thread getThreadSafeThread(Priority priority) {
        Thread threadSafe = (Thread) Doraemon.getArtifact("THREAD");
        threadSafe.addThread2Group(request_prepare_group);
        threadSafe.setPriority(priority);
        threadSafe.setGroupConcurrents(1);
        return threadSafe;
    }

    private static final String request_run = "request_run_group";

    /**
     * Run-group thread at the given priority, with up to CONCURRENT_MAX_COUNT tasks at once.
     */
    private Thread getRequestThread(Priority priority) {
        Thread launchThread = (Thread) Doraemon.getArtifact("THREAD");
        launchThread.setPriority(priority);
        launchThread.addThread2Group(request_run);
        launchThread.setGroupConcurrents(CONCURRENT_MAX_COUNT);
        return launchThread;
    }

    private static final String request_huge_download = "request_download_group";

    /**
     * Download-group thread at the given priority, with CONCURRENT_Download_COUNT tasks at once.
     */
    private Thread getHugeDownloadThread(Priority priority) {
        Thread downloadThread = (Thread) Doraemon.getArtifact("THREAD");
        downloadThread.setPriority(priority);
        downloadThread.addThread2Group(request_huge_download);
        downloadThread.setGroupConcurrents(CONCURRENT_Download_COUNT);
        return downloadThread;
    }

    /**
     * 暂停指定groupName的请求。
     * 
     * @param groupName
     *            群组名
     */
    public void pauseRequestInGroup(final String groupName) {
        // Pausing the default group is ignored.
        if (DefaultReqeustGroup.equals(groupName)) {
            return;
        }
        if (!TextUtils.isEmpty(groupName)) {
            getThreadSafeThread(Priority.NORMAL).start(new Runnable() {

                @Override
                public void run() {
                    LinkedList<RequestClient> requests = mAllGroupedRequests
                            .get(groupName);
                    // The name is stored once, so a single resumeRequestsInGroup call clears the
                    // pause.
                    if (!mPausedGroups.contains(groupName)) {
                        mPausedGroups.add(groupName);
                    }
                    if (requests != null) {
                        for (RequestClient request : requests) {
                            request.pauseReqInGroup(groupName);
                        }
                    } else {
                        // An unknown group gets an empty list, so its name is registered before
                        // any request joins.
                        requests = new LinkedList<RequestClient>();
                        mAllGroupedRequests.put(groupName, requests);
                    }
                }

            });

        }

    }

    /**
     * 取消指定groupName的请求。
     * 
     * @param groupName
     *            群组名
     * @param mayInterruptIfRunning
     *            如果正在运行，是否被打断。
     */
    public void cancelRequestsInGroup(final String groupName,
            final boolean mayInterruptIfRunning) {
        if (!TextUtils.isEmpty(groupName)) {
            getThreadSafeThread(Priority.NORMAL).start(new Runnable() {

                @Override
                public void run() {
                    LinkedList<RequestClient> items = mAllGroupedRequests
                            .get(groupName);
                    if (items != null) {
                        for (RequestClient request : items) {
                            request.cancelReqInGroup(groupName,
                                    mayInterruptIfRunning);
                        }

                    }
                    // The list and the pause are both forgotten, so a later request with this
                    // group name starts unpaused in a fresh list.
                    mAllGroupedRequests.remove(groupName);
                    mPausedGroups.remove(groupName);
                }

            });
        }
    }

    /**
     * 恢复指定的groupName的请求状态。
     * 
     * @param groupName
     *            群组名
     */
    public void resumeRequestsInGroup(final String groupName) {
        if (!TextUtils.isEmpty(groupName)) {
            getThreadSafeThread(Priority.NORMAL).start(new Runnable() {

                @Override
                public void run() {
                    // The pause is cleared even when the group has no requests, so later arrivals
                    // are not paused.
                    mPausedGroups.remove(groupName);
                    LinkedList<RequestClient> requests = mAllGroupedRequests
                            .get(groupName);
                    if (requests != null && requests.size() > 0) {
                        for (RequestClient request : requests) {
                            request.resumeReqInGroup(groupName);
                        }
                    }

                }

            });
        }
    }

    /**
     * Must run on the prepare thread. Puts a request with no groups in the default group, and
     * applies an existing pause for each of its groups. A duplicate promoted by cancelRequest
     * comes here a second time, and is not added twice.
     */
    private void addItem(RequestClient request) {

        List<String> groups = request.getGroups();
        if (groups == null || groups.size() == 0) {
            LinkedList<RequestClient> requests = mAllGroupedRequests
                    .get(DefaultReqeustGroup);
            if (requests == null) {
                requests = new LinkedList<RequestClient>();
                mAllGroupedRequests.put(DefaultReqeustGroup, requests);
            }
            if (!requests.contains(request)) {
                requests.add(request);
            }
        } else {
            for (String group : groups) {
                LinkedList<RequestClient> requests = mAllGroupedRequests
                        .get(group);
                if (requests == null) {
                    requests = new LinkedList<RequestClient>();
                    mAllGroupedRequests.put(group, requests);
                }
                if (!requests.contains(request)) {
                    requests.add(request);
                }

                // Only pauses are applied here; unlike addRequest2Group, a request in an unpaused
                // group gets no resume call.
                if (mPausedGroups.contains(group)) {
                    request.pauseReqInGroup(group);
                }
            }
        }

    }

    /**
     * Mirrors addItem: removes the request from the default group when it lists no groups,
     * otherwise from each listed group; pause state is not touched.
     */
    private void removeItem(RequestClient request) {

        List<String> groups = request.getGroups();
        if (groups == null || groups.size() == 0) {
            LinkedList<RequestClient> requests = mAllGroupedRequests
                    .get(DefaultReqeustGroup);
            if (requests != null) {
                requests.remove(request);
            }
        } else {
            for (String group : groups) {
                List<RequestClient> groupRequest = mAllGroupedRequests
                        .get(group);
                if (groupRequest != null) {
                    groupRequest.remove(request);
                }
            }
        }
    }

}
