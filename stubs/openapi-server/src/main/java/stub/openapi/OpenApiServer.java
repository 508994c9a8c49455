/*
 * Stand-in for the open-API server that 002_wukong calls (WuKongImClientImpl, WuKongPushClientImpl).
 * The real server can't be had; this one keeps users, blacklists, follows, conversations, messages,
 * uploaded files, pushes and SMS notices in memory and answers every path of ImRequestParams and
 * PushRequestParams from that state, in the envelope the SDK reads:
 * {"success":..,"errorCode":..,"errorMessage":"..","data":..}. Replies are chunked.
 * It checks the Authorization value of AuthSign against the app key and secret it was started with.
 *
 * Start: java -cp <classpath> stub.openapi.OpenApiServer <port> <appKey> <appSecret>
 * (or -Dopenapi.port=.. -Dopenapi.appKey=.. -Dopenapi.appSecret=..); it listens on loopback only.
 */
package stub.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenApiServer {

    static {
        // The SDK keeps idle sockets pooled for 60 s; the JDK server would close them after 30 s.
        // Read once when the JDK server classes load, so it is set before the first HttpServer.
        if (System.getProperty("sun.net.httpserver.idleInterval") == null) {
            System.setProperty("sun.net.httpserver.idleInterval", "600");
        }
    }

    /** One push as recorded: per receiving user and/or device, under the push message id returned. */
    public record Push(String pushMessageId, String path, Long openId, String deviceId, String body) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long AUTH_WINDOW_MS = 10 * 60 * 1000L;

    private final String mAppKey;
    private final String mAppSecret;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    // State, guarded by this
    private final Map<Long, ObjectNode> mUsers = new HashMap<>();
    private final Map<Long, TreeMap<Long, Long>> mBlacklists = new HashMap<>(); // openId -> black id -> time
    private final Map<Long, Map<Long, TreeMap<Long, Long>>> mFollows = new HashMap<>(); // tag -> from -> to -> time
    private final Map<String, Conv> mConvs = new LinkedHashMap<>();
    private final TreeMap<Long, Msg> mMsgs = new TreeMap<>();
    private final Map<String, byte[]> mMedia = new HashMap<>();
    private final List<Push> mPushes = new ArrayList<>();
    private final List<String> mNotices = new ArrayList<>();
    private long mConvSeq, mMsgSeq, mPushSeq, mClock;

    private interface Handler {
        Object handle(ObjectNode q, byte[] body);
    }

    /** A refusal: errorCode with the message, sent with the given HTTP status. */
    private static final class Refused extends RuntimeException {
        final int http;
        final int code;

        Refused(int http, int code, String msg) {
            super(msg);
            this.http = http;
            this.code = code;
        }
    }

    private static final class Conv {
        String id, title, icon;
        int type, memberLimit, superGroup, authority;
        long ownerId, createdAt, lastModify;
        ObjectNode extension;
        final Map<Long, Member> members = new LinkedHashMap<>();
    }

    /** Per (conversation, member) settings. */
    private static final class Member {
        Integer tag;
        int status = 1, xpnStatus;
        long top, clearedUpTo;
    }

    private static final class Msg {
        long id, sender, createdAt;
        String cid;
        JsonNode content;
        ObjectNode extension;
        boolean recalled;
        final Map<Long, Receipt> receipts = new LinkedHashMap<>();
        final Set<Long> removedFor = new HashSet<>();
    }

    /** Per (message, member) state: status 0 unreached / 1 unread / 2 read, with a tag and extension. */
    private static final class Receipt {
        int status;
        Integer tag;
        JsonNode extension;

        Receipt(int status) {
            this.status = status;
        }
    }

    public OpenApiServer(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
        routeUsers();
        routeRelations();
        routeConversations();
        routeConversationQueries();
        routeMessages();
        routeFilesAndPushes();
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("openapi.port");
        String key = args.length > 1 ? args[1] : System.getProperty("openapi.appKey");
        String secret = args.length > 2 ? args[2] : System.getProperty("openapi.appSecret");
        if (port == null || key == null || secret == null) {
            System.err.println("usage: OpenApiServer <port> <appKey> <appSecret>");
            System.exit(2);
        }
        OpenApiServer server = new OpenApiServer(key, secret).start(Integer.parseInt(port));
        System.out.println("open-API stand-in listening on 127.0.0.1:" + server.getPort());
    }

    /** Starts on a loopback port; 0 picks a free one. */
    public synchronized OpenApiServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "openapi-stand-in");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized List<Push> getPushes() {
        return new ArrayList<>(mPushes);
    }

    /** The SMS notices received, each as its request JSON. */
    public synchronized List<String> getNotices() {
        return new ArrayList<>(mNotices);
    }

    public synchronized byte[] getMedia(String mediaId) {
        return mMedia.get(mediaId);
    }

    // ---------------------------------------------------------------- HTTP, envelope and auth

    private void serve(HttpExchange ex) throws IOException {
        int http = 200;
        Map<String, Object> env = new LinkedHashMap<>();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refused(401, 401, "Authorization does not match the app key and secret");
            }
            String path = ex.getRequestURI().getPath();
            Handler h = mRoutes.get(path);
            if (h == null) {
                throw new Refused(404, 404, "unknown path " + path);
            }
            ObjectNode q = params(ex.getRequestURI().getRawQuery(), path.equals("/v1/media/upload") ? null : body);
            Object data;
            synchronized (this) {
                data = h.handle(q, body);
            }
            env.put("success", true);
            env.put("errorCode", 0);
            env.put("errorMessage", "");
            env.put("data", data == null ? "" : data);
        } catch (Refused e) {
            http = e.http;
            env.put("success", false);
            env.put("errorCode", e.code);
            env.put("errorMessage", e.getMessage());
            env.put("data", "");
        } catch (RuntimeException e) {
            http = 500;
            env.put("success", false);
            env.put("errorCode", 500);
            env.put("errorMessage", String.valueOf(e));
            env.put("data", "");
        }
        byte[] out = MAPPER.writeValueAsBytes(env);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(http, 0);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The query (not URL-encoded by the SDK; "null" means absent) merged with a JSON body. */
    private static ObjectNode params(String query, byte[] body) {
        ObjectNode q = MAPPER.createObjectNode();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                String v = i < 0 ? "" : kv.substring(i + 1);
                if (!v.equals("null")) {
                    q.put(i < 0 ? kv : kv.substring(0, i), v);
                }
            }
        }
        if (body != null && body.length > 0) {
            JsonNode json;
            try {
                json = MAPPER.readTree(body);
            } catch (IOException e) {
                throw bad("body is not JSON");
            }
            if (!json.isObject()) {
                throw bad("body is not a JSON object");
            }
            q.setAll((ObjectNode) json);
        }
        return q;
    }

    /** Checks AuthSign's value: WuKong nonce="..", domain="appKey", timestamp="ms", .., signature="sha1hex". */
    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        Map<String, String> f = new HashMap<>();
        Matcher m = AUTH_FIELD.matcher(header);
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        String ts = f.get("timestamp"), nonce = f.get("nonce"), sig = f.get("signature");
        if (!mAppKey.equals(f.get("domain")) || ts == null || nonce == null || sig == null) {
            return false;
        }
        try {
            long t = Long.parseLong(ts);
            return Math.abs(System.currentTimeMillis() - t) <= AUTH_WINDOW_MS
                    && sig.equalsIgnoreCase(sha1Hex((mAppSecret + ts + nonce).getBytes(StandardCharsets.UTF_8)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String sha1Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- request values and replies

    private static Refused bad(String msg) {
        return new Refused(400, 400, msg);
    }

    private static Refused fail(int code, String msg) {
        return new Refused(200, code, msg);
    }

    private static JsonNode val(JsonNode q, String k) {
        JsonNode v = q.get(k);
        return v == null || v.isNull() || (v.isTextual() && v.asText().isEmpty()) ? null : v;
    }

    private static Long optLong(JsonNode q, String k) {
        JsonNode v = val(q, k);
        if (v == null) {
            return null;
        }
        if (v.isIntegralNumber()) {
            return v.asLong();
        }
        try {
            return Long.parseLong(v.asText());
        } catch (NumberFormatException e) {
            throw bad(k + " is not a number");
        }
    }

    private static long lng(JsonNode q, String k) {
        Long v = optLong(q, k);
        if (v == null) {
            throw bad("missing " + k);
        }
        return v;
    }

    private static int intOr(JsonNode q, String k, int dflt) {
        Long v = optLong(q, k);
        return v == null ? dflt : v.intValue();
    }

    private static String str(JsonNode q, String k) {
        JsonNode v = val(q, k);
        if (v == null) {
            throw bad("missing " + k);
        }
        return v.asText();
    }

    private static List<Long> longs(JsonNode q, String k, boolean required) {
        JsonNode v = val(q, k);
        if (v == null || (v.isArray() && v.isEmpty())) {
            if (required) {
                throw bad("missing " + k);
            }
            return null;
        }
        if (!v.isArray()) {
            throw bad(k + " is not a list");
        }
        List<Long> out = new ArrayList<>();
        v.forEach(e -> out.add(e.asLong()));
        return out;
    }

    private static List<String> strs(JsonNode q, String k) {
        JsonNode v = val(q, k);
        if (v == null || !v.isArray() || v.isEmpty()) {
            throw bad("missing " + k);
        }
        List<String> out = new ArrayList<>();
        v.forEach(e -> out.add(e.asText()));
        return out;
    }

    private static ObjectNode ext(JsonNode q, String k, boolean required) {
        JsonNode v = val(q, k);
        if (v == null && !required) {
            return null;
        }
        if (v == null || !v.isObject()) {
            throw bad(k + " is not a map");
        }
        return v.deepCopy();
    }

    /** A map of the given key/value pairs, nulls left out. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    /** A strictly increasing clock, so that "newest first" is well defined. */
    private long now() {
        mClock = Math.max(mClock + 1, System.currentTimeMillis());
        return mClock;
    }

    private void on(String path, Handler h) {
        mRoutes.put(path, h);
    }

    /** Page of items in key order after the cursor (exclusive; null/0 = start). */
    private static Map<String, Object> page(NavigableMap<Long, ?> items, JsonNode q, String listKey) {
        Long cursor = optLong(q, "cursor");
        int count = intOr(q, "count", 20);
        NavigableMap<Long, ?> rest = cursor == null || cursor == 0 ? items : items.tailMap(cursor, false);
        List<Object> list = new ArrayList<>();
        Long last = null;
        for (Map.Entry<Long, ?> e : rest.entrySet()) {
            if (list.size() >= count) {
                break;
            }
            list.add(e.getValue());
            last = e.getKey();
        }
        return obj(listKey, list, "nextCursor", rest.size() > list.size() ? last : null, "previousCursor", cursor);
    }

    /** Items [offset, offset + count) of a list. */
    private static <T> List<T> slice(List<T> all, int offset, int count) {
        int from = Math.min(Math.max(offset, 0), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(count, 0))));
    }

    // ---------------------------------------------------------------- users

    private ObjectNode user(long openId) {
        ObjectNode u = mUsers.get(openId);
        if (u == null) {
            throw fail(404, "no user " + openId);
        }
        return u;
    }

    private void routeUsers() {
        on("/v1/user/profile/update", (q, b) -> {
            long id = lng(q, "openId");
            ObjectNode u = mUsers.computeIfAbsent(id, k -> MAPPER.createObjectNode().put("openId", k));
            for (String k : new String[] {"nick", "avatar"}) {
                if (val(q, k) != null) {
                    u.put(k, str(q, k));
                }
            }
            if (val(q, "extension") != null) {
                u.set("extension", ext(q, "extension", true));
            }
            u.put("lastModify", now());
            return u;
        });
        on("/v1/user/profile/get", (q, b) -> user(lng(q, "openId")));
        on("/v1/user/profiles/get", (q, b) -> longs(q, "openIds", true).stream()
                .filter(mUsers::containsKey).map(mUsers::get).toList());
        on("/v1/user/tag/update", (q, b) -> user(lng(q, "openId")).put("tag", lng(q, "tag")).put("lastModify", now()));
    }

    // ---------------------------------------------------------------- blacklists and follows

    private TreeMap<Long, Long> black(long openId) {
        return mBlacklists.computeIfAbsent(openId, k -> new TreeMap<>());
    }

    private boolean blocks(long openId, long other) {
        return mBlacklists.containsKey(openId) && mBlacklists.get(openId).containsKey(other);
    }

    private TreeMap<Long, Long> following(long tag, long from) {
        return mFollows.computeIfAbsent(tag, k -> new HashMap<>()).computeIfAbsent(from, k -> new TreeMap<>());
    }

    /** The relation of me to peer: status 0 none, 1 following, 2 follower, 3 mutual. */
    private Map<String, Object> followModel(long tag, long me, long peer) {
        Long out = following(tag, me).get(peer), in = following(tag, peer).get(me);
        int status = (out != null ? 1 : 0) + (in != null ? 2 : 0);
        Long last = out == null ? in : in == null ? out : Long.valueOf(Math.max(out, in));
        return obj("openId", peer, "status", status, "tag", tag, "lastModify", last);
    }

    /** Peers of openId whose status has all bits of mask (1 following, 2 followers, 3 mutual, 0 any). */
    private Map<String, Object> followPage(JsonNode q, int mask) {
        long me = lng(q, "openId"), tag = intOr(q, "tag", 0);
        Set<Long> peers = new HashSet<>(following(tag, me).keySet());
        mFollows.get(tag).forEach((from, to) -> {
            if (to.containsKey(me)) {
                peers.add(from);
            }
        });
        TreeMap<Long, Object> items = new TreeMap<>();
        for (long peer : peers) {
            Map<String, Object> m = followModel(tag, me, peer);
            if (((Integer) m.get("status") & mask) == mask) {
                items.put(peer, m);
            }
        }
        return page(items, q, "modelList");
    }

    private void routeRelations() {
        on("/v1/user/balcklist/add", (q, b) -> {
            long other = lng(q, "blackOpenId"), t = now();
            black(lng(q, "openId")).put(other, t);
            return obj("openId", other, "status", 1, "lastModify", t);
        });
        on("/v1/user/balcklist/remove", (q, b) -> {
            long other = lng(q, "blackOpenId");
            if (black(lng(q, "openId")).remove(other) == null) {
                throw fail(404, other + " is not in the blacklist");
            }
            return obj("openId", other, "status", 0, "lastModify", now());
        });
        on("/v1/user/balcklist/status/get", (q, b) -> {
            long other = lng(q, "statusOpenId");
            Long t = black(lng(q, "openId")).get(other);
            return obj("openId", other, "status", t == null ? 0 : 1, "lastModify", t);
        });
        on("/v1/user/balcklist/page/get", (q, b) -> {
            TreeMap<Long, Object> items = new TreeMap<>();
            black(lng(q, "openId")).forEach((id, t) -> items.put(id, obj("openId", id, "status", 1, "lastModify", t)));
            return page(items, q, "models");
        });
        on("/v1/user/balcklist/me/check", (q, b) -> {
            long me = lng(q, "openId");
            List<Object> models = new ArrayList<>();
            for (long id : longs(q, "openIds", true)) {
                if (blocks(id, me)) {
                    models.add(obj("openId", id, "status", 1, "lastModify", mBlacklists.get(id).get(me)));
                }
            }
            return obj("models", models);
        });

        on("/v1/im/relation/status/follow", (q, b) -> {
            long me = lng(q, "myOpenId"), peer = lng(q, "openId"), tag = intOr(q, "tag", 0);
            if (me == peer) {
                throw fail(403, "a user cannot follow himself");
            }
            following(tag, me).put(peer, now());
            return followModel(tag, me, peer);
        });
        on("/v1/im/relation/status/unfollow", (q, b) -> {
            long me = lng(q, "myOpenId"), peer = lng(q, "openId"), tag = intOr(q, "tag", 0);
            if (following(tag, me).remove(peer) == null) {
                throw fail(404, me + " does not follow " + peer);
            }
            return followModel(tag, me, peer);
        });
        on("/v1/im/relation/status/query", (q, b) -> {
            Map<String, Object> m = followModel(intOr(q, "tag", 0), lng(q, "myOpenId"), lng(q, "peerOpenId"));
            return m.get("status").equals(0) ? "" : m;
        });
        on("/v1/im/relation/following/query", (q, b) -> followPage(q, 1));
        on("/v1/im/relation/followers/query", (q, b) -> followPage(q, 2));
        on("/v1/im/relation/binfollow/query", (q, b) -> followPage(q, 3));
        on("/v1/im/relation/all/query", (q, b) -> followPage(q, 0));
    }

    // ---------------------------------------------------------------- conversations

    private Conv conv(JsonNode q) {
        String id = str(q, "conversationId");
        Conv c = mConvs.get(id);
        if (c == null) {
            throw fail(404, "no conversation " + id);
        }
        return c;
    }

    private static Member member(Conv c, long openId) {
        Member m = c.members.get(openId);
        if (m == null) {
            throw fail(403, openId + " is not a member of " + c.id);
        }
        return m;
    }

    private static void owner(Conv c, long openId) {
        if (c.ownerId != openId) {
            throw fail(403, openId + " is not the owner of " + c.id);
        }
    }

    /** The caller's member record after checking membership (openId and conversationId required). */
    private Member me(JsonNode q) {
        return member(conv(q), lng(q, "openId"));
    }

    /** The conversation after checking that openId is its owner. */
    private Conv owned(JsonNode q) {
        Conv c = conv(q);
        owner(c, lng(q, "openId"));
        return c;
    }

    private Map<String, Object> view(Conv c, Long viewer) {
        Map<String, Object> v = obj("conversationId", c.id, "type", c.type, "title", c.title, "icon", c.icon,
                "ownerId", c.ownerId, "memberCount", c.members.size(), "memberLimit", c.memberLimit,
                "superGroup", c.superGroup, "authority", c.authority, "extension", c.extension,
                "createdAt", c.createdAt, "lastModify", c.lastModify);
        Member m = viewer == null ? null : c.members.get(viewer);
        if (m != null) {
            v.putAll(obj("tag", m.tag, "status", m.status, "xpnStatus", m.xpnStatus, "top", m.top,
                    "unreadCount", unread(c, viewer)));
        }
        return v;
    }

    /** Adds the caller's text message about a membership or settings change when the request has one. */
    private void notice(Conv c, JsonNode q) {
        if (val(q, "message") != null) {
            ObjectNode text = MAPPER.createObjectNode().put("contentType", "TEXT").put("text", str(q, "message"));
            post(c, lng(q, "openId"), text, null);
        }
    }

    private void routeConversations() {
        on("/v1/im/conversation/create", (q, b) -> {
            long me = lng(q, "openId");
            int type = intOr(q, "type", 2);
            LinkedHashSet<Long> ids = new LinkedHashSet<>(List.of(me));
            List<Long> others = longs(q, "openIds", false);
            if (others != null) {
                ids.addAll(others);
            }
            Conv c = new Conv();
            if (type == 1) {
                if (ids.size() != 2) {
                    throw bad("a single chat has exactly two members");
                }
                c.id = ids.stream().min(Long::compare).get() + ":" + ids.stream().max(Long::compare).get();
                if (mConvs.containsKey(c.id)) {
                    mConvs.get(c.id).members.computeIfAbsent(me, k -> new Member()).status = 1;
                    return obj("conversationId", c.id);
                }
            } else {
                c.id = "c" + (++mConvSeq);
            }
            c.type = type;
            c.title = val(q, "title") == null ? null : val(q, "title").asText();
            c.icon = val(q, "icon") == null ? null : val(q, "icon").asText();
            c.extension = ext(q, "extension", false);
            c.memberLimit = intOr(q, "memberLimit", 500);
            if (ids.size() > c.memberLimit) {
                throw fail(409, "more members than the limit " + c.memberLimit);
            }
            c.ownerId = me;
            c.createdAt = c.lastModify = now();
            Long tag = optLong(q, "tag");
            for (long id : ids) {
                Member m = new Member();
                m.tag = tag == null ? null : tag.intValue();
                c.members.put(id, m);
            }
            mConvs.put(c.id, c);
            return obj("conversationId", c.id);
        });
        on("/v1/im/conversation/member/add", (q, b) -> {
            Conv c = conv(q);
            long me = lng(q, "openId");
            member(c, me);
            if (c.type == 1) {
                throw fail(403, "a single chat takes no more members");
            }
            if (c.authority == 1) {
                owner(c, me);
            }
            List<Long> added = longs(q, "openIds", true).stream().distinct()
                    .filter(id -> !c.members.containsKey(id)).toList();
            if (c.members.size() + added.size() > c.memberLimit) {
                throw fail(409, "the member limit " + c.memberLimit + " would be passed");
            }
            added.forEach(id -> c.members.put(id, new Member()));
            c.lastModify = now();
            notice(c, q);
            return obj("openIds", added);
        });
        on("/v1/im/conversation/member/remove", (q, b) -> {
            Conv c = conv(q);
            long me = lng(q, "openId");
            member(c, me);
            List<Long> ids = longs(q, "openIds", true);
            if (c.ownerId != me && !ids.equals(List.of(me))) {
                throw fail(403, "only the owner removes other members");
            }
            if (ids.contains(c.ownerId)) {
                throw fail(403, "the owner cannot be removed");
            }
            List<Long> removed = new ArrayList<>();
            for (long id : ids) {
                if (c.members.remove(id) != null) {
                    removed.add(id);
                }
            }
            c.lastModify = now();
            notice(c, q);
            return obj("openIds", removed);
        });
        on("/v1/im/conversation/quit", (q, b) -> quit(q, false));
        on("/v1/im/conversation/quit/silent", (q, b) -> quit(q, true));
        on("/v1/im/conversation/disband", (q, b) -> {
            Conv c = owned(q);
            mConvs.remove(c.id);
            mMsgs.values().removeIf(m -> m.cid.equals(c.id));
            return obj("conversationId", c.id);
        });
        on("/v1/im/conversation/owner/update", (q, b) -> {
            Conv c = owned(q);
            long to = lng(q, "ownerId");
            member(c, to);
            c.ownerId = to;
            c.lastModify = now();
            notice(c, q);
            return view(c, null);
        });
        on("/v1/im/conversation/auth/memeber/update", (q, b) -> {
            Conv c = owned(q);
            int auth = (int) lng(q, "authority");
            if (auth != 0 && auth != 1) {
                throw bad("authority is 0 (members add) or 1 (owner adds)");
            }
            c.authority = auth;
            return view(c, null);
        });
        on("/v1/im/conversation/member/limit/update", (q, b) -> {
            Conv c = owned(q);
            int limit = (int) lng(q, "memberLimit");
            if (limit < c.members.size()) {
                throw fail(409, "the conversation already has " + c.members.size() + " members");
            }
            c.memberLimit = limit;
            return view(c, null);
        });
        on("/v1/im/conversation/member/super/update", (q, b) -> {
            Conv c = owned(q);
            c.superGroup = (int) lng(q, "superGroup");
            return view(c, null);
        });
        on("/v1/im/conversation/title/update", (q, b) -> {
            Conv c = conv(q);
            me(q);
            c.title = str(q, "newTitle");
            c.lastModify = now();
            notice(c, q);
            return view(c, null);
        });
        on("/v1/im/conversation/icon/update", (q, b) -> {
            Conv c = conv(q);
            me(q);
            c.icon = str(q, "newIcon");
            c.lastModify = now();
            notice(c, q);
            return view(c, null);
        });
        on("/v1/im/conversation/extension/update", (q, b) -> {
            Conv c = conv(q);
            me(q);
            c.extension = ext(q, "extension", true);
            c.lastModify = now();
            return view(c, null);
        });
        on("/v1/im/conversation/extension/keys/update", (q, b) -> {
            Conv c = conv(q);
            me(q);
            if (c.extension == null) {
                c.extension = MAPPER.createObjectNode();
            }
            c.extension.setAll(ext(q, "extension", true));
            c.lastModify = now();
            return view(c, null);
        });
        on("/v1/im/conversation/tag/update", (q, b) -> {
            me(q).tag = (int) lng(q, "tag");
            return view(conv(q), lng(q, "openId"));
        });
        on("/v1/im/conversation/status/update", (q, b) -> {
            me(q).status = (int) lng(q, "status");
            return view(conv(q), lng(q, "openId"));
        });
        on("/v1/im/conversation/notification/update", (q, b) -> {
            me(q).xpnStatus = val(q, "xpnStatus") != null ? (int) lng(q, "xpnStatus") : (int) lng(q, "status");
            return view(conv(q), lng(q, "openId"));
        });
        on("/v1/im/conversation/top/set", (q, b) -> {
            Member m = me(q);
            if (val(q, "toTop") == null) {
                throw bad("missing toTop");
            }
            m.top = q.get("toTop").asBoolean() ? now() : 0;
            return obj("top", m.top);
        });
        on("/v1/im/conversation/message/clear", (q, b) -> {
            me(q).clearedUpTo = mMsgSeq;
            return view(conv(q), lng(q, "openId"));
        });
    }

    private Object quit(JsonNode q, boolean silent) {
        Conv c = conv(q);
        long me = lng(q, "openId");
        member(c, me);
        if (c.ownerId == me) {
            throw fail(403, "the owner must transfer the conversation before quitting");
        }
        c.members.remove(me);
        c.lastModify = now();
        if (!silent) {
            notice(c, q);
        }
        return obj("conversationId", c.id);
    }

    // ---------------------------------------------------------------- conversation queries

    /** The caller's visible conversations matching the filter: pinned first, then newest activity first. */
    private List<Object> convsOf(long openId, Predicate<Conv> filter) {
        return mConvs.values().stream()
                .filter(c -> c.members.containsKey(openId) && c.members.get(openId).status == 1 && filter.test(c))
                .sorted(Comparator.comparingLong((Conv c) -> -c.members.get(openId).top)
                        .thenComparingLong(c -> -c.lastModify))
                .map(c -> (Object) view(c, openId)).toList();
    }

    private void routeConversationQueries() {
        on("/v1/im/conversations/list", (q, b) -> slice(convsOf(lng(q, "openId"), c -> true),
                intOr(q, "cursor", 0), intOr(q, "count", 20)));
        on("/v1/im/conversations/unread", (q, b) -> {
            long me = lng(q, "openId");
            return slice(convsOf(me, c -> unread(c, me) > 0), intOr(q, "cursor", 0), intOr(q, "count", 20));
        });
        on("/v1/im/conversations/newest/get", (q, b) -> slice(convsOf(lng(q, "openId"), c -> true), 0,
                intOr(q, "count", 20)));
        on("/v1/im/conversation/groups/get", (q, b) -> slice(convsOf(lng(q, "openId"), c -> c.type == 2),
                intOr(q, "cursor", 0), intOr(q, "count", 20)));
        on("/v1/im/conversation/get", (q, b) -> {
            me(q);
            return view(conv(q), lng(q, "openId"));
        });
        on("/v1/im/conversation/unlimited/get", (q, b) -> view(conv(q), optLong(q, "openId")));
        on("/v1/im/conversations/get", (q, b) -> {
            long me = lng(q, "openId");
            return strs(q, "conversationIds").stream().map(mConvs::get)
                    .filter(c -> c != null && c.members.containsKey(me)).map(c -> view(c, me)).toList();
        });
        on("/v1/im/conversation/profiles/get", (q, b) -> strs(q, "conversationIds").stream().map(mConvs::get)
                .filter(c -> c != null).map(c -> obj("conversationId", c.id, "type", c.type, "title", c.title,
                        "icon", c.icon, "ownerId", c.ownerId, "memberCount", c.members.size(),
                        "extension", c.extension, "createdAt", c.createdAt)).toList());
        on("/v1/im/conversation/members/get", (q, b) -> {
            me(q);
            return slice(new ArrayList<>(conv(q).members.keySet()), intOr(q, "offset", 0), intOr(q, "count", 20));
        });
        on("/v1/im/conversation/list/role", (q, b) -> {
            Conv c = conv(q);
            List<Long> ids = longs(q, "openIds", false);
            return (ids == null ? new ArrayList<>(c.members.keySet()) : ids).stream().distinct()
                    .filter(c.members::containsKey)
                    .map(id -> obj("openId", id, "role", id == c.ownerId ? 1 : 3)).toList();
        });
    }

    // ---------------------------------------------------------------- messages

    private Msg post(Conv c, long sender, JsonNode content, ObjectNode extension) {
        Msg m = new Msg();
        m.id = ++mMsgSeq;
        m.cid = c.id;
        m.sender = sender;
        m.content = content;
        m.extension = extension;
        m.createdAt = c.lastModify = now();
        c.members.forEach((id, member) -> {
            m.receipts.put(id, new Receipt(id == sender ? 2 : 1));
            member.status = 1;
        });
        mMsgs.put(m.id, m);
        return m;
    }

    private boolean visible(Msg m, long openId) {
        Conv c = mConvs.get(m.cid);
        Member member = c == null ? null : c.members.get(openId);
        return member != null && m.id > member.clearedUpTo && !m.removedFor.contains(openId);
    }

    /** Messages of the conversation that openId has not read. */
    private int unread(Conv c, long openId) {
        int n = 0;
        for (Msg m : mMsgs.values()) {
            Receipt r = m.receipts.get(openId);
            if (m.cid.equals(c.id) && !m.recalled && r != null && r.status < 2 && visible(m, openId)) {
                n++;
            }
        }
        return n;
    }

    /** The message asked for, if the caller (openId) may see it. */
    private Msg msg(JsonNode q, long messageId) {
        Msg m = mMsgs.get(messageId);
        if (m == null || !visible(m, lng(q, "openId"))) {
            throw fail(404, "no message " + messageId + " for " + lng(q, "openId"));
        }
        return m;
    }

    private Map<String, Object> view(Msg m, long viewer) {
        Receipt r = m.receipts.get(viewer);
        long unread = m.receipts.values().stream().filter(x -> x.status < 2).count();
        return obj("messageId", m.id, "conversationId", m.cid, "senderId", m.sender,
                "content", m.recalled ? null : m.content, "extension", m.extension, "createdAt", m.createdAt,
                "recallStatus", m.recalled ? 1 : 0,
                "messageStatus", obj("unReadCount", unread, "totalCount", m.receipts.size(),
                        "receiveStatus", r == null ? null : r.status),
                "memberTag", r == null ? null : r.tag, "memberExtension", r == null ? null : r.extension);
    }

    private void routeMessages() {
        on("/v1/im/message/send", (q, b) -> {
            Conv c = conv(q);
            long me = lng(q, "openId");
            member(c, me);
            JsonNode content = val(q, "content");
            if (content == null || !content.isObject()) {
                throw bad("missing content");
            }
            for (JsonNode id : content.findValues("mediaId")) {
                if (!mMedia.containsKey(id.asText())) {
                    throw fail(404, "no uploaded file " + id.asText());
                }
            }
            for (long other : c.members.keySet()) {
                if (c.type == 1 && other != me && blocks(other, me)) {
                    throw fail(403, me + " is in the blacklist of " + other);
                }
            }
            Msg m = post(c, me, content, ext(q, "extension", false));
            return obj("messageId", m.id, "createdAt", m.createdAt);
        });
        on("/v1/im/message", (q, b) -> view(msg(q, lng(q, "messageId")), lng(q, "openId")));
        on("/v1/im/message/list", (q, b) -> {
            Conv c = conv(q);
            long me = lng(q, "openId");
            member(c, me);
            Long cursor = optLong(q, "cursor");
            boolean forward = val(q, "forward") != null && q.get("forward").asBoolean();
            NavigableMap<Long, Msg> range = forward
                    ? mMsgs.tailMap(cursor == null ? 0 : cursor, false)
                    : mMsgs.headMap(cursor == null || cursor == 0 ? Long.MAX_VALUE : cursor, false).descendingMap();
            return range.values().stream().filter(m -> m.cid.equals(c.id) && visible(m, me))
                    .limit(intOr(q, "count", 20)).map(m -> view(m, me)).toList();
        });
        on("/v1/im/message/set/read", (q, b) -> {
            long me = lng(q, "openId");
            for (long id : longs(q, "messageIds", true)) {
                msg(q, id).receipts.computeIfAbsent(me, k -> new Receipt(2)).status = 2;
            }
            return "";
        });
        on("/v1/im/message/recall", (q, b) -> {
            Msg m = msg(q, lng(q, "messageId"));
            if (m.sender != lng(q, "openId")) {
                throw fail(403, "only the sender recalls a message");
            }
            m.recalled = true;
            return view(m, m.sender);
        });
        on("/v1/im/message/remove", (q, b) -> {
            long me = lng(q, "openId");
            for (long id : longs(q, "messageIds", true)) {
                msg(q, id).removedFor.add(me);
            }
            return "";
        });
        on("/v1/im/message/ext/update", (q, b) -> {
            Msg m = msg(q, lng(q, "messageId"));
            m.extension = ext(q, "extension", true);
            return view(m, lng(q, "openId"));
        });
        on("/v1/im/message/member/update", (q, b) -> {
            long me = lng(q, "openId");
            Msg m = msg(q, lng(q, "messageId"));
            Receipt r = m.receipts.computeIfAbsent(me, k -> new Receipt(1));
            if (val(q, "tag") != null) {
                r.tag = (int) lng(q, "tag");
            }
            if (val(q, "extension") != null) {
                r.extension = ext(q, "extension", true);
            }
            return view(m, me);
        });
        on("/v1/im/message/member/unread", (q, b) -> {
            Msg m = msg(q, lng(q, "messageId"));
            List<Long> ids = m.receipts.entrySet().stream().filter(e -> e.getValue().status < 2)
                    .map(Map.Entry::getKey).toList();
            return List.of(obj("messageId", m.id, "unreadCount", ids.size(), "unreadOpenIds", ids));
        });
        on("/v1/im/message/member/status", (q, b) -> {
            Msg m = msg(q, lng(q, "messageId"));
            List<Long> ids = longs(q, "openIds", false);
            return (ids == null ? new ArrayList<>(m.receipts.keySet()) : ids).stream()
                    .map(id -> obj("openId", id, "status", m.receipts.containsKey(id) ? m.receipts.get(id).status : 0))
                    .toList();
        });
        on("/v1/im/message/sms/notice", (q, b) -> {
            lng(q, "openId");
            mNotices.add(q.toString());
            return obj("noticeId", mNotices.size());
        });
    }

    // ---------------------------------------------------------------- files and pushes

    private String push(String path, List<Long> openIds, List<String> deviceIds, Long deviceOwner, JsonNode q) {
        String id = "pm" + (++mPushSeq);
        if (openIds != null) {
            openIds.forEach(openId -> mPushes.add(new Push(id, path, openId, null, q.toString())));
        } else {
            deviceIds.forEach(device -> mPushes.add(new Push(id, path, deviceOwner, device, q.toString())));
        }
        return id;
    }

    private void routeFilesAndPushes() {
        on("/v1/media/upload", (q, b) -> {
            if (b.length == 0) {
                throw bad("empty file");
            }
            String id = "@" + sha1Hex(b);
            mMedia.put(id, b);
            return obj("mediaId", id);
        });
        on("/v1/push/message/user", (q, b) -> obj("pushMessageId",
                push("/v1/push/message/user", List.of(lng(q, "receiverId")), null, null, q)));
        on("/v1/push/message/users", (q, b) -> obj("pushMessageId",
                push("/v1/push/message/users", longs(q, "openIds", true), null, null, q)));
        on("/v1/push/message/user/devices", (q, b) -> obj("pushMessageId",
                push("/v1/push/message/user/devices", null, strs(q, "deviceIds"), lng(q, "openId"), q)));
        on("/v1/push/message/devices", (q, b) -> obj("pushMessageId",
                push("/v1/push/message/devices", null, strs(q, "deviceIds"), null, q)));
    }
}
