/*
 * Tests WKManager's login variants, token refresh, kicks, pushes, sync and cloud settings against
 * an LwpServer in the same process on a free port. The first setUp creates the server, initialises
 * WKManager and registers a receiver for auth broadcasts, all kept in static fields. Every setUp
 * then installs fresh AuthHandlers and UserPushes on that server and logs out. The static await
 * drives the main looper and Robolectric's clock until a condition holds, and fails the test
 * otherwise. Result turns each callback into one queued item that tests read in order.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.auth.ALoginParam;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthInfoImpl;
import com.alibaba.wukong.auth.AuthParam;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.DefaultAuthProvider;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.auth.SmsParam;
import com.alibaba.wukong.auth.PushDispatcher;
import com.alibaba.wukong.auth.SyncEventDispatcher;
import com.alibaba.wukong.auth.SyncInfo;
import com.alibaba.wukong.auth.SyncPushDispatcher;
import com.alibaba.wukong.auth.SyncRpcClient;
import com.alibaba.wukong.auth.TokenParam;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.alibaba.wukong.idl.push.models.PayloadModel;
import com.alibaba.wukong.push.CustomData;
import com.alibaba.wukong.push.CustomSyncData;
import com.alibaba.wukong.push.WKPushListener;
import com.alibaba.wukong.push.WKSyncPushListener;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.alibaba.wukong.sync.SyncEventListener;
import com.alibaba.wukong.sync.SyncService;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.android.LWP;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.lwp.AuthHandlers;
import stub.lwp.LwpServer;
import stub.lwp.UserPushes;

/**
 * Login, pushes, sync and cloud settings, each from WKManager's start against the stand-in server in process. The start
 * runs once per JVM, so each test begins with a logout; the connection is stopped before and after
 * the class so that other classes can start their own.
 */
@RunWith(RobolectricTestRunner.class)
public class WKManagerTest {

    /**
     * Null until the first setUp. After that, it is shared by every test in the class.
     */
    static LwpServer server;
    static AuthHandlers accounts;
    static UserPushes pushes;
    /**
     * Holds action names with their common prefix removed, such as "LOGIN". It is cleared at the
     * end of each setUp.
     */
    static final List<String> broadcasts = new CopyOnWriteArrayList<String>();
    /**
     * Fetched from AuthService again in each setUp.
     */
    DefaultAuthProvider provider;

    /** Collects what a callback gets: the result, "ok" for null, or the error code. */
    static class Result<T> implements Callback<T> {
        /**
         * Unbounded. Each callback adds one item and get() removes one, so a Result reused for
         * several calls returns their outcomes in order.
         */
        final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

        public void onSuccess(T t) {
            // Null is replaced by "ok" because LinkedBlockingQueue does not accept null elements.
            got.add(t == null ? "ok" : t);
        }

        public void onException(String code, String reason) {
            // Only the code is kept. Tests compare it to expected codes such as "100".
            got.add(code);
        }

        public void onProgress(T data, int progress) {
        }

        /**
         * Waits through the static await, so the test fails if no outcome arrives within its 3000
         * rounds.
         */
        Object get() throws InterruptedException {
            await(() -> !got.isEmpty());
            return got.poll();
        }
    }

