/*
 * Runs as a Robolectric test that plays an app of WKManager's login and push layer against the
 * server from wk.server, printing what it gets and then logging out. Push and sync listeners are
 * registered before the login, so anything pushed after it is printed. The login callback writes
 * into a one-element array. A polling loop on the test thread prints that value once, while it
 * keeps idling the main looper for the whole wait so that queued callbacks run.
 */
package com.alibaba.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.auth.PushDispatcher;
import com.alibaba.wukong.auth.SyncPushDispatcher;
import com.alibaba.wukong.push.CustomData;
import com.alibaba.wukong.push.CustomSyncData;
import com.alibaba.wukong.push.WKPushListener;
import com.alibaba.wukong.push.WKSyncPushListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;

/**
 * Plays an app of the login and push layer: starts WKManager against the stand-in server
 * (-Dwk.server=host:port, -Dwk.appKey), logs in with a user's secret token (-Dwk.domain,
 * -Dwk.openId, -Dwk.secretToken), listens to notices and sync payloads for -Dwk.wait seconds,
 * printing what comes, then logs out. See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class WKExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WKManager.init(app, System.getProperty("wk.appKey", "demo-key"),
                URI.create("tcp://" + System.getProperty("wk.server", "127.0.0.1:7001")));

        // Neither listener is removed, so both keep printing until the test ends.
        PushDispatcher.addListener(new WKPushListener() {
            public void onReceived(List<CustomData> datas) {
                for (CustomData d : datas) {
                    System.out.println("notice: type " + d.type + " " + d.content);
                }
            }
        });
        SyncPushDispatcher.addListener(new WKSyncPushListener() {
            public void onReceived(List<CustomSyncData> datas) {
                for (CustomSyncData d : datas) {
                    System.out.println("sync payload: type " + d.type + " " + d.content);
                }
            }
        });

        LoginParam param = new LoginParam();
        param.domain = System.getProperty("wk.domain", "demo");
        // Long.parseLong throws if wk.openId is not a whole number.
        param.openId = Long.parseLong(System.getProperty("wk.openId", "1001"));
        param.secretToken = System.getProperty("wk.secretToken", "demo-user-secret");
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local. The callback writes it and the loop below reads it.
        final Object[] result = new Object[1];
        AuthService.getInstance().getAuthProvider().login(param, new Callback<AuthInfo>() {
            public void onSuccess(AuthInfo user) {
                result[0] = "logged in: openId " + user.openId + ", " + user.status;
            }

            public void onException(String code, String reason) {
                result[0] = "login failed: " + code + " " + reason;
            }

            public void onProgress(AuthInfo data, int progress) {
            }
        });
        // The wait is given in seconds. The default of 20 sets end to now plus 20000 ms. The loop
        // runs for the full time even after login, so that pushes keep being printed.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wk.wait", "20"));
        boolean printed = false;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the Robolectric main looper, which is where these callbacks
            // are run in this test. Without this call, nothing queued there would run.
            shadowOf(Looper.getMainLooper()).idle();
            // The flag makes sure the login result is printed only once, however many rounds
            // follow.
            if (!printed && result[0] != null) {
                System.out.println(result[0]);
                printed = true;
            }
            // Pauses 50 ms between rounds to keep the loop from spinning.
            Thread.sleep(50);
        }
        AuthService.getInstance().logout();
        // Prints true once isLogin reports that no user is logged in.
        System.out.println("logged out: " + !AuthService.getInstance().isLogin());
    }
}
