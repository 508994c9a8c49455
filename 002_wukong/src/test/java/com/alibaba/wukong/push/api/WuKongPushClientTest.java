package com.alibaba.wukong.push.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.push.model.AndroidNotificationModel;
import com.alibaba.wukong.push.model.DeviceIdPushRequest;
import com.alibaba.wukong.push.model.NotificationModel;
import com.alibaba.wukong.push.model.OpenIdDevicesPushRequest;
import com.alibaba.wukong.push.model.OpenIdPushRequest;
import com.alibaba.wukong.push.model.PushModel;
import com.alibaba.wukong.push.model.PushResponse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.openapi.OpenApiServer;

/**
 * Job 12: the push client to open ids, to one user's devices and to device ids, against the
 * open-API stand-in.
 */
public class WuKongPushClientTest {

    private static OpenApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new OpenApiServer("pkey", "psecret").start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void pushToOpenIdsDevicesAndDeviceIds() throws Exception {
        WuKongPushClientImpl push = new WuKongPushClientImpl("pkey", "psecret", "127.0.0.1:" + server.getPort(),
            null, 1);
        PushModel model = new PushModel();
        model.setContent("news");
        NotificationModel notification = new NotificationModel();
        notification.setAndroidModel(new AndroidNotificationModel());
        notification.getAndroidModel().setAlertContent("alert");

        OpenIdPushRequest toUsers = new OpenIdPushRequest();
        toUsers.setPusher(1L);
        toUsers.setOpenIds(Arrays.asList(2L, 3L));
        toUsers.setPushModel(model);
        toUsers.setNotificationModel(notification);
        PushResponse users = new PushResponse();
        assertTrue(push.openIdsPush(toUsers, users, 5000));

        OpenIdDevicesPushRequest toUserDevices = new OpenIdDevicesPushRequest();
        toUserDevices.setPusher(1L);
        toUserDevices.setOpenId(4L);
        toUserDevices.setDeviceIds(Arrays.asList("d4a", "d4b"));
        toUserDevices.setPushModel(model);
        PushResponse userDevices = new PushResponse();
        assertTrue(push.openIdDevicesPush(toUserDevices, userDevices, 5000));

        DeviceIdPushRequest toDevices = new DeviceIdPushRequest();
        toDevices.setPusher(1L);
        toDevices.setDeviceIds(Arrays.asList("d5"));
        toDevices.setMsgModel(model);
        PushResponse devices = new PushResponse();
        assertTrue(push.deviceIdsPush(toDevices, devices, 5000));

        String expected = users.getPushMessageId() + ":2:null " + users.getPushMessageId() + ":3:null "
            + userDevices.getPushMessageId() + ":4:d4a " + userDevices.getPushMessageId() + ":4:d4b "
            + devices.getPushMessageId() + ":null:d5";
        assertEquals(expected, server.getPushes().stream()
            .map(p -> p.pushMessageId() + ":" + p.openId() + ":" + p.deviceId()).collect(Collectors.joining(" ")));
        assertEquals(5, server.getPushes().stream().filter(p -> p.body().contains("news")).count());
        assertTrue(server.getPushes().get(0).body().contains("alert"));
    }
}
