/*
 * Stand-in for the accounts side of the long-connection server (the sign-in service, which can't be
 * had): the RPCs "/r/OAuthIService/<method>" whose bodies are MessagePack arrays of the arguments,
 * a model being a map from field id to value. It keeps in memory the domains (org and app secret),
 * their accounts (open id, secret, mobile), the SMS codes it sends (printed, as no phone is there),
 * and the access and refresh tokens it issues; the access tokens are the server's, checked on the
 * auth URI. Errors are non-200 replies carrying ResultError{1 code, 2 reason}: 101002 a missing
 * parameter, 110001 a wrong app key or secret, 110002 a wrong user secret, signature or code,
 * 110003 no such user, 110004 an unknown refresh token. A login kicks the user's other connections
 * out with a push on "/push/kickout".
 * LwpServer.main registers it when given a domain.
 */
package stub.lwp;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


public class AuthHandlers {

    public static final String PATH = "/r/OAuthIService/";
    public static final String KICKOUT_URI = "/push/kickout";

    /** A failed call: its code and reason go back in the reply. */
    static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    static final class Account {
        final long openId;
        String secret;
        String mobile;

        Account(long openId, String secret, String mobile) {
            this.openId = openId;
            this.secret = secret;
            this.mobile = mobile;
        }
    }

    private final LwpServer server;
    private final String appKey;
    private final Map<String, String[]> domains = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** refresh token -> {uid, access token} */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The acks of the kick-out pushes sent. */
    public final List<CompletableFuture<LwpServer.Frame>> kickAcks = new CopyOnWriteArrayList<>();

    /** Registers the OAuthIService methods on the server; appKey is the one the logins must name. */
    public AuthHandlers(LwpServer server, String appKey) {
        this.server = server;
        this.appKey = appKey;
        server.handle(PATH + "login", (s, r) -> call(s, r, this::login));
        server.handle(PATH + "loginWithToken", (s, r) -> call(s, r, this::loginWithToken));
        server.handle(PATH + "alogin", (s, r) -> call(s, r, this::alogin));
        server.handle(PATH + "sendLoginSms", (s, r) -> call(s, r, this::sendLoginSms));
        server.handle(PATH + "loginBySms", (s, r) -> call(s, r, this::loginBySms));
        server.handle(PATH + "refreshToken", (s, r) -> call(s, r, this::refreshToken));
        server.handle(PATH + "kick", (s, r) -> call(s, r, this::kick));
    }

    /** Adds a domain with the org and app secret its logins must give. */
    public void addDomain(String domain, String org, String appSecret) {
        domains.put(domain, new String[]{org, appSecret});
    }

    /** Adds a user of a domain with its secret (the secret token of a token login) and mobile. */
    public void addAccount(String domain, long openId, String secret, String mobile) {
        accounts.put(domain + "/" + openId, new Account(openId, secret, mobile));
    }

    /** The last code sent to a mobile of a domain, null if none is pending. */
    public String smsCode(String domain, String mobile) {
        return smsCodes.get(domain + "/" + mobile);
    }

    interface Method {
        Object apply(LwpServer.Session session, List<Object> args) throws Exception;
    }

    private LwpServer.Frame call(LwpServer.Session session, LwpServer.Frame request, Method method)
            throws Exception {
        try {
            Object result = method.apply(session, (List<Object>) unpack(request.body));
            LwpServer.Frame reply = LwpServer.Frame.response(200).header("dt", "p");
            reply.body = result == null ? null : pack(result);
            return reply;
        } catch (Failure f) {
            LwpServer.Frame reply = LwpServer.Frame.response(f.status).header("dt", "p");
            reply.body = pack(model(f.code, f.getMessage()));
            return reply;
        }
    }

    private Object login(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        String domain = checkApp(str(m, 1), str(m, 2), str(m, 3), str(m, 4));
        long openId = num(m, 5);
        String secret = required(str(m, 6));
        Account account = accounts.get(domain + "/" + openId);
        if (account == null && Boolean.TRUE.equals(m.get(8L))) {
            addAccount(domain, openId, secret, null);
        } else if (account == null) {
            throw new Failure(400, "110003", "no such user");
        } else if (!account.secret.equals(secret)) {
            throw new Failure(400, "110002", "wrong secret");
        }
        return signIn(session, openId);
    }

