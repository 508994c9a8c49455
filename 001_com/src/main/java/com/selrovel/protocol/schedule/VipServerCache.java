/*
 * Keeps an ordered list of candidate server URIs and picks the one to connect to. selectUri
 * returns the extension's fixed URI when one is set. Otherwise it returns the head of the live
 * list, which it fills from stored history or from an HTTP lookup run on the I/O executor.
 * Reported failures reorder the live list, and promote and reportFailure reorder a short history
 * that is saved as text and reloaded after a restart. Lookups are serialized by a shared
 * ReentrantLock, while selection, failure reports and pushed commands hold the object lock.
 */
package com.selrovel.protocol.schedule;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.util.ByteUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VipServerCache implements CommandHandler.Command {
    /**
     * Returned by selectUri when three selection attempts yield no entry.
     */
    private URI defaultUri = null;
    private URI vipServerUri;
    /**
     * Live candidates in the order they are tried; index 0 is the server selectVip hands out.
     */
    List<VipEntry> vips;
    /**
     * Recently fetched, pushed or promoted servers, newest first, mirrored to the "sc_h" store;
     * updateHistory swaps the reference rather than editing the list in place.
     */
    LinkedList<VipEntry> history;
    /**
     * Failure totals per URI; only promote sets a count back to zero, and no entry is ever
     * removed.
     */
    Map<URI, AtomicInteger> failCounts;
    private Logger logger = Loggers.getLogger();

    static {
        // In the JDK's HttpURLConnection this property permits restricted headers such as Host,
        // which fetchVips sets when it connects by a resolved IP.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private TaskExecutor ioExecutor;

    public VipServerCache(TaskExecutor ioExecutor, Extension extension) {
        this.ioExecutor = ioExecutor;
        // The lookup thread fills the list without the object lock that selection and failure
        // reporting hold, so the list locks each of its own operations.
        this.vips = Collections.synchronizedList(new ArrayList<VipEntry>());
        this.history = new LinkedList<VipEntry>();
        this.failCounts = new ConcurrentHashMap<URI, AtomicInteger>();
        this.extension = extension;
        // When this is null, lookupServers returns at once, so selection relies only on history
        // and pushed URIs.
        vipServerUri = extension.vipServerUri();
    }

    public synchronized void promote(URI uri) {
        // A fixed server is kept out of history, and its failure count is left as it is.
        if (extension != null && extension.fixedServerURI() != null && extension.fixedServerURI().equals(uri)) {
            return;
        }
        VipEntry vip = new VipEntry(uri, 0);
        // With separate false, updateHistory only reorders entries already in history, so
        // promoting an unknown URI leaves history unchanged but still clears its failure count.
        updateHistory(Arrays.asList(vip), true, false);
        AtomicInteger count = failCounts.get(uri);
        if (count != null) {
            count.set(0);
        }
    }

    public synchronized void reportFailure(URI uri) {
        if (uri == null) {
            return;
        }
        recordFailure(uri);
        VipEntry vip = new VipEntry(uri, 0);
        // The failure is counted even when the URI is not in history; only known entries are
        // moved.
        int i = history.indexOf(vip);
        if (i < 0) {
            return;
        }
        // first=false moves the entry to the end of history.
        updateHistory(Arrays.asList(vip), false, false);
    }

    private void recordFailure(URI uri) {
        AtomicInteger count = failCounts.get(uri);
        if (count == null) {
            count = new AtomicInteger();
            failCounts.put(uri, count);
        }
        final int failures = count.incrementAndGet();

        // VipEntry equality compares only the URI, so a probe with expiry 0 finds the live entry.
        int index = vips.indexOf(new VipEntry(uri, 0));
        if (index < 0) {
            return;
        }
        // move the failed server to the end; drop it after three failures
        VipEntry vip = vips.remove(index);
        // Failures 1 and 2 re-add the entry at the tail. Because counts are not cleared except by
        // promote, an entry fetched again after its third failure is removed on its very next
        // failure.
        if (failures < 3) {
            vips.add(vip);
        }
    }

    public URI selectUri() {
        if (extension != null && extension.fixedServerURI() != null) {
            return extension.fixedServerURI();
        }
        VipEntry vip = null;
        // selectVip can return null when the list is empty or an expired head was removed, and
        // each retry may start another lookup.
        for (int i = 0; i < 3; i++) {
            vip = selectVip();
            if (vip != null) {
                break;
            }
        }
        return vip == null ? defaultUri : vip.uri;
    }

    private synchronized VipEntry selectVip() {
        VipEntry vip = null;
        if (vips.isEmpty()) {
            // A fresh head from history is returned at once and the whole history becomes the live
            // list. An expired head is still returned, but it starts a background lookup instead.
            loadFromCache();
            if (!history.isEmpty()) {
                vip = history.get(0);
                if (vip.isExpired()) {
                    lookupServers(false);
                } else {
                    vips.addAll(history);
                }
                return vip;
            } else {
                // With neither a list nor a history, this blocks for up to Config.lookupTimeout,
                // after which the list may hold the fetched entries.
                lookupServers(true);
            }
        } else {
            vip = vips.get(0);
        }
        if (vip == null && !vips.isEmpty()) {
            vip = vips.get(0);
        }
        // an expired entry is only returned when nothing else is left
        if (vip != null && vip.isExpired()) {
            // With [A expired, B], A is removed and null is returned, so selectUri's next try
            // picks B.
            vips.remove(vip);
            if (!vips.isEmpty()) {
                vip = null;
            }
        }
        if (vips.size() <= 1) {
            // The lookup task returns without fetching unless the list is empty by the time it
            // runs.
            lookupServers(false);
        }
        return vip;
    }

    @Override
    public synchronized void doExecute(String data, Callback<String> callback) {
        // The reply is sent without waiting for the lookup, so it may show an empty list.
        if ("refresh".equals(data)) {
            vips.clear();
            lookupServers(false);
        } else if (!TextUtils.isEmpty(data) && data.startsWith("uris ")) {
            // Pushed URIs are kept for one hour, as a fetched list without Max-Age.
            List<VipEntry> list = toVips(Arrays.asList(data.replace("uris ", "").split(";")),
                    SystemClock.elapsedRealtime() + 60 * 60 * 1000L);
            // If no pushed URI parses, the current list is kept.
            if (!list.isEmpty()) {
                vips.clear();
                vips.addAll(list);
                // Pushed entries move to the front of history only when every one of them is
                // already there.
                updateHistory(list, true, false);
            }
        }
        callback.apply("Result " + vips);
    }

    /**
     * Equality and hash use only the URI, so entries with different expiry times count as the same
     * server in both lists.
     */
    class VipEntry {
        URI uri;
        long expiredAt;

        VipEntry(URI uri, long expiredAt) {
            this.uri = uri;
            this.expiredAt = expiredAt;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof VipEntry)) return false;
            VipEntry vip = (VipEntry) obj;
            return uri.equals(vip.uri);
        }

        public boolean isExpired() {
            // expiredAt is on the boot clock, and an expiry of 0 reads as already expired.
            return expiredAt < SystemClock.elapsedRealtime();
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Vip{");
            sb.append("uri=").append(uri);
            sb.append(", expiredAt=").append(expiredAt);
            sb.append('}');
            return sb.toString();
        }
    }

    public synchronized void refresh() {
        logger.info("[Aladdin] before refresh caches " + vips);
        vips.clear();
        // Non-blocking, so the log line that follows can still show an empty list.
        lookupServers(false);
        logger.info("[Aladdin] after refresh caches " + vips);
    }

    private void lookupServers(boolean wait) {
        if (vipServerUri == null) return;
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            ioExecutor.execute(new TaskExecutor.Task("lookup", 0L, true) {
                @Override
                public void run() {
                    try {
                        // The fetch is guarded by this lock rather than the object lock, so a
                        // selector waiting on the latch while holding the object lock does not
                        // hold it up, and only one fetch runs at a time.
                        lock.lock();
                        // The latch is not counted down on this path, so a caller that waits sits
                        // out the full timeout.
                        if (!vips.isEmpty()) {
                            return;
                        }
                        logger.info("[Aladdin] url " + vipServerUri);
                        List<VipEntry> result = fetchVips(vipServerUri, Config.lookupTimeout);
                        logger.info("[Aladdin] result  " + result);
                        vips.addAll(result);
                        // Counted down before updateHistory, so a waiting selector resumes as soon
                        // as the list is filled; separate=true replaces history with this result.
                        latch.countDown();
                        updateHistory(result, true, true);
                    } catch (Throwable t) {
                        latch.countDown();
                        logger.errorThrowable("[Aladdin] load from server error", t);
                        LogUploader.reportError("Aladdin", t);
                    } finally {
                        lock.unlock();
                    }
                }
            });

            if (wait) {
                // The wait is bounded by the lookup timeout, so the caller resumes even if the
                // fetch is still running.
                latch.await(Config.lookupTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            logger.errorThrowable("[Aladdin] failed to lookup lws uri", e);
        }
    }

    final ReentrantLock lock = new ReentrantLock();
    private Extension extension;

    protected List<VipEntry> fetchVips(URI vipServer, int timeout) throws Throwable {
        HttpURLConnection conn = null;
        String domain = null;
        String ip = null;

        long connected = 0, end = 0;
        long start = SystemClock.elapsedRealtime();
        boolean success = true;

        try {
            // With an HTTP DNS resolver, the host is replaced by the resolved IP and the original
            // name is sent as Host. A null or empty result falls back to a plain connection.
            if (extension != null && extension.getDNSForHttp() != null) {
                domain = vipServer.getHost();
                ip = extension.getDNSForHttp().lookup(domain);
                logger.error("[Aladdin] use http dns " + domain + ", " + ip);
                if (ip != null && ip.length() > 0) {
                    URI vip = URI.create(vipServer.toString().replaceFirst(domain, ip));
                    conn = (HttpURLConnection) vip.toURL().openConnection();
                    conn.setRequestProperty("Host", domain);
                }
            }
            if (conn == null) {
                conn = (HttpURLConnection) vipServer.toURL().openConnection();
                logger.error("[Aladdin] use local dns " + vipServer);
            }

            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer fails the status check below.
            conn.setInstanceFollowRedirects(false);

            try {
                conn.connect();
            } catch (SocketTimeoutException ex) {
                // A timeout through a resolved IP is reported to the resolver for that name and
                // address before the exception is rethrown.
                if (extension != null && extension.getDNSForHttp() != null && domain != null && ip != null) {
                    extension.getDNSForHttp().requestTimeout(domain, ip);
                }
                throw ex;
            } finally {
                // Set in finally, so the connect time is recorded even when connecting fails.
                connected = SystemClock.elapsedRealtime();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                // A 408 is reported to the resolver like a connect timeout; any status other than
                // 200 throws and yields no entries.
                if (responseCode == 408) {
                    if (extension != null && extension.getDNSForHttp() != null && domain != null && ip != null) {
                        extension.getDNSForHttp().requestTimeout(domain, ip);
                    }
                }
                throw new IllegalStateException("Status code is " + responseCode);
            }

            long expiredAt = 0;
            String value = conn.getHeaderField("Max-Age");
            if (value != null) {
                try {
                    int maxAge = Integer.valueOf(value);
                    // Max-Age is in seconds and raised to at least one hour. For example, 600
                    // becomes 3600, expiring 3,600,000 ms later. Zero or negative values leave
                    // expiredAt at 0.
                    if (maxAge > 0) {
                        if (maxAge < 60 * 60) {
                            maxAge = 60 * 60;
                        }
                        expiredAt = SystemClock.elapsedRealtime() + maxAge * 1000L;
                    }
                    // Persisted even when 0, on the wall clock, since the boot clock restarts with
                    // the device. A non-numeric header leaves the stored value unchanged.
                    ByteUtils.putString("sc_e",
                            (expiredAt - SystemClock.elapsedRealtime() + System.currentTimeMillis()) + "");
                } catch (NumberFormatException nfe) {
                }
            } else {
                // without Max-Age the list is kept for the shortest time a Max-Age gives, one hour
                expiredAt = SystemClock.elapsedRealtime() + 60 * 60 * 1000L;
            }

            InputStream input = conn.getInputStream();
            try {
                return parseVips(input, expiredAt);
            } finally {
                input.close();
            }
        } catch (Throwable t) {
            success = false;
            throw t;
        } finally {
            end = SystemClock.elapsedRealtime();
            // Timing and outcome are recorded on every path, including failures that are rethrown.
            PerfLogger.recordLookup(connected - start, end - start, success);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private List<VipEntry> parseVips(InputStream input, long expiredAt) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        List<String> lines = new ArrayList<String>();
        String line = null;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // Each distinct line is kept once, in first-seen order; for example, the lines A, B, A
            // give [A, B].
            if (!lines.contains(line)) {
                lines.add(line);
            }
        }
        return toVips(new ArrayList<String>(lines), expiredAt);
    }

    private List<VipEntry> toVips(List<String> list, long expiredAt) {
        List<VipEntry> result = new ArrayList<VipEntry>();
        for (String uri : list) {
            try {
                if (StringUtils.isEmpty(uri)) {
                    continue;
                }
                // A line that URI.create rejects is logged and skipped, so one bad line does not
                // discard the rest. Every entry shares the same expiry.
                result.add(new VipEntry(URI.create(uri.trim()), expiredAt));
            } catch (Exception e) {
                logger.errorThrowable("[Aladdin] URI.create " + uri, e);
            }
        }
        return result;
    }

    private synchronized void updateHistory(List<VipEntry> vips, boolean first, boolean separate) {
        if (vips == null || vips.isEmpty()) {
            return;
        }
        final LinkedList<VipEntry> h;
        // separate=true takes the given list as it is, without the four-entry cap. Otherwise
        // entries are only reordered, and only when every given entry is already in history.
        if (separate) {
            h = new LinkedList<VipEntry>(vips);
        } else {
            if (!history.containsAll(vips)) {
                return;
            }
            LinkedList<VipEntry> hisList = new LinkedList<VipEntry>(history);
            // With history [A,B,C], giving [C] with first=true yields [C,A,B], and giving [A] with
            // first=false yields [B,C,A]. With several entries and first=true, the last one given
            // ends up in front.
            for (VipEntry vip : vips) {
                int i = hisList.indexOf(vip);
                while (i != -1) {
                    hisList.remove(i);
                    i = hisList.indexOf(vip);
                }
                if (first) {
                    hisList.addFirst(vip);
                } else {
                    hisList.addLast(vip);
                }
            }
            // keep at most four entries
            if (hisList.size() > 4) {
                hisList = new LinkedList<VipEntry>(hisList.subList(0, 4));
            }
            h = hisList;
        }
        history = h;

        ByteArrayOutputStream hisArray = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(hisArray);
        for (VipEntry entry : h) {
            out.println(entry.uri);
        }
        // Saved one URI per line, the format loadFromCache reads back through parseVips; expiry
        // times go to "sc_e" instead.
        ByteUtils.putString("sc_h", new String(hisArray.toByteArray()));
    }

    /**
     * Runs only when in-memory history is empty. Restored entries all get the stored "sc_e"
     * expiry, taken back from the wall clock. Any failure leaves history as it was.
     */
    private void loadFromCache() {
        try {
            if (!history.isEmpty()) {
                return;
            }
            String result = ByteUtils.getString("sc_h");
            if (result == null) {
                return;
            }
            // Converts the stored wall-clock expiry back to the boot clock. For example, a stored
            // value one hour ahead of now becomes elapsedRealtime plus 3,600,000 ms.
            long expiredAt = ByteUtils.getLong("sc_e") - System.currentTimeMillis()
                    + SystemClock.elapsedRealtime();
            List<VipEntry> uris = parseVips(new ByteArrayInputStream(result.getBytes()), expiredAt);
            history = new LinkedList<VipEntry>(uris);
        } catch (Throwable ignored) {
        }
    }
}
