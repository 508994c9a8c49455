package com.alibaba.wukong.im.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.im.model.blacklist.*;
import com.alibaba.wukong.im.model.conversation.*;
import com.alibaba.wukong.im.model.file.UploadFileRequest;
import com.alibaba.wukong.im.model.file.UploadFileResponse;
import com.alibaba.wukong.im.model.follow.*;
import com.alibaba.wukong.im.model.message.*;
import com.alibaba.wukong.im.model.push.PushDataModel;
import com.alibaba.wukong.im.model.push.SingleUserMessagePushRequest;
import com.alibaba.wukong.im.model.user.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.openapi.OpenApiServer;

/**
 * Jobs 1-11 of the IM client, each through WuKongImClientImpl against the open-API stand-in.
 */
public class WuKongImClientTest {

    private static final int T = 5000;
    private static OpenApiServer server;
    private static WuKongImClientImpl im;

    @BeforeClass
    public static void start() throws Exception {
        server = new OpenApiServer("key", "secret").start(0);
        im = new WuKongImClientImpl("key", "secret", "127.0.0.1:" + server.getPort(), null, 1);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void blacklist() throws Exception {
        AddToBlacklistRequest add = new AddToBlacklistRequest();
        add.setOpenId(101L);
        add.setBlackOpenId(102L);
        BlacklistResponse r = new BlacklistResponse();
        assertTrue(im.addToBlacklist(add, r, T));
        assertEquals(1, r.getBlacklistModel().getStatus().intValue());
        StatusGetRequest status = new StatusGetRequest();
        status.setOpenId(101L);
        status.setStatusOpenId(102L);
        im.getStatusBlackList(status, r, T);
        assertEquals(1, r.getBlacklistModel().getStatus().intValue());
        PageGetRequest page = new PageGetRequest();
        page.setOpenId(101L);
        BlacklistPageModelResponse p = new BlacklistPageModelResponse();
        im.listAllBlackList(page, p, T);
        assertEquals(102L, p.getHttpBlcklistPageModel().getModels().get(0).getOpenId().longValue());
        CheckMeInBlacklistRequest check = new CheckMeInBlacklistRequest();
        check.setOpenId(102L);
        check.setOpenIds(Arrays.asList(101L, 103L));
        im.reverseQueryBlackList(check, p, T);
        assertEquals(1, p.getHttpBlcklistPageModel().getModels().size());
        RemoveFromBlacklistRequest remove = new RemoveFromBlacklistRequest();
        remove.setOpenId(101L);
        remove.setBlackOpenId(102L);
        im.removeBlacklist(remove, r, T);
        im.getStatusBlackList(status, r, T);
        assertEquals(0, r.getBlacklistModel().getStatus().intValue());
    }

    @Test
    public void followRelations() throws Exception {
        follow(201L, 202L);
        follow(202L, 201L);
        follow(201L, 203L);
        GetStatusRequest status = new GetStatusRequest();
        status.setMyOpenId(201L);
        status.setPeerOpenId(202L);
        status.setTag(5L);
        FollowResponse f = new FollowResponse();
        im.getStatus(status, f, T);
        assertEquals(3, f.getFollowModel().getStatus().intValue());
        QueryFollowingRequest following = new QueryFollowingRequest();
        following.setOpenId(201L);
        following.setTag(5L);
        following.setcount(1);
        QueryFollowResponse q = new QueryFollowResponse();
        im.queryFollowing(following, q, T);
        assertEquals("[202]", ids(q.getModelList()));
        following.setCursor(q.getNextCursor());
        im.queryFollowing(following, q, T);
        assertEquals("[203]", ids(q.getModelList()));
        assertNull(q.getNextCursor());
        QueryFollowersRequest followers = new QueryFollowersRequest();
        followers.setOpenId(201L);
        followers.setTag(5L);
        im.queryFollowers(followers, q, T);
        assertEquals("[202]", ids(q.getModelList()));
        QueryBinFollowRequest mutual = new QueryBinFollowRequest();
        mutual.setOpenId(203L);
        mutual.setTag(5L);
        im.queryBinFollow(mutual, q, T);
        assertEquals("[]", ids(q.getModelList()));
        UnfollowRequest unfollow = new UnfollowRequest();
        unfollow.setMyOpenId(201L);
        unfollow.setOpenId(202L);
        unfollow.setTag(5L);
        im.unfollow(unfollow, f, T);
        assertEquals(2, f.getFollowModel().getStatus().intValue());
        QueryAllRequest all = new QueryAllRequest();
        all.setOpenId(201L);
        all.setTag(5L);
        im.queryAll(all, q, T);
        assertEquals("[202, 203]", ids(q.getModelList()));
    }

    @Test
    public void userProfiles() throws Exception {
        user(301L, "ann");
        user(302L, "bob");
        UpdateUserTagRequest tag = new UpdateUserTagRequest();
        tag.setOpenId(301L);
        tag.setTag(7L);
        im.updateUserTag(tag, T);
        QuerySingleUserRequest one = new QuerySingleUserRequest();
        one.setOpenId(301L);
        QuerySingleUserResponse u = new QuerySingleUserResponse();
        im.queryUser(one, u, T);
        assertEquals("ann", u.getUserProfile().getNick());
        assertEquals(7L, u.getUserProfile().getTag().longValue());
        QueryBatchUserequest many = new QueryBatchUserequest();
        many.setOpenIds(new ArrayList<>(Arrays.asList(302L, 399L, 301L)));
        QueryBatchUserResponse b = new QueryBatchUserResponse();
        im.queryBatchUser(many, b, T);
        assertEquals("[bob, ann]",
            b.getUserProfileList().stream().map(UserProfile::getNick).collect(Collectors.toList()).toString());
    }

    @Test
    public void conversationLifecycleAndMembership() throws Exception {
        String cid = group(401L, 402L, 403L);
        AddConversationMemberRequest add = new AddConversationMemberRequest();
        add.setOpenId(402L);
        add.setConversationId(cid);
        add.setOpenIds(Arrays.asList(404L, 402L));
        AddConversationMemberResponse added = new AddConversationMemberResponse();
        im.addConversationMember(add, added, T);
        assertEquals("[404]", added.getOpenIds().toString());
        RemoveConversationMemberRequest remove = new RemoveConversationMemberRequest();
        remove.setOpenId(401L);
        remove.setConversationId(cid);
        remove.setOpenIds(Arrays.asList(404L));
        RemoveConversationMemberResponse removed = new RemoveConversationMemberResponse();
        im.removeConversationMember(remove, removed, T);
        assertEquals("[404]", removed.getOpenIds().toString());
        UpdateConversationMemberLimitRequest limit = new UpdateConversationMemberLimitRequest();
        limit.setOpenId(401L);
        limit.setConversationId(cid);
        limit.setMemberLimit(3);
        im.updateConversationMemberLimite(limit, T);
        refused(() -> im.addConversationMember(add, added, T));
        limit.setMemberLimit(10);
        im.updateConversationMemberLimite(limit, T);
        UpdateAddMemberAuthRequest auth = new UpdateAddMemberAuthRequest();
        auth.setOpenId(401L);
        auth.setConversationId(cid);
        auth.setAuthority(1);
        im.updateConversationAddMemberAuth(auth, T);
        refused(() -> im.addConversationMember(add, added, T));
        QuitConversationRequest quit = new QuitConversationRequest();
        quit.setOpenId(403L);
        quit.setConversationId(cid);
        quit.setMessage("bye");
        im.quitConversation(quit, T);
        UpdateConversationOwnerRequest owner = new UpdateConversationOwnerRequest();
        owner.setOpenId(401L);
        owner.setConversationId(cid);
        owner.setOwnerId(402L);
        im.updateConversationOwner(owner, T);
        QuitConversationSilentRequest silent = new QuitConversationSilentRequest();
        silent.setOpenId(401L);
        silent.setConversationId(cid);
        im.quitConversationSilent(silent, T);
        assertEquals(402L, conversation(402L, cid).getOwnerId().longValue());
        assertEquals(1, conversation(402L, cid).getMemberCount().intValue());
        refused(() -> conversation(401L, cid));
        DisbindConversationRequest disband = new DisbindConversationRequest();
        disband.setOpenId(402L);
        disband.setConversationId(cid);
        im.disbindConversation(disband, T);
        refused(() -> conversation(402L, cid));
    }

    @Test
    public void conversationSettings() throws Exception {
        String cid = group(501L, 502L);
        UpdateConversationTitleRequest title = new UpdateConversationTitleRequest();
        title.setOpenId(501L);
        title.setConversationId(cid);
        title.setNewTitle("team");
        im.updateConversationTitle(title, T);
        UpdateConversationIconRequest icon = new UpdateConversationIconRequest();
        icon.setOpenId(502L);
        icon.setConversationId(cid);
        icon.setNewIcon("@icon");
        im.updateConversationIcon(icon, T);
        UpdateConversationTagRequest tag = new UpdateConversationTagRequest();
        tag.setOpenId(501L);
        tag.setConversationId(cid);
        tag.setTag(9);
        im.updateConversationTag(tag, T);
        UpdateConversationExtensionRequest ext = new UpdateConversationExtensionRequest();
        ext.setOpenId(501L);
        ext.setConversationId(cid);
        ext.setExtension(Map.of("a", "1", "b", "2"));
        im.updateConversationExtension(ext, T);
        ext.setExtension(Map.of("a", "3"));
        im.updateConversationExtension(ext, T);
        UpdateConversationExtByKeysRequest keys = new UpdateConversationExtByKeysRequest();
        keys.setOpenId(501L);
        keys.setConversationId(cid);
        keys.setExtension(Map.of("c", "4"));
        im.updateConversationExtByKeys(keys, T);
        UpdateXpnStatusRequest xpn = new UpdateXpnStatusRequest();
        xpn.setOpenId(501L);
        xpn.setConversationId(cid);
        xpn.setXpnStatus(1);
        im.updateConversationXpnStatus(xpn, T);
        UpdateConversationSuperRequest sup = new UpdateConversationSuperRequest();
        sup.setOpenId(501L);
        sup.setConversationId(cid);
        sup.setSuperGroup(1);
        im.updateConversationMemberSuper(sup, T);
        SetConversationTopRequest top = new SetConversationTopRequest();
        top.setOpenId(501L);
        top.setConversationId(cid);
        top.setToTop(true);
        SetConversationTopResponse topped = new SetConversationTopResponse();
        im.setConversationTop(top, topped, T);
        assertTrue(topped.getTop() > 0);
        Conversation c = conversation(501L, cid);
        assertEquals("team @icon 9 {a=3, c=4} 1 1 " + topped.getTop(), c.getTitle() + " " + c.getIcon() + " "
            + c.getTag() + " " + new java.util.TreeMap<>(c.getExtension()) + " " + c.getXpnStatus() + " "
            + c.getSuperGroup() + " " + c.getTop());
        text(502L, cid, "hi");
        ClearConversationMessageRequest clear = new ClearConversationMessageRequest();
        clear.setOpenId(501L);
        clear.setConversationId(cid);
        im.clearConversationMessage(clear, T);
        assertEquals(0, history(501L, cid).size());
        assertEquals(1, history(502L, cid).size());
        UpdateConversationStatusRequest hide = new UpdateConversationStatusRequest();
        hide.setOpenId(501L);
        hide.setConversationId(cid);
        hide.setStatus(0);
        im.updateConversationStatus(hide, T);
        assertEquals(0, conversation(501L, cid).getStatus().intValue());
    }

    @Test
    public void conversationQueries() throws Exception {
        String a = group(601L, 602L, 603L);
        String b = group(601L, 604L);
        text(602L, a, "new");
        QueryConversationsRequest list = new QueryConversationsRequest();
        list.setOpenId(601L);
        QueryConversationsResponse cs = new QueryConversationsResponse();
        im.queryConversations(list, cs, T);
        assertEquals(Arrays.asList(a, b), cids(cs.getConversations()));
        QueryUnreadMessageConversationRequest unread = new QueryUnreadMessageConversationRequest();
        unread.setOpenId(601L);
        im.queryUnreadMessageConversation(unread, cs, T);
        assertEquals(Arrays.asList(a), cids(cs.getConversations()));
        QueryNewestConversationRequest newest = new QueryNewestConversationRequest();
        newest.setOpenId(604L);
        newest.setCount(5);
        QueryNewestConversationResponse n = new QueryNewestConversationResponse();
        im.queryNewestConversations(newest, n, T);
        assertEquals(Arrays.asList(b), cids(n.getConversations()));
        QueryGroupConversationRequest groups = new QueryGroupConversationRequest();
        groups.setOpenId(602L);
        QueryGroupConversationResponse g = new QueryGroupConversationResponse();
        im.queryGroupConversation(groups, g, T);
        assertEquals(Arrays.asList(a), cids(g.getConversations()));
        QueryConversationByCidsRequest byIds = new QueryConversationByCidsRequest();
        byIds.setOpenId(604L);
        byIds.setConversationIds(Arrays.asList(a, b));
        QueryConversationByCidsResponse bi = new QueryConversationByCidsResponse();
        im.queryConversationByCids(byIds, bi, T);
        assertEquals(Arrays.asList(b), cids(bi.getConversations()));
        assertEquals(1, conversation(601L, a).getUnreadCount().intValue());
        QueryConversationByIdUnlimitedRequest unlimited = new QueryConversationByIdUnlimitedRequest();
        unlimited.setOpenId(604L);
        unlimited.setConversationId(a);
        QueryConversationByIdUnlimitedResponse u = new QueryConversationByIdUnlimitedResponse();
        im.queryConversationByIdUnlimited(unlimited, u, T);
        assertEquals(3, u.getConversation().getMemberCount().intValue());
        QueryConversationProfileRequest profiles = new QueryConversationProfileRequest();
        profiles.setConversationIds(new ArrayList<>(Arrays.asList(b)));
        QueryConversationProfileResponse p = new QueryConversationProfileResponse();
        im.queryConversationProfile(profiles, p, T);
        assertEquals(601L, p.getConversationProfiles().get(0).getOwnerId().longValue());
        QueryConversationMembersRequest members = new QueryConversationMembersRequest();
        members.setOpenId(601L);
        members.setConversationId(a);
        members.setOffset(1);
        members.setCount(5);
        QueryConversationMembersResponse m = new QueryConversationMembersResponse();
        im.queryConversationMembers(members, m, T);
        assertEquals("[602, 603]", m.getOpenIds().toString());
        QueryMemberRoleRequest roles = new QueryMemberRoleRequest();
        roles.setConversationId(a);
        roles.setOpenIds(Arrays.asList(601L, 603L, 699L));
        QueryMemberRoleResponse r = new QueryMemberRoleResponse();
        im.queryMemberRole(roles, r, T);
        assertEquals("601:1 603:3", r.getMemberRoles().stream().map(x -> x.getOpenId() + ":" + x.getRole())
            .collect(Collectors.joining(" ")));
    }

    @Test
    public void sendingMessages() throws Exception {
        String cid = group(701L, 702L);
        String media = upload("img".getBytes());
        ImageContent image = new ImageContent();
        image.setMediaId(media);
        AudioContent audio = new AudioContent();
        audio.setMediaId(media);
        audio.setDuration(3);
        FileContent file = new FileContent();
        file.setMediaId(media);
        file.setFileName("a.txt");
        CustomAttachment attachment = new CustomAttachment();
        attachment.setText("card");
        SendMessageResponse r = new SendMessageResponse();
        text(701L, cid, "hello");
        SendImageMessageRequest img = base(new SendImageMessageRequest(), 701L, cid);
        img.setContent(new ImageMessageContent());
        img.getContent().setImageContent(image);
        im.sendImageMessage(img, r, T);
        SendAudioMessageRequest aud = base(new SendAudioMessageRequest(), 701L, cid);
        aud.setContent(new AudioMessageContent());
        aud.getContent().setAudioContent(audio);
        im.sendAudioMessage(aud, r, T);
        SendAudioImageMessageRequest ai = base(new SendAudioImageMessageRequest(), 702L, cid);
        ai.setContent(new AudioImageMessageContent());
        ai.getContent().setAudioContent(audio);
        ai.getContent().setImageContent(image);
        im.sendAudioImageMessage(ai, r, T);
        SendFileMessageRequest f = base(new SendFileMessageRequest(), 702L, cid);
        f.setContent(new FileMessageContent());
        f.getContent().setFileContent(file);
        im.sendFileMessage(f, r, T);
        SendCustomMessageRequest c = base(new SendCustomMessageRequest(), 702L, cid);
        c.setContent(new CustomMessageContent());
        c.getContent().setAttachmentList(Arrays.asList(attachment));
        im.sendCustomMessage(c, r, T);
        List<Message> h = history(701L, cid);
        assertEquals(r.getMessageId(), h.get(0).getMessageId());
        assertEquals("[CUSTOM, FILE, AUDIO_IMAGE, AUDIO, IMAGE, TEXT]",
            h.stream().map(m -> m.getContent().get("contentType")).collect(Collectors.toList()).toString());
        assertEquals("hello", h.get(5).getContent().get("text"));
        assertEquals(702L, h.get(0).getSenderId().longValue());
    }

    @Test
    public void messageOperations() throws Exception {
        String cid = group(801L, 802L);
        long m1 = text(801L, cid, "one");
        long m2 = text(801L, cid, "two");
        SetMessageReadRequest read = new SetMessageReadRequest();
        read.setOpenId(802L);
        read.setMessageIds(Arrays.asList(m1));
        im.setMessageRead(read, T);
        assertEquals(2, message(802L, m1).getMessageStatus().getReceiveStatus().intValue());
        MessageRecallRequest recall = new MessageRecallRequest();
        recall.setOpenId(801L);
        recall.setMessageId(m2);
        im.recallMessage(recall, T);
        assertEquals(1, message(802L, m2).getRecallStatus().intValue());
        UpdateMessageExtRequest ext = new UpdateMessageExtRequest();
        ext.setOpenId(801L);
        ext.setMessageId(m1);
        ext.setExtension(Map.of("k", "v"));
        im.UpdateMessageExt(ext, T);
        UpdateMessageMemberTagAndExtRequest member = new UpdateMessageMemberTagAndExtRequest();
        member.setOpenId(802L);
        member.setMessageId(m1);
        member.setTag(4);
        member.setExtension(Map.of("star", "1"));
        im.UpdateMessageMemberTagAndExt(member, T);
        Message m = message(802L, m1);
        assertEquals("{k=v} 4 {star=1}", m.getExtension() + " " + m.getMemberTag() + " " + m.getMemberExtension());
        RemoveMessageRequest remove = new RemoveMessageRequest();
        remove.setOpenId(802L);
        remove.setMessageIds(Arrays.asList(m1));
        im.removeMessage(remove, T);
        refused(() -> message(802L, m1));
        assertEquals(2, history(801L, cid).size());
        ColdBootNoticeRequest sms = new ColdBootNoticeRequest();
        sms.setOpenId(801L);
        sms.setReceiverId(802L);
        sms.setContent("come back");
        im.sendColdBootNotice(sms, T);
        assertTrue(server.getNotices().get(0).contains("come back"));
    }

    @Test
    public void messageQueries() throws Exception {
        String cid = group(901L, 902L, 903L);
        long m1 = text(901L, cid, "one");
        long m2 = text(902L, cid, "two");
        QueryConversationMessageRequest page = new QueryConversationMessageRequest();
        page.setOpenId(903L);
        page.setconversationId(cid);
        page.setForward(true);
        page.setCursor(m1);
        QueryConversationMessageResponse h = new QueryConversationMessageResponse();
        im.queryConversationMessage(page, h, T);
        assertEquals(Arrays.asList(m2), h.getMessageList().stream().map(Message::getMessageId)
            .collect(Collectors.toList()));
        assertEquals("one", message(903L, m1).getContent().get("text"));
        SetMessageReadRequest read = new SetMessageReadRequest();
        read.setOpenId(902L);
        read.setMessageIds(Arrays.asList(m1));
        im.setMessageRead(read, T);
        QueryMessageUnreadMemberRequest unread = new QueryMessageUnreadMemberRequest();
        unread.setOpenId(901L);
        unread.setMessageId(m1);
        QueryMessageUnreadMemberResponse u = new QueryMessageUnreadMemberResponse();
        im.queryMessageUnreadMember(unread, u, T);
        assertEquals("[903]", u.getMessageUnreadList().get(0).getUnreadOpenIds().toString());
        QueryMemberStatusByMessageIdRequest status = new QueryMemberStatusByMessageIdRequest();
        status.setOpenId(901L);
        status.setMessageId(m1);
        status.setOpenIds(Arrays.asList(902L, 903L));
        QueryMemberStatusByMessageIdResponse s = new QueryMemberStatusByMessageIdResponse();
        im.queryMemberStatusByMessageId(status, s, T);
        assertEquals("902:2 903:1", s.getMemberMessageStatusList().stream()
            .map(x -> x.getOpenId() + ":" + x.getStatus()).collect(Collectors.joining(" ")));
    }

    @Test
    public void fileUpload() throws Exception {
        byte[] bytes = new byte[100000];
        Arrays.fill(bytes, (byte) 7);
        String media = upload(bytes);
        assertArrayEquals(bytes, server.getMedia(media));
        String cid = group(1001L, 1002L);
        SendFileMessageRequest f = base(new SendFileMessageRequest(), 1001L, cid);
        f.setContent(new FileMessageContent());
        f.getContent().setFileContent(new FileContent());
        f.getContent().getFileContent().setMediaId(media);
        SendMessageResponse r = new SendMessageResponse();
        im.sendFileMessage(f, r, T);
        assertNotNull(r.getMessageId());
    }

    @Test
    public void pushToOneUser() throws Exception {
        SingleUserMessagePushRequest push = new SingleUserMessagePushRequest();
        push.setReceiverId(1101L);
        push.setPushModel(new PushDataModel());
        push.getPushModel().setContent("ping");
        assertTrue(im.pushMessage(push, T));
        OpenApiServer.Push p = server.getPushes().stream().filter(x -> x.openId() == 1101L).findFirst().get();
        assertTrue(p.body().contains("ping"));
    }

    /** More callers than the pool's connections wait their turn, and each reads its own reply. */
    @Test(timeout = 60000)
    public void concurrentCallersBeyondThePool() throws Exception {
        for (long id = 1200; id < 1216; id++) {
            user(id, "u" + id);
        }
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<String>> nicks = new ArrayList<>();
        for (int i = 0; i < 160; i++) {
            final long id = 1200 + i % 16;
            nicks.add(pool.submit(() -> {
                QuerySingleUserRequest q = new QuerySingleUserRequest();
                q.setOpenId(id);
                QuerySingleUserResponse r = new QuerySingleUserResponse();
                im.queryUser(q, r, T);
                return id + "=" + r.getUserProfile().getNick();
            }));
        }
        for (int i = 0; i < 160; i++) {
            long id = 1200 + i % 16;
            assertEquals(id + "=u" + id, nicks.get(i).get());
        }
        pool.shutdown();
    }

    // ---------------------------------------------------------------- helpers

    interface Call {
        void run() throws Exception;
    }

    private static void refused(Call call) throws Exception {
        try {
            call.run();
            fail("expected a ServiceException");
        } catch (ServiceException expected) {
        }
    }

    private static String ids(List<HttpFollowModel> models) {
        return models.stream().map(HttpFollowModel::getOpenId).collect(Collectors.toList()).toString();
    }

    private static List<String> cids(List<Conversation> cs) {
        return cs.stream().map(Conversation::getConversationId).collect(Collectors.toList());
    }

    private static void follow(long me, long peer) throws Exception {
        FollowRequest f = new FollowRequest();
        f.setMyOpenId(me);
        f.setOpenId(peer);
        f.setTag(5L);
        im.follow(f, new FollowResponse(), T);
    }

    private static void user(long openId, String nick) throws Exception {
        SynchUserRequest u = new SynchUserRequest();
        u.setOpenId(openId);
        u.setNick(nick);
        im.synchUpdateUser(u, T);
    }

    static String group(long owner, Long... others) throws Exception {
        CreateConversationRequest c = new CreateConversationRequest();
        c.setOpenId(owner);
        c.setType(2);
        c.setOpenIds(Arrays.asList(others));
        CreateConversationResponse r = new CreateConversationResponse();
        assertTrue(im.createConversation(c, r, T));
        return r.getConversationId();
    }

    private static Conversation conversation(long openId, String cid) throws Exception {
        QueryConversationByCidRequest q = new QueryConversationByCidRequest();
        q.setOpenId(openId);
        q.setConversationId(cid);
        QueryConversationByCidResponse r = new QueryConversationByCidResponse();
        im.queryConversationByCid(q, r, T);
        return r.getConversation();
    }

    private static <R extends MessageBase> R base(R request, long openId, String cid) {
        request.setOpenId(openId);
        request.setConversationId(cid);
        return request;
    }

    private static long text(long openId, String cid, String text) throws Exception {
        SendTextMessageRequest s = base(new SendTextMessageRequest(), openId, cid);
        s.setContent(new TextMessageContent());
        s.getContent().setText(text);
        SendMessageResponse r = new SendMessageResponse();
        assertTrue(im.sendTextMessage(s, r, T));
        return r.getMessageId();
    }

    private static List<Message> history(long openId, String cid) throws Exception {
        QueryConversationMessageRequest q = new QueryConversationMessageRequest();
        q.setOpenId(openId);
        q.setconversationId(cid);
        QueryConversationMessageResponse r = new QueryConversationMessageResponse();
        im.queryConversationMessage(q, r, T);
        return r.getMessageList();
    }

    private static Message message(long openId, long messageId) throws Exception {
        QuerySingleMessageRequest q = new QuerySingleMessageRequest();
        q.setOpenId(openId);
        q.setMessageId(messageId);
        QuerySingleMessageResponse r = new QuerySingleMessageResponse();
        im.querySingleMessage(q, r, T);
        return r.getMessage();
    }

    private static String upload(byte[] bytes) throws Exception {
        Path file = Files.createTempFile("wukong", ".bin");
        Files.write(file, bytes);
        UploadFileRequest u = new UploadFileRequest();
        u.setFilePath(file.toString());
        UploadFileResponse r = new UploadFileResponse();
        im.uploadFile(u, r, T);
        Files.delete(file);
        return r.getMediaId();
    }
}