    private Object loginWithToken(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        String domain = required(str(m, 1));
        checkKey(str(m, 2));
        String token = required(str(m, 4));
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getKey().startsWith(domain + "/") && token.equals(e.getValue().secret)) {
                return signIn(session, e.getValue().openId);
            }
        }
        throw new Failure(400, "110002", "wrong secret token");
    }

    /** The signature is the hex HmacSHA256, under the domain's app secret, of "appKey&openId&nonce&timestamp". */
    private Object alogin(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        String domain = required(str(m, 1));
        checkKey(str(m, 2));
        long openId = num(m, 3);
        String[] app = domains.get(domain);
        if (app == null || accounts.get(domain + "/" + openId) == null) {
            throw new Failure(400, "110003", "no such user");
        }
        String data = str(m, 2) + "&" + openId + "&" + str(m, 4) + "&" + num(m, 5);
        if (!LwpServer.sign(app[1], data).equals(str(m, 6))) {
            throw new Failure(400, "110002", "wrong signature");
        }
        return signIn(session, openId);
    }

    private Object sendLoginSms(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        String domain = checkApp(str(m, 1), str(m, 2), str(m, 3), str(m, 4));
        String mobile = required(str(m, 5));
        byMobile(domain, mobile);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(domain + "/" + mobile, code);
        System.out.println("sms to " + mobile + ": " + code);
        return null;
    }

    private Object loginBySms(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        String domain = checkApp(str(m, 1), str(m, 2), str(m, 3), str(m, 4));
        String mobile = required(str(m, 5));
        Account account = byMobile(domain, mobile);
        if (str(m, 6) == null || !smsCodes.remove(domain + "/" + mobile, str(m, 6))) {
            throw new Failure(400, "110002", "wrong code");
        }
        return signIn(session, account.openId);
    }

    private Object refreshToken(LwpServer.Session session, List<Object> args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) args.get(0);
        checkKey(str(m, 2));
        String[] issued = refreshTokens.remove(required(str(m, 1)));
        if (issued == null) {
            throw new Failure(400, "110004", "unknown refresh token");
        }
        server.revokeToken(issued[1]);
        return issue(issued[0]);
    }

    /** Kicks the other connections of the user out; needs an authed connection. */
    private Object kick(LwpServer.Session session, List<Object> args) throws Exception {
        if (session.uid() == null) {
            throw new Failure(401, "401", "not authed");
        }
        kickOthers(session, String.valueOf(args.get(0)));
        return null;
    }

    private Map<Object, Object> signIn(LwpServer.Session session, long openId) throws IOException {
        kickOthers(session, String.valueOf(openId));
        return issue(String.valueOf(openId));
    }

    private void kickOthers(LwpServer.Session session, String uid) throws IOException {
        for (LwpServer.Session other : server.sessions()) {
            if (other != session && uid.equals(other.uid()) && other.subscribed()) {
                kickAcks.add(other.push(LwpServer.Frame.request(KICKOUT_URI)));
                other.uid = null;
            }
        }
    }

    private Map<Object, Object> issue(String uid) {
        String access = server.issueToken(uid);
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, new String[]{uid, access});
        return model(access, refresh, 7200L, null, Long.parseLong(uid));
    }

    private Account byMobile(String domain, String mobile) throws Failure {
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getKey().startsWith(domain + "/") && mobile.equals(e.getValue().mobile)) {
                return e.getValue();
            }
        }
        throw new Failure(400, "110003", "no such mobile");
    }

    /** Checks org, domain, app key and app secret; returns the domain. */
    private String checkApp(String org, String domain, String key, String appSecret) throws Failure {
        String[] app = domains.get(required(domain));
        checkKey(key);
        if (app == null || !app[0].equals(required(org)) || !app[1].equals(required(appSecret))) {
            throw new Failure(400, "110001", "wrong org or app secret");
        }
        return domain;
    }

    private void checkKey(String key) throws Failure {
        if (!appKey.equals(required(key))) {
            throw new Failure(400, "110001", "wrong app key");
        }
    }

    private static String required(String value) throws Failure {
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "101002", "missing parameter");
        }
        return value;
    }

    static String str(Map<?, ?> model, long id) {
        Object v = model.get(id);
        return v == null ? null : v.toString();
    }

    static long num(Map<?, ?> model, long id) throws Failure {
        Object v = model.get(id);
        if (!(v instanceof Number) || ((Number) v).longValue() == 0) {
            throw new Failure(400, "101002", "missing parameter");
        }
        return ((Number) v).longValue();
    }

    /** A model whose field ids are 1, 2, ... in the order of the values. */
    static Map<Object, Object> model(Object... values) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            m.put(i + 1, values[i]);
        }
        return m;
    }

    /** Packs strings, numbers, booleans, byte[], lists and maps. */
    static byte[] pack(Object value) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        write(packer, value);
        return packer.toByteArray();
    }

    private static void write(MessagePacker p, Object v) throws IOException {
        if (v == null) {
            p.packNil();
        } else if (v instanceof String) {
            p.packString((String) v);
        } else if (v instanceof Boolean) {
            p.packBoolean((Boolean) v);
        } else if (v instanceof Number) {
            p.packLong(((Number) v).longValue());
        } else if (v instanceof byte[]) {
            p.packBinaryHeader(((byte[]) v).length).writePayload((byte[]) v);
        } else if (v instanceof List) {
            p.packArrayHeader(((List<?>) v).size());
            for (Object item : (List<?>) v) {
                write(p, item);
            }
        } else {
            p.packMapHeader(((Map<?, ?>) v).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                write(p, e.getKey());
                write(p, e.getValue());
            }
        }
    }

    /** Unpacks into String, Long, Double, Boolean, byte[], List and Map (integer keys as Long). */
    static Object unpack(byte[] data) throws IOException {
        return data == null ? new ArrayList<>() : read(MessagePack.newDefaultUnpacker(data));
    }

    private static Object read(MessageUnpacker u) throws IOException {
        switch (u.getNextFormat().getValueType()) {
        case NIL:
            u.unpackNil();
            return null;
        case BOOLEAN:
            return u.unpackBoolean();
        case INTEGER:
            return u.unpackLong();
        case FLOAT:
            return u.unpackDouble();
        case STRING:
            return u.unpackString();
        case BINARY:
            return u.readPayload(u.unpackBinaryHeader());
        case ARRAY: {
            int n = u.unpackArrayHeader();
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                list.add(read(u));
            }
            return list;
        }
        case MAP: {
            int n = u.unpackMapHeader();
            Map<Object, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                map.put(read(u), read(u));
            }
            return map;
        }
        default:
            u.skipValue();
            return null;
        }
    }
}
