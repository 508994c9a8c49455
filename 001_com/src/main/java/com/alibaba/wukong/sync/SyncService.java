package com.alibaba.wukong.sync;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.SyncInfo;
import com.alibaba.wukong.auth.SyncRpcClient;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync engine. It keeps the client's cursor, applies packages by handing each item to the
 * SyncReceiveHandler registered for its type, and fetches the difference from the server when a
 * package says the server holds more. Only one difference runs at a time.
 */
public class SyncService {

    private static final SyncService INSTANCE = new SyncService();

    private final Map<Integer, SyncReceiveHandler<?>> mHandlers =
            new HashMap<Integer, SyncReceiveHandler<?>>();

    private final SyncRpcClient mRpcClient = new SyncRpcClient();

    private SyncInfo mSyncInfo = new SyncInfo();

    /**
     * volatile because the callbacks clear it without the lock. Only startDiff sets it, and it
     * does so under the lock.
     */
    private volatile boolean mDiffing = false;

    public static SyncService getInstance() {
        return INSTANCE;
    }

    synchronized void register(SyncReceiveHandler<?> handler) {
        mHandlers.put(handler.mType, handler);
    }

    public boolean isDiffing() {
        return mDiffing;
    }

    /**
     * Applies a pushed package and acks it: a success moves the cursor, a failure leaves it for
     * the server to push again. A package that says the server holds more starts a difference.
     */
    public void processPackage(SyncPushPackageModel pkg, ReceiverMessageHandler.AckCallback ack) {
        try {
            applyPackage(pkg);
        } catch (Exception e) {
            Log.w("SyncService", "[Sync] package failed", e);
            AckUtils.ackFailed(ack, String.valueOf(e.getMessage()));
            return;
        }
        AckUtils.ackSuccess(ack);

        // The ack goes out before the difference starts. If a difference is already running, this
        // call does nothing.
        if (pkg != null && Boolean.TRUE.equals(pkg.hasMore)) {
            getDifference();
        }
    }

    /**
     * Fetches the items after the cursor, page by page, acking each page once it is applied.
     */
    public void getDifference() {
        if (!startDiff()) {
            return;
        }
        requestDiff();
    }

    /**
     * Takes the server's state as the cursor, then fetches the difference from it.
     */
    public void getStateAndDiff() {
        if (!startDiff()) {
            return;
        }
        // mDiffing is already set, so every path below must either clear it or chain into
        // requestDiff.
        mRpcClient.requestState(getSyncInfo(), new Callback<SyncInfo>() {
            @Override
            public void onSuccess(SyncInfo info) {
                if (info != null) {
                    setSyncInfo(info);
                }
                requestDiff();
            }

            @Override
            public void onException(String code, String reason) {
                Log.w("SyncService", "[Sync] getState failed " + code + " " + reason);
                mDiffing = false;
            }

            @Override
            public void onProgress(SyncInfo data, int progress) {
            }
        });
    }

    /**
     * Checking and setting under the lock means two callers cannot both start a difference.
     */
    private synchronized boolean startDiff() {
        if (mDiffing) {
            return false;
        }
        mDiffing = true;
        return true;
    }

    private void requestDiff() {
        mRpcClient.requestDiff(getSyncInfo(), new Callback<SyncPushPackageModel>() {
            @Override
            public void onSuccess(SyncPushPackageModel pkg) {
                try {
                    // On failure the page is not acked and the cursor stays, so the next
                    // difference starts again from it.
                    applyPackage(pkg);
                } catch (Exception e) {
                    Log.w("SyncService", "[Sync] diff failed", e);
                    mDiffing = false;
                    return;
                }
                // Acks the cursor this page reached. No callback is given, so the loop does not
                // wait for the ack.
                mRpcClient.sendDiffAck(getSyncInfo(), null);
                if (pkg != null && Boolean.TRUE.equals(pkg.hasMore)) {
                    // Each page chains the next request from the new cursor, and mDiffing stays
                    // set across all pages.
                    requestDiff();
                } else {
                    mDiffing = false;
                }
            }

            @Override
            public void onException(String code, String reason) {
                Log.w("SyncService", "[Sync] getDiff failed " + code + " " + reason);
                mDiffing = false;
            }

            @Override
            public void onProgress(SyncPushPackageModel data, int progress) {
            }
        });
    }

    /**
     * Groups the items by type in their order, hands each group to its handler, and moves the
     * cursor only after every handler has taken its items. Items of a type with no handler are
     * skipped.
     */
    private synchronized void applyPackage(SyncPushPackageModel pkg) throws Exception {
        if (pkg == null) {
            return;
        }
        if (pkg.datas != null) {
            // LinkedHashMap keeps types in the order each first appears, so handlers run in that
            // order and each type's items keep their order.
            Map<Integer, List<byte[]>> groups = new LinkedHashMap<Integer, List<byte[]>>();
            for (SyncDataModel item : pkg.datas) {
                // A null type finds no handler, because handlers register under int types.
                if (item == null || !mHandlers.containsKey(item.type)) {
                    Log.w("SyncService", "[Sync] no handler for item");
                    continue;
                }
                if (!groups.containsKey(item.type)) {
                    groups.put(item.type, new ArrayList<byte[]>());
                }
                groups.get(item.type).add(item.data);
            }
            for (Map.Entry<Integer, List<byte[]>> group : groups.entrySet()) {
                // A handler that throws stops this loop: earlier groups have been delivered, but
                // the cursor does not move.
                deliver(mHandlers.get(group.getKey()), group.getValue());
            }
        }
        if (pkg.syncInfo != null) {
            mSyncInfo = SyncInfo.fromModel(pkg.syncInfo);
        }
    }

    private static <T> void deliver(SyncReceiveHandler<T> handler, List<byte[]> datas)
            throws Exception {
        List<T> list = new ArrayList<T>();
        for (byte[] data : datas) {
            // Each item is decoded with the "p" codec as the handler's class. A null or empty item
            // becomes null in the list.
            list.add(handler.mClass.cast(CastFactory.getCast("p").cast(data, handler.mClass)));
        }
        handler.onReceived(list);
    }

    private synchronized SyncInfo getSyncInfo() {
        return mSyncInfo;
    }

    private synchronized void setSyncInfo(SyncInfo info) {
        mSyncInfo = info;
    }
}