    /**
     * Reads LWP's private static sManager by reflection. If it is set, stops its schedule, pauses
     * it and clears the field. A null field means there is nothing to stop, so calling this twice
     * does no harm.
     */
    static void stopLwp() throws Exception {
        Field f = LWP.class.getDeclaredField("sManager");
        f.setAccessible(true);
        ConnectionManager manager = (ConnectionManager) f.get(null);
        if (manager != null) {
            manager.stopSchedule();
            manager.pause();
            f.set(null, null);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Stops the client before the server it is connected to.
        stopLwp();
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            stopLwp();
            IntentFilter filter = new IntentFilter();
            // Listens for the three auth broadcasts, each named "com.alibaba.wukong.auth."
            // followed by the action.
            for (String action : new String[]{"LOGIN", "LOGOUT", "KICKOUT"}) {
                filter.addAction("com.alibaba.wukong.auth." + action);
            }
            // Port 0 lets the system pick a free port, which server.port() reads back on the next
            // line.
            server = new LwpServer(0, AuthService.AUTH_URI, "key1", "").start();
            // Uses the same "key1" app key that the server and AuthHandlers are given.
            WKManager.init(RuntimeEnvironment.getApplication(), "key1", URI.create("tcp://127.0.0.1:" + server.port()));
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // The common prefix has 24 characters, so "com.alibaba.wukong.auth.LOGIN"
                    // becomes "LOGIN".
                    broadcasts.add(intent.getAction().substring(24));
                }
            }, filter);
        }
        // Fresh account data for every test. It holds the values the login tests send: domain d1
        // with org1 and as1, and openId 1001 with secret s1 and mobile 138001.
        accounts = new AuthHandlers(server, "key1");
        accounts.addDomain("d1", "org1", "as1");
        accounts.addAccount("d1", 1001, "s1", "138001");
        pushes = new UserPushes(server, AuthService.AUTH_URI, 3);
        provider = AuthService.getInstance().getAuthProvider();
        // Logs out before clearing broadcasts, so the LOGOUT caused by this reset is not seen by
        // the test.
        logout();
        broadcasts.clear();
    }

    /** Logs out and waits for a new connection to come back without a user. */
    static void logout() throws InterruptedException {
        // A copied snapshot, so that the later comparison is not affected by changes to the live
        // list.
        List<LwpServer.Session> before = new ArrayList<LwpServer.Session>(server.sessions());
        AuthService.getInstance().logout();
        await(() -> {
            List<LwpServer.Session> now = new ArrayList<LwpServer.Session>(server.sessions());
            // Done only when exactly one session is left, that session is not in the snapshot, and
            // it has no user. In other words, logout has been followed by a new connection without
            // a user.
            return now.size() == 1 && !before.contains(now.get(0)) && now.get(0).uid() == null;
        });
    }

    /**
     * Runs the main looper and the clock (10 ms every 5 ms, so an RPC's 20 s timeout passes) until
     * the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds, each moving the clock 10 ms, which is 30 s in all and more than the
        // 20 s RPC timeout. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Always uses domain d1, so only openId and secret vary between calls.
     */
    static LoginParam tokenLogin(long openId, String secretToken) {
        LoginParam p = new LoginParam();
        p.domain = "d1";
        p.openId = openId;
        p.secretToken = secretToken;
        return p;
    }

    /**
     * The callback outcome is ignored. The method waits only until the provider reports a
     * logged-in user.
     */
    void login() throws InterruptedException {
        provider.login(tokenLogin(1001, "s1"), new Result<AuthInfo>());
        await(() -> provider.isLogin());
    }

    /**
     * Assumes the client's own session is first in server.sessions(). The LOGIN broadcast is
     * awaited separately, as it may arrive after the callback.
     */
    void assertOnline(Object user, long openId) throws InterruptedException {
        assertEquals(openId, ((AuthInfoImpl) user).openId);
        assertEquals(AuthInfo.AuthStatus.ONLINE, ((AuthInfoImpl) user).status);
        assertTrue(provider.isLogin());
        assertEquals(String.valueOf(openId), server.sessions().get(0).uid());
        await(() -> broadcasts.contains("LOGIN"));
    }

    @Test
    public void tokenLoginGivesUserOnlineAndBroadcast() throws Exception {
        Result<AuthInfo> r = new Result<AuthInfo>();
        provider.login(tokenLogin(1001, "s1"), r);
        assertOnline(r.get(), 1001);
    }

    @Test
    public void secretLoginRegistersThenChecksSecret() throws Exception {
        AuthParam p = new AuthParam();
        p.org = "org1";
        p.domain = "d1";
        p.appSecret = "as1";
        p.openId = 2002;
        p.openSecret = "new";
        Result<AuthInfo> r = new Result<AuthInfo>();
        // The true flag is used for the new openId 2002. Logging out and calling again with false
        // and a wrong secret gives code 110002, with no user logged in. The same Result is reused,
        // and its first item has already been read.
        provider.loginWithAuth(p, true, r);
        assertOnline(r.get(), 2002);

        logout();
        p.openSecret = "wrong";
        provider.loginWithAuth(p, false, r);
        assertEquals("110002", r.get());
        assertFalse(provider.isLogin());
    }

    @Test
    public void signedLogin() throws Exception {
        ALoginParam p = new ALoginParam();
        p.domain = "d1";
        p.openId = 1001;
        p.nonce = "n1";
        p.timestamp = 1234L;
        // The signature covers app key, openId, nonce and timestamp joined by "&", which are the
        // values set above, using the domain's app secret "as1".
        p.signature = LwpServer.sign("as1", "key1&1001&n1&1234");
        Result<AuthInfo> r = new Result<AuthInfo>();
        provider.loginByALogin(p, r);
        assertOnline(r.get(), 1001);
    }

    @Test
    public void smsCodeThenSmsLogin() throws Exception {
        SmsParam p = new SmsParam();
        p.org = "org1";
        p.domain = "d1";
        p.appSecret = "as1";
        p.mobile = "138001";
        Result<Void> sent = new Result<Void>();
        // A successful send calls back with null, which Result records as "ok".
        provider.sendLoginSms(p, sent);
        assertEquals("ok", sent.get());

        // Reads the code the server issued for this domain and mobile, so the login uses the real
        // code.
        p.code = accounts.smsCode("d1", "138001");
        Result<AuthInfo> r = new Result<AuthInfo>();
        provider.loginBySms(p, r);
        assertOnline(r.get(), 1001);
    }

    @Test
    public void loginWhileOneRunsGets100AndBadParameter101002() throws Exception {
        Result<AuthInfo> first = new Result<AuthInfo>();
        Result<AuthInfo> second = new Result<AuthInfo>();
        provider.login(tokenLogin(1001, "s1"), first);
        // The second login starts while the first is still running and fails at once with "100".
        // The first one still completes.
        provider.login(tokenLogin(1001, "s1"), second);
        assertEquals("100", second.get());
        assertOnline(first.get(), 1001);

        // An openId of 0 is rejected with "101002". second is reused, and its "100" was already
        // read.
        provider.login(tokenLogin(0, "s1"), second);
        assertEquals("101002", second.get());
    }

    @Test
    public void restoresSessionAndAutoLogsInAfterRestart() throws Exception {
        login();
        // The access token is kept from this login and restored after logout, together with
        // refresh token "r".
        String access = provider.getLoggedInToken();
        logout();

        TokenParam t = new TokenParam();
        t.domain = "d1";
        t.openId = 1001;
        t.accessToken = access;
        t.refreshToken = "r";
        Result<AuthInfo> r = new Result<AuthInfo>();
        provider.restoreSession(t, r);
        assertOnline(r.get(), 1001);

        // the start's Application: Robolectric gives each test another one with other preferences
        Field app = DefaultAuthProvider.class.getDeclaredField("mContext");
        app.setAccessible(true);
        // A new provider on the same Context reads back the saved openId and domain without
        // logging in. autoLogin reports a user at once, and the status becomes ONLINE later.
        DefaultAuthProvider restarted = new DefaultAuthProvider((Context) app.get(provider));
        assertEquals(1001, restarted.getAuthInfo().openId);
        assertEquals("d1", restarted.getAuthInfo().domain);
        restarted.autoLogin(1001);
        assertTrue(restarted.isLogin());
        await(() -> restarted.getAuthInfo().status == AuthInfo.AuthStatus.ONLINE);
    }

    @Test
    public void refreshGivesNewTokenLogsOutOnAuthErrorAndStaysOfflineOnNetworkError() throws Exception {
        login();
        String old = provider.getLoggedInToken();
        Result<AuthInfo> r = new Result<AuthInfo>();
        provider.refreshToken2(r);
        assertOnline(r.get(), 1001);
        assertNotEquals(old, provider.getLoggedInToken());

        // The refresh handler now sends no reply. The call ends only after the RPC timeout that
        // await's clock reaches: the user stays logged in, but the result is OFFLINE.
        server.handle(AuthHandlers.PATH + "refreshToken", (s, q) -> null);
        provider.refreshToken2(r);
        assertEquals(AuthInfo.AuthStatus.OFFLINE, ((AuthInfoImpl) r.get()).status);
        assertTrue(provider.isLogin());

        TokenParam t = new TokenParam();
        t.domain = "d1";
        t.openId = 1001;
        t.accessToken = "forged";
        t.refreshToken = "forged";
        // Re-creating the handlers routes refreshToken to the account handlers again, so the
        // forged tokens are refused with "110004" and the user is logged out.
        accounts = new AuthHandlers(server, "key1");
        provider.restoreSession(t, r);
        assertEquals("110004", r.get());
        assertFalse(provider.isLogin());
    }

    @Test
    public void kickReachesOtherDeviceAndLogoutLeavesConnection() throws Exception {
        login();
        Socket other = new Socket(InetAddress.getLoopbackAddress(), server.port());
        // A second device written by hand: a request line, a token issued for uid 1001, a mid
        // header, and a blank line that ends the headers.
        other.getOutputStream().write(("LWP /subscribe\ntoken:" + server.issueToken("1001") + "\nmid:1 0\n\n")
                .getBytes(StandardCharsets.UTF_8));
        await(() -> server.sessions().size() == 2 && "1001".equals(server.sessions().get(1).uid()));

        Result<Void> r = new Result<Void>();
        provider.kick2(1001, "other", r);
        assertEquals("ok", r.get());
        InputStream in = other.getInputStream();
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time until the kickout push appears in the text.
        while (text.indexOf("LWP /push/kickout") < 0) {
            text.append((char) in.read());
        }
        other.close();

        // The logout helper checks that a new connection comes back without a user, and the LOGOUT
        // broadcast is awaited.
        logout();
        assertFalse(provider.isLogin());
        await(() -> broadcasts.contains("LOGOUT"));
    }

    @Test
    public void authErrorsLogOutOtherErrorsStayOffline() throws Exception {
        // Each row gives the refresh reply status, an optional error code, and whether the user
        // should still be logged in afterwards. 401, and 400 with 101004, log out; 503 keeps the
        // user.
        String[][] cases = {{"401", "", "false"}, {"400", "101004", "false"}, {"503", "", "true"}};
        for (String[] c : cases) {
            // Logs in each round, since an earlier row may have logged the user out.
            login();
            server.handle(AuthHandlers.PATH + "refreshToken", (s, q) -> {
                LwpServer.Frame reply = LwpServer.Frame.response(Integer.parseInt(c[0]));
                if (!c[1].isEmpty()) {
                    // The error body is encoded with the "p" cast, as the login test also does for
                    // its request body.
                    reply.body = com.selrovel.pack.common.CastFactory.getCast("p")
                            .encode(new com.selrovel.idl.service.ResultError(c[1], "x"));
                }
                return reply;
            });
            Result<AuthInfo> r = new Result<AuthInfo>();
            provider.refreshToken2(r);
            // Only waits for the callback. Its value is not checked.
            r.get();
            // The status code is used as the assertion message, so a failure names its row.
            assertEquals(c[0], Boolean.parseBoolean(c[2]), provider.isLogin());
        }
    }

    @Test
    public void refreshAskedWhileTheRestoresRefreshRunsGets100() throws Exception {
        // An unanswered refresh keeps the refresh started by restoreSession pending. The count
        // taken first makes the later checks relative, since received keeps frames from every
        // test.
        server.handle(AuthHandlers.PATH + "refreshToken", (s, q) -> null);
        int sent = count(AuthHandlers.PATH + "refreshToken");
        TokenParam t = new TokenParam();
        t.domain = "d1";
        t.openId = 1001;
        t.accessToken = "old";
        t.refreshToken = "r";
        Result<AuthInfo> restore = new Result<AuthInfo>();
        provider.restoreSession(t, restore);
        await(() -> count(AuthHandlers.PATH + "refreshToken") == sent + 1);

        Result<AuthInfo> r = new Result<AuthInfo>();
        // A refresh asked while the restore's refresh runs fails with "100" and sends no extra
        // request, as the unchanged count shows. The restore itself ends OFFLINE.
        provider.refreshToken2(r);
        assertEquals("100", r.get());
        assertEquals(AuthInfo.AuthStatus.OFFLINE, ((AuthInfoImpl) restore.get()).status);
        assertEquals(sent + 1, count(AuthHandlers.PATH + "refreshToken"));
    }

    @Test
    public void onlyNoAuthCallsGoBeforeAuth() throws Exception {
        Result<Void> kick = new Result<Void>();
        // Called before any login. The loop below keeps the last index of each URI, and the kick
        // must come after loginWithToken.
        provider.kick2(1001, "other", kick);
        Result<AuthInfo> login = new Result<AuthInfo>();
        provider.login(tokenLogin(1001, "s1"), login);
        assertOnline(login.get(), 1001);
        assertEquals("ok", kick.get());
        int kickAt = 0;
        int loginAt = 0;
        for (int i = 0; i < server.received.size(); i++) {
            String uri = server.received.get(i).uri;
            kickAt = uri.endsWith("/kick") ? i : kickAt;
            loginAt = uri.endsWith("/loginWithToken") ? i : loginAt;
        }
        assertTrue(kickAt > loginAt);
    }

    @Test
    public void noticesReachListenersOnMainThreadAndAreAcked() throws Exception {
        login();
        final List<Object> got = new CopyOnWriteArrayList<Object>();
        PushDispatcher.addListener(new WKPushListener() {
            public void onReceived(List<CustomData> datas) {
                // Records whether the call runs on the main looper, then the data. The listener
                // removes itself so that later notices are not added to this list.
                got.add(Looper.myLooper() == Looper.getMainLooper());
                got.addAll(datas);
                PushDispatcher.removeListener(this);
            }
        });
        // A notice of type 5 with content "hi". The first returned future gives the client's ack,
        // which must have status 200.
        List<CompletableFuture<LwpServer.Frame>> acks = pushes.notice("1001", 5, "hi");
        await(() -> got.size() == 2);
        assertEquals(true, got.get(0));
        assertEquals("hi", ((CustomData) got.get(1)).content);
        assertEquals(5, (int) ((CustomData) got.get(1)).type);
        assertEquals(200, acks.get(0).get(5, TimeUnit.SECONDS).status);
    }

    @Test
    public void loginElsewhereKicksOut() throws Exception {
        login();
        TokenLoginModel m = new TokenLoginModel();
        m.domain = "d1";
        m.appKey = "key1";
        m.deviceId = "other";
        m.secretToken = "s1";
        // The body is a one-element list encoded with the "p" cast. The same secret from another
        // device "other" makes the server kick the logged-in device.
        byte[] body = CastFactory.getCast("p").encode(Arrays.asList(m));
        Socket other = new Socket(InetAddress.getLoopbackAddress(), server.port());
        // The len header is set to the exact length of the body written on the next line.
        other.getOutputStream().write(("LWP /r/OAuthIService/loginWithToken\nmid:1 0\nlen:" + body.length + "\n\n")
                .getBytes(StandardCharsets.UTF_8));
        other.getOutputStream().write(body);

        await(() -> broadcasts.contains("KICKOUT"));
        assertFalse(provider.isLogin());
        // The kick the server sent must be acked with status 200.
        assertEquals(200, accounts.kickAcks.get(0).get(5, TimeUnit.SECONDS).status);
        other.close();
    }

    @Test
    public void syncItemsGoToTheirTypeTooLongFetchesTheDifferenceAndFailuresAreAcked() throws Exception {
        login();
        final List<String> got = new CopyOnWriteArrayList<String>();
        SyncPushDispatcher.addListener(new WKSyncPushListener() {
            public void onReceived(List<CustomSyncData> datas) {
                for (CustomSyncData d : datas) {
                    got.add(d.type + d.content);
                }
            }
        });
        SyncEventDispatcher.addListener(new SyncEventListener() {
            public void onTooLong() {
                got.add("tooLong");
            }

            public void onTooLong2() {
            }
        });
        // Three items are held: two of type 3501 and one of 99. After the sync, listeners get only
        // "1a" and "3c", because type and content are concatenated for each item.
        pushes.hold("1001", 3501, payload(1, "a"));
        pushes.hold("1001", 99, payload(2, "b"));
        pushes.hold("1001", 3501, payload(3, "c"));
        assertEquals(200, pushes.sync("1001").get(0).get(5, TimeUnit.SECONDS).status);
        await(() -> got.size() == 2);
        assertEquals(Arrays.asList("1a", "3c"), got);

        // Four more items. The listener first sees "tooLong", then the four items from the
        // difference fetch. The wait covers two ackDiff calls and the end of diffing.
        for (String s : new String[]{"d", "e", "f", "g"}) {
            pushes.hold("1001", 3501, payload(4, s));
        }
        pushes.sync("1001");
        await(() -> got.size() == 7 && count("/r/SyncService/ackDiff") == 2 && !SyncService.getInstance().isDiffing());
        assertEquals(Arrays.asList("tooLong", "4d", "4e", "4f", "4g"), got.subList(2, 7));
        Result<SyncInfo> state = new Result<SyncInfo>();
        new SyncRpcClient().requestState(new SyncInfo(), state);
        // Seven items were held in all, and the state the server reports has pts 7.
        assertEquals(7, ((SyncInfo) state.get()).pts);

        // A one-byte payload that the client is expected to ack with status 400.
        pushes.hold("1001", 3501, new byte[]{(byte) 0xc1});
        assertEquals(400, pushes.sync("1001").get(0).get(5, TimeUnit.SECONDS).status);
    }

    /**
     * Encodes a PayloadModel with the "p" cast, in the form used by the sync tests above.
     */
    static byte[] payload(int type, String content) {
        PayloadModel p = new PayloadModel();
        p.type = type;
        p.content = content;
        return CastFactory.getCast("p").encode(p);
    }

    /**
     * Counts exact URI matches over every frame the shared server has received in this run, not
     * only in the current test.
     */
    static int count(String uri) {
        int n = 0;
        for (LwpServer.Frame f : server.received) {
            n += uri.equals(f.uri) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void cloudSettingsOfSubscribeAreMergedAndKept() throws Exception {
        // A value sent with 2 before login is delivered with the login. After that, "5" sent with
        // 1 does not replace it, while the new key "mode" is added.
        pushes.setting("im", "size", "10", 2);
        login();
        assertEquals("10", CloudSettingPref.getInstance().get("im", "size").getValue());

        logout();
        pushes.setting("im", "size", "5", 1);
        pushes.setting("im", "mode", "a", 1);
        login();
        assertEquals("10", CloudSettingPref.getInstance().get("im", "size").getValue());
        assertEquals("a", CloudSettingPref.getInstance().get("im", "mode").getValue());
    }
}
