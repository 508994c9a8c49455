/*
 * Stand-in for the long-connection server's user pushes (the real server can't be had): notice
 * lists pushed on "/push/biz/n", the sync items it holds per user pushed on "/push/sync" with the
 * RPCs "/r/SyncService/getDiff|getState|ackDiff", and the cloud settings carried by the reply to
 * the auth URI. Bodies are MessagePack models (field id -> value), as in AuthHandlers. A user's
 * items are numbered from 1 (their pts); the server keeps the pts the client has acked, pushes the
 * items after it in one package, or, when there are more than a page, a "too long" push (extra
 * type 1) after which the client fetches them by getDiff page by page.
 */
package stub.lwp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserPushes {

    public static final String NOTICE_URI = "/push/biz/n";
    public static final String SYNC_URI = "/push/sync";
    public static final String SYNC_PATH = "/r/SyncService/";

    private final LwpServer server;
    private final int pageSize;
    /** uid -> items {type, packed model} */
    private final Map<String, List<Object[]>> items = new ConcurrentHashMap<>();
    private final Map<String, Long> acked = new ConcurrentHashMap<>();
    /** "module/key" -> CloudSettingModel */
    private final Map<String, Map<Object, Object>> settings = new ConcurrentHashMap<>();

    /** Registers the sync RPCs and the auth reply; pageSize items at most go in one package. */
    public UserPushes(LwpServer server, String authUri, int pageSize) {
        this.server = server;
        this.pageSize = pageSize;
        server.handle(authUri, (s, r) -> registered());
        server.handle(SYNC_PATH + "getDiff", (s, r) -> reply(diff(s.uid(), pts(r))));
        server.handle(SYNC_PATH + "getState", (s, r) -> reply(state(acked(s.uid()))));
        server.handle(SYNC_PATH + "ackDiff", (s, r) -> {
            acked.merge(s.uid(), pts(r), Math::max);
            return reply(null);
        });
    }

    /** Adds or replaces a cloud setting; clients get the settings when they authenticate. */
    public void setting(String module, String key, String value, long version) {
        settings.put(module + "/" + key, AuthHandlers.model(module, key, value, version));
    }

    /** Pushes a list of one notice to the user's connections; returns their acks. */
    public List<CompletableFuture<LwpServer.Frame>> notice(String uid, int type, String content) throws IOException {
        List<Object> notices = new ArrayList<>();
        notices.add(AuthHandlers.model(type, content));
        return push(uid, NOTICE_URI, AuthHandlers.model(notices));
    }

    /** Keeps an item (a model, or raw bytes) of a sync type for the user. */
    public void hold(String uid, int type, Object item) throws IOException {
        byte[] data = item instanceof byte[] ? (byte[]) item : AuthHandlers.pack(item);
        items.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(new Object[]{type, data});
    }

    /**
     * Pushes what the user has not acked, as a package or as "too long"; a package acked with 200
     * moves the user's acked pts. Returns the acks.
     */
    public List<CompletableFuture<LwpServer.Frame>> sync(String uid) throws IOException {
        long from = acked(uid);
        long to = items.getOrDefault(uid, new ArrayList<>()).size();
        if (to - from > pageSize) {
            return push(uid, SYNC_URI, AuthHandlers.model(AuthHandlers.model(1), null));
        }
        List<CompletableFuture<LwpServer.Frame>> acks = push(uid, SYNC_URI,
                AuthHandlers.model(AuthHandlers.model(0), diff(uid, from)));
        for (CompletableFuture<LwpServer.Frame> ack : acks) {
            ack.thenAccept(f -> {
                if (f.status == 200) {
                    acked.merge(uid, to, Math::max);
                }
            });
        }
        return acks;
    }

    private List<CompletableFuture<LwpServer.Frame>> push(String uid, String uri, Object model) throws IOException {
        LwpServer.Frame frame = LwpServer.Frame.request(uri).header("dt", "p");
        frame.body = AuthHandlers.pack(model);
        return server.push(uid, frame);
    }

    /** SyncPushPackageModel{1 syncInfo, 2 datas, 3 hasMore} of the items after pts, a page at most. */
    private Map<Object, Object> diff(String uid, long pts) {
        List<Object[]> all = items.getOrDefault(uid, new ArrayList<>());
        long to = Math.min(all.size(), pts + pageSize);
        List<Object> datas = new ArrayList<>();
        for (long i = pts; i < to; i++) {
            datas.add(AuthHandlers.model(all.get((int) i)[0], all.get((int) i)[1]));
        }
        return AuthHandlers.model(state(Math.max(pts, to)), datas, to < all.size());
    }

    private static Map<Object, Object> state(long pts) {
        return AuthHandlers.model(pts, pts, System.currentTimeMillis());
    }

    private long acked(String uid) {
        return acked.getOrDefault(uid, 0L);
    }

    /** The pts of the SyncInfoModel argument. */
    private static long pts(LwpServer.Frame request) throws IOException {
        Map<?, ?> info = (Map<?, ?>) ((List<?>) AuthHandlers.unpack(request.body)).get(0);
        Object pts = info.get(1L);
        return pts == null ? 0 : ((Number) pts).longValue();
    }

    private static LwpServer.Frame reply(Object model) throws IOException {
        LwpServer.Frame frame = LwpServer.Frame.response(200).header("dt", "p");
        frame.body = model == null ? null : AuthHandlers.pack(model);
        return frame;
    }

    /** RegisterModel{1 packed CloudSettingPushModel{1 settings}}, none without settings. */
    private LwpServer.Frame registered() throws IOException {
        if (settings.isEmpty()) {
            return LwpServer.Frame.response(200);
        }
        byte[] pushModel = AuthHandlers.pack(AuthHandlers.model(new ArrayList<>(settings.values())));
        return reply(AuthHandlers.model(pushModel));
    }
}
