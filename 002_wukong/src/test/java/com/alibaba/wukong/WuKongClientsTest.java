/*
 * Drives each IM and push client operation end to end against a local OpenApiServer and asserts on
 * the replies and on the pushes, notices and media the server records. The server and both clients
 * are built once in start and shared by every test, so server state persists between tests. Each
 * test therefore works in its own openId range: 101–103 for the blacklist test up to 1300–1315 for
 * the concurrency test. The helpers group, text, history, message and upload wrap the common
 * calls.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.core.log.DefaultLogHandler;
import com.alibaba.wukong.core.log.LogLevel;
import com.alibaba.wukong.im.api.WuKongImClientImpl;
import com.alibaba.wukong.im.model.blacklist.*;
import com.alibaba.wukong.im.model.conversation.*;
import com.alibaba.wukong.im.model.file.UploadFileResponse;
import com.alibaba.wukong.im.model.follow.*;
import com.alibaba.wukong.im.model.message.*;
import com.alibaba.wukong.im.model.user.*;
import com.alibaba.wukong.push.api.WuKongPushClientImpl;
import com.alibaba.wukong.push.model.PushResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.openapi.OpenApiServer;

/**
 * The client operations of WuKongImClientImpl and WuKongPushClientImpl, run against the open-API stand-in.
 * call(name, fields) calls the client method of that name with the SDK's own request bean, filled
 * from the JSON fields (' stands for "), and a fresh response object, and returns the response.
 */
public class WuKongClientsTest {

    /**
     * Passed as the last argument of every client call made through call.
     */
    private static final int TIMEOUT = 5000;
    private static OpenApiServer server;
    private static WuKongImClientImpl im;
    private static WuKongPushClientImpl push;

    @BeforeClass
    public static void start() throws Exception {
        // Both clients use the server's key and secret, and their host is built from the port the
        // server reports, so no fixed port is needed.
        server = new OpenApiServer("key", "secret").start(0);
        String host = "127.0.0.1:" + server.getPort();
        im = new WuKongImClientImpl("key", "secret", host, new DefaultLogHandler(LogLevel.Level_Error), 1);
        push = new WuKongPushClientImpl("key", "secret", host, new DefaultLogHandler(LogLevel.Level_Error), 1);
    }

    @AfterClass
    public static void stop() {
        // Runs once after all tests, because the server is shared through the static field.
        server.stop();
    }

    @Test
    public void blacklist() throws Exception {
        // 101 blacklists 102, so both the status query and the listing for 101 show 102, with
        // status 1.
        BlacklistResponse r = call("addToBlacklist", "'openId':101,'blackOpenId':102");
        assertEquals(1, r.getBlacklistModel().getStatus().intValue());
        r = call("getStatusBlackList", "'openId':101,'statusOpenId':102");
        assertEquals(1, r.getBlacklistModel().getStatus().intValue());
        BlacklistPageModelResponse p = call("listAllBlackList", "'openId':101");
        assertEquals(102L, p.getHttpBlcklistPageModel().getModels().get(0).getOpenId().longValue());
        // This lookup works from 102's side: of the candidates 101 and 103, only 101 has
        // blacklisted 102.
        p = call("reverseQueryBlackList", "'openId':102,'openIds':[101,103]");
        assertEquals("[101]", map(p.getHttpBlcklistPageModel().getModels(), HttpBlacklistModel::getOpenId));
        // After the removal, the same status query must drop back to 0.
        call("removeBlacklist", "'openId':101,'blackOpenId':102");
        r = call("getStatusBlackList", "'openId':101,'statusOpenId':102");
        assertEquals(0, r.getBlacklistModel().getStatus().intValue());
    }

    @Test
    public void followRelations() throws Exception {
        // Each pair completes the fragment after myOpenId, e.g. 201,'openId':202 makes 201 follow
        // 202. The three calls leave 201 and 202 following each other and 201 following 203, all
        // under tag 5.
        for (String pair : new String[] {"201,'openId':202", "202,'openId':201", "201,'openId':203"}) {
            call("follow", "'tag':5,'myOpenId':" + pair);
        }
        FollowResponse f = call("getStatus", "'myOpenId':201,'peerOpenId':202,'tag':5");
        // The mutual pair 201 and 202 is expected to report status 3; after 201 unfollows below,
        // it reports 2.
        assertEquals(3, f.getFollowModel().getStatus().intValue());
        // count 1 splits 201's two followees into pages: the first page holds 202, its nextCursor
        // fetches the page with 203, and that page's nextCursor is null.
        QueryFollowResponse q = call("queryFollowing", "'openId':201,'tag':5,'count':1");
        assertEquals("[202]", ids(q));
        q = call("queryFollowing", "'openId':201,'tag':5,'cursor':" + q.getNextCursor());
        assertEquals("[203] null", ids(q) + " " + q.getNextCursor());
        // Only 202 follows 201, so it is the sole follower; 203 follows nobody, so queryBinFollow
        // for 203 is empty.
        assertEquals("[202]", ids(call("queryFollowers", "'openId':201,'tag':5")));
        assertEquals("[]", ids(call("queryBinFollow", "'openId':203,'tag':5")));
        // 201 drops 202 while 202 still follows 201, so the status becomes 2 and queryAll for 201
        // still lists both 202 and 203.
        f = call("unfollow", "'myOpenId':201,'openId':202,'tag':5");
        assertEquals(2, f.getFollowModel().getStatus().intValue());
        assertEquals("[202, 203]", ids(call("queryAll", "'openId':201,'tag':5")));
    }

    @Test
    public void userProfiles() throws Exception {
        call("synchUpdateUser", "'openId':301,'nick':'ann'");
        call("synchUpdateUser", "'openId':302,'nick':'bob'");
        // The tag goes through its own request, since the profile sync sends only openId and nick.
        call("updateUserTag", "'openId':301,'tag':7");
        QuerySingleUserResponse u = call("queryUser", "'openId':301");
        assertEquals("ann 7", u.getUserProfile().getNick() + " " + u.getUserProfile().getTag());
        // 399 was never synced and is left out, and the nicks come back in request order: bob for
        // 302, then ann for 301.
        QueryBatchUserResponse b = call("queryBatchUser", "'openIds':[302,399,301]");
        assertEquals("[bob, ann]", map(b.getUserProfileList(), UserProfile::getNick));
    }

    @Test
    public void conversationLifecycleAndMembership() throws Exception {
        // Owner 401 plus members 402 and 403 make three members; c is the fragment shared by the
        // calls below and ends just before the acting openId.
        String cid = group(401, "402,403");
        String c = "'conversationId':'" + cid + "','openId':";
        // 402 asks to add 404 and itself; only 404 is new, so only 404 is reported as added.
        AddConversationMemberResponse added = call("addConversationMember", c + "402,'openIds':[404,402]");
        assertEquals("[404]", added.getOpenIds().toString());
        RemoveConversationMemberResponse removed = call("removeConversationMember", c + "401,'openIds':[404]");
        assertEquals("[404]", removed.getOpenIds().toString());
        // A limit of 3 with three members present leaves no room, so adding 404 again is refused
        // with a ServiceException.
        call("updateConversationMemberLimite", c + "401,'memberLimit':3");
        refused("addConversationMember", c + "402,'openIds':[404]");
        // Raising the limit to 9 means the next refusal can only come from the authority value of
        // 1.
        call("updateConversationMemberLimite", c + "401,'memberLimit':9");
        call("updateConversationAddMemberAuth", c + "401,'authority':1");
        refused("addConversationMember", c + "402,'openIds':[404]");
        // 403 leaves with the text bye; then 401 hands ownership to 402 and leaves silently, so
        // 402 remains as sole member and owner.
        call("quitConversation", c + "403,'message':'bye'");
        call("updateConversationOwner", c + "401,'ownerId':402");
        call("quitConversationSilent", c + "401");
        Conversation left = conversation(402, cid);
        assertEquals("402 1", left.getOwnerId() + " " + left.getMemberCount());
        // Of all these steps, only 403's quit left a message in the history that 402 sees.
        assertEquals("[bye]", map(history(402, cid), m -> m.getContent().get("text")));
        // 401 has left, so it can no longer read the conversation; after 402 calls
        // disbindConversation, 402 cannot read it either.
        refused("queryConversationByCid", c + "401");
        call("disbindConversation", c + "402");
        refused("queryConversationByCid", c + "402");
    }

    @Test
    public void conversationSettings() throws Exception {
        String cid = group(501, "502");
        String c = "'conversationId':'" + cid + "','openId':";
        // Different members, 501 and 502, set the title, icon, tag, extension, xpnStatus and
        // superGroup, and all of these are read back as one string below.
        call("updateConversationTitle", c + "501,'newTitle':'team'");
        call("updateConversationIcon", c + "502,'newIcon':'@icon'");
        call("updateConversationTag", c + "501,'tag':9");
        // The second updateConversationExtension replaces the whole map and drops b, while
        // updateConversationExtByKeys merges c in, leaving {a=3, c=4}.
        call("updateConversationExtension", c + "501,'extension':{'a':'1','b':'2'}");
        call("updateConversationExtension", c + "501,'extension':{'a':'3'}");
        call("updateConversationExtByKeys", c + "501,'extension':{'c':'4'}");
        call("updateConversationXpnStatus", c + "501,'xpnStatus':1");
        call("updateConversationMemberSuper", c + "501,'superGroup':1");
        SetConversationTopResponse top = call("setConversationTop", c + "501,'toTop':true");
        Conversation v = conversation(501, cid);
        // The TreeMap sorts the keys so the map prints in a fixed order. The last term checks that
        // the conversation's top value equals the one setConversationTop returned and is positive.
        assertEquals("team @icon 9 {a=3, c=4} 1 1 true", v.getTitle() + " " + v.getIcon() + " " + v.getTag() + " "
            + new TreeMap<>(v.getExtension()) + " " + v.getXpnStatus() + " " + v.getSuperGroup() + " "
            + (v.getTop().equals(top.getTop()) && top.getTop() > 0));
        text(502, cid, "hi");
        // Clearing by 501 empties only 501's view: 501 then sees 0 messages, while 502 still sees
        // its hi.
        call("clearConversationMessage", c + "501");
        assertEquals("0 1", history(501, cid).size() + " " + history(502, cid).size());
        call("updateConversationStatus", c + "501,'status':0");
        assertEquals(0, conversation(501, cid).getStatus().intValue());
    }

    @Test
    public void conversationQueries() throws Exception {
        String a = group(601, "602,603");
        String b = group(601, "604");
        // Only conversation a gets a message, sent by 602, so it is the only unread one for 601,
        // with a count of 1.
        text(602, a, "new");
        QueryConversationsResponse cs = call("queryConversations", "'openId':601");
        assertEquals("[" + a + ", " + b + "]", cids(cs.getConversations()));
        cs = call("queryUnreadMessageConversation", "'openId':601");
        assertEquals("[" + a + "] 1", cids(cs.getConversations()) + " " + cs.getConversations().get(0).getUnreadCount());
        // 604 belongs only to b, so the newest list for 604 holds just b.
        QueryNewestConversationResponse n = call("queryNewestConversations", "'openId':604,'count':5");
        assertEquals("[" + b + "]", cids(n.getConversations()));
        QueryGroupConversationResponse g = call("queryGroupConversation", "'openId':602");
        assertEquals("[" + a + "]", cids(g.getConversations()));
        // Asked about both ids, 604 gets back only b, the conversation it belongs to;
        // queryConversationByIdUnlimited below still returns a, with its 3 members.
        QueryConversationByCidsResponse ids = call("queryConversationByCids",
            "'openId':604,'conversationIds':['" + a + "','" + b + "']");
        assertEquals("[" + b + "]", cids(ids.getConversations()));
        QueryConversationByIdUnlimitedResponse u = call("queryConversationByIdUnlimited",
            "'openId':604,'conversationId':'" + a + "'");
        assertEquals(3, u.getConversation().getMemberCount().intValue());
        QueryConversationProfileResponse p = call("queryConversationProfile", "'conversationIds':['" + b + "']");
        assertEquals(601L, p.getConversationProfiles().get(0).getOwnerId().longValue());
        String c = "'conversationId':'" + a + "',";
        // offset 1 skips the first member, 601, leaving 602 and 603.
        QueryConversationMembersResponse m = call("queryConversationMembers", c + "'openId':601,'offset':1");
        assertEquals("[602, 603]", m.getOpenIds().toString());
        // 699 is not a member and yields no role entry; owner 601 reports role 1 and member 603
        // reports role 3.
        QueryMemberRoleResponse r = call("queryMemberRole", c + "'openIds':[601,603,699]");
        assertEquals("[601:1, 603:3]", map(r.getMemberRoles(), x -> x.getOpenId() + ":" + x.getRole()));
    }

    @Test
    public void sendingMessages() throws Exception {
        String c = "'conversationId':'" + group(701, "702") + "','openId':";
        // One uploaded media id serves as the image, audio and file source for every message
        // below.
        String media = upload("img".getBytes());
        String image = "'imageContent':{'mediaId':'" + media + "'}";
        String audio = "'audioContent':{'mediaId':'" + media + "','duration':3,'audioVolumns':[1,2]}";
        call("sendTextMessage", c + "701,'content':{'text':'hello'}");
        call("sendImageMessage", c + "701,'content':{" + image + "}");
        call("sendAudioMessage", c + "701,'content':{" + audio + "}");
        call("sendAudioImageMessage", c + "702,'content':{" + audio + "," + image + "}");
        call("sendFileMessage", c + "702,'content':{'fileContent':{'mediaId':'" + media + "','fileName':'a'}}");
        SendMessageResponse r = call("sendCustomMessage", c + "702,'content':{'attachmentList':[{'text':'card'}]}");
        // Splitting c on quote marks gives "", conversationId, :, the id, and so on, so index 3 is
        // the conversation id.
        List<Message> h = history(701, c.split("'")[3]);
        // History comes newest first: index 0 is the custom message whose id sendCustomMessage
        // returned, index 5 is the first text, and each entry's contentType names its kind.
        assertEquals(r.getMessageId(), h.get(0).getMessageId());
        assertEquals("[CUSTOM, FILE, AUDIO_IMAGE, AUDIO, IMAGE, TEXT]", map(h, m -> m.getContent().get("contentType")));
        assertEquals("hello 702", h.get(5).getContent().get("text") + " " + h.get(0).getSenderId());
        // a received audio content read back into the SDK's bean keeps its volume list
        String received = JSON.toJSONString(h.get(3).getContent().get("audioContent"));
        assertEquals("[1, 2]", JSON.parseObject(received, AudioContent.class).getAudioVolumns() + "");
    }

    @Test
    public void messageOperations() throws Exception {
        String cid = group(801, "802");
        long m1 = text(801, cid, "one");
        long m2 = text(801, cid, "two");
        // 802 reading m1 moves its receive status to 2, and 801 recalling m2 sets recallStatus to
        // 1 as 802 sees it.
        call("setMessageRead", "'openId':802,'messageIds':[" + m1 + "]");
        assertEquals(2, message(802, m1).getMessageStatus().getReceiveStatus().intValue());
        call("recallMessage", "'openId':801,'messageId':" + m2);
        assertEquals(1, message(802, m2).getRecallStatus().intValue());
        // call matches names exactly, including the capital U of these two methods; 801's message
        // extension and 802's own tag and extension all show in 802's view of m1.
        call("UpdateMessageExt", "'openId':801,'messageId':" + m1 + ",'extension':{'k':'v'}");
        call("UpdateMessageMemberTagAndExt", "'openId':802,'messageId':" + m1 + ",'tag':4,'extension':{'s':'1'}");
        Message m = message(802, m1);
        assertEquals("{k=v} 4 {s=1}", m.getExtension() + " " + m.getMemberTag() + " " + m.getMemberExtension());
        // removeMessage hides m1 only from 802: 802's single query is refused, while 801's history
        // still holds both messages.
        call("removeMessage", "'openId':802,'messageIds':[" + m1 + "]");
        refused("querySingleMessage", "'openId':802,'messageId':" + m1);
        assertEquals(2, history(801, cid).size());
        // The notice content must appear in the server's notice record, read through getNotices.
        call("sendColdBootNotice", "'openId':801,'receiverId':802,'content':'come'");
        assertTrue(server.getNotices().get(0).contains("come"));
    }

    @Test
    public void messageQueries() throws Exception {
        String cid = group(901, "902,903");
        long m1 = text(901, cid, "one");
        long m2 = text(902, cid, "two");
        // forward with cursor m1 returns the messages after m1, here only m2.
        QueryConversationMessageResponse h = call("queryConversationMessage",
            "'openId':903,'conversationId':'" + cid + "','forward':true,'cursor':" + m1);
        assertEquals("[" + m2 + "]", map(h.getMessageList(), Message::getMessageId));
        assertEquals("one", message(903, m1).getContent().get("text"));
        // After 902 reads m1, sender 901 learns that only 903 still has it unread, and the
        // per-member status reads 2 for 902 and 1 for 903.
        call("setMessageRead", "'openId':902,'messageIds':[" + m1 + "]");
        QueryMessageUnreadMemberResponse u = call("queryMessageUnreadMember", "'openId':901,'messageId':" + m1);
        assertEquals("[903]", u.getMessageUnreadList().get(0).getUnreadOpenIds().toString());
        QueryMemberStatusByMessageIdResponse s = call("queryMemberStatusByMessageId",
            "'openId':901,'messageId':" + m1 + ",'openIds':[902,903]");
        assertEquals("[902:2, 903:1]", map(s.getMemberMessageStatusList(), x -> x.getOpenId() + ":" + x.getStatus()));
    }

    @Test
    public void fileUpload() throws Exception {
        // 100000 identical bytes go through upload, and the server must hold exactly those bytes
        // under the returned media id before an image message refers to it.
        byte[] bytes = new byte[100000];
        Arrays.fill(bytes, (byte) 7);
        String media = upload(bytes);
        assertArrayEquals(bytes, server.getMedia(media));
        SendMessageResponse r = call("sendImageMessage", "'openId':1001,'conversationId':'" + group(1001, "1002")
            + "','content':{'imageContent':{'mediaId':'" + media + "'}}");
        assertTrue(r.getMessageId() > 0);
    }

    @Test
    public void pushToOneUser() throws Exception {
        // pushMessage goes through the IM client; the server must record a push for 1101 whose
        // body carries ping.
        call("pushMessage", "'receiverId':1101,'pushModel':{'content':'ping'}");
        assertTrue(server.getPushes().stream().anyMatch(p -> Long.valueOf(1101).equals(p.openId()) && p.body().contains("ping")));
    }

    @Test
    public void pushClient() throws Exception {
        // The shared alertContent hey marks this test's pushes, so the filter below ignores pushes
        // that other tests leave on the shared server.
        String model = "'pusher':1,'notificationModel':{'androidModel':{'alertContent':'hey'}},";
        // These calls pass the push client explicitly. deviceIdsPush names its payload msgModel to
        // match its own request bean, since Jackson rejects unknown property names by default.
        PushResponse users = call(push, "openIdsPush", model + "'openIds':[1202,1203],'pushModel':{'content':'n'}");
        PushResponse userDevices = call(push, "openIdDevicesPush",
            model + "'openId':1204,'deviceIds':['d4a','d4b'],'pushModel':{'content':'n'}");
        PushResponse devices = call(push, "deviceIdsPush", model + "'deviceIds':['d5'],'msgModel':{'content':'n'}");
        String u = users.getPushMessageId(), d = userDevices.getPushMessageId();
        // Expected records: one per openId with no device for openIdsPush, one per device of 1204
        // for openIdDevicesPush, and one with no openId for deviceIdsPush, each carrying its
        // response's pushMessageId.
        assertEquals("[" + u + ":1202:null, " + u + ":1203:null, " + d + ":1204:d4a, " + d + ":1204:d4b, "
            + devices.getPushMessageId() + ":null:d5]", map(server.getPushes().stream().filter(p -> p.body()
            .contains("hey")).collect(Collectors.toList()), p -> p.pushMessageId() + ":" + p.openId() + ":" + p.deviceId()));
    }

    /** More callers than the pool's connections wait their turn, and each reads its own reply. */
    @Test(timeout = 60000)
    public void concurrentCallersBeyondThePool() throws Exception {
        // Users 1300 to 1315 are created one at a time, each with nick u plus its id, before the
        // concurrent reads begin.
        for (int id = 1300; id < 1316; id++) {
            call("synchUpdateUser", "'openId':" + id + ",'nick':'u" + id + "'");
        }
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<QuerySingleUserResponse>> nicks = new ArrayList<>();
        // 160 queries on 16 threads cycle through the users with i % 16; for example, i = 17 asks
        // for 1301. Each future is checked against the user it asked for, so a reply handed to the
        // wrong caller shows up as a wrong nick.
        for (int i = 0; i < 160; i++) {
            String openId = "'openId':" + (1300 + i % 16);
            nicks.add(pool.submit(() -> call("queryUser", openId)));
        }
        for (int i = 0; i < 160; i++) {
            assertEquals("u" + (1300 + i % 16), nicks.get(i).get().getUserProfile().getNick());
        }
        // Reached only when all 160 checks pass; the test's timeout ends the run if callers never
        // get their replies.
        pool.shutdown();
    }

    // ---------------------------------------------------------------- helpers

    private static <R> R call(String method, String fields) throws Exception {
        // Shortcut to the client held in im, used by every call outside pushClient.
        return call(im, method, fields);
    }

    @SuppressWarnings("unchecked")
    private static <R> R call(Object client, String method, String fields) throws Exception {
        // Matches by name alone, taking the first public method with that name that getMethods
        // returns; that method's parameter types decide the request and response classes.
        for (Method m : client.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                Class<?>[] types = m.getParameterTypes();
                // Single quotes become double quotes, so 'openId':101 becomes {"openId":101};
                // Jackson then builds the method's first parameter type from it and rejects
                // unknown property names by default.
                Object request = new ObjectMapper().readValue("{" + fields.replace('\'', '"') + "}", types[0]);
                // Three parameters mean request, response and timeout, so a fresh response is
                // built through its no-argument constructor; two-parameter methods get none, and
                // call returns null for them.
                Object response = types.length == 3 ? types[1].getDeclaredConstructor().newInstance() : null;
                try {
                    // Each client method must return true on success; any other result fails the
                    // assertion.
                    assertEquals(true, response == null ? m.invoke(client, request, TIMEOUT)
                        : m.invoke(client, request, response, TIMEOUT));
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the client's own exception, such as
                    // ServiceException, reaches refused and the tests.
                    throw (Exception) e.getCause();
                }
                return (R) response;
            }
        }
        // Reached when no public method has that name, for example a misspelt or mis-cased one.
        throw new NoSuchMethodException(method);
    }

    /**
     * Passes only when the call throws ServiceException; a call that succeeds fails the test, and
     * any other exception propagates.
     */
    private static void refused(String method, String fields) throws Exception {
        try {
            call(method, fields);
            fail("expected a ServiceException");
        } catch (ServiceException expected) {
        }
    }

    /**
     * Maps each element and prints the result with List.toString, e.g. [101] or [bob, ann]; null
     * results print as null.
     */
    private static <X> String map(List<X> list, Function<X, Object> f) {
        return list.stream().map(f).collect(Collectors.toList()).toString();
    }

    private static String ids(QueryFollowResponse q) {
        return map(q.getModelList(), HttpFollowModel::getOpenId);
    }

    private static String cids(List<Conversation> cs) {
        return map(cs, Conversation::getConversationId);
    }

    /**
     * Creates a conversation of type 2 with owner as owner and the comma-separated others as
     * members, and returns its id.
     */
    private static String group(long owner, String others) throws Exception {
        return ((CreateConversationResponse) call("createConversation", "'openId':" + owner
            + ",'type':2,'openIds':[" + others + "]")).getConversationId();
    }

    private static Conversation conversation(long openId, String cid) throws Exception {
        return ((QueryConversationByCidResponse) call("queryConversationByCid", "'openId':" + openId
            + ",'conversationId':'" + cid + "'")).getConversation();
    }

    /**
     * Sends a plain text message as openId and returns the new message id for later queries.
     */
    private static long text(long openId, String cid, String text) throws Exception {
        return ((SendMessageResponse) call("sendTextMessage", "'openId':" + openId + ",'conversationId':'" + cid
            + "','content':{'text':'" + text + "'}")).getMessageId();
    }

    /**
     * No cursor or direction is given, so this reads the default page, which the tests find newest
     * first.
     */
    private static List<Message> history(long openId, String cid) throws Exception {
        return ((QueryConversationMessageResponse) call("queryConversationMessage", "'openId':" + openId
            + ",'conversationId':'" + cid + "'")).getMessageList();
    }

    private static Message message(long openId, long messageId) throws Exception {
        return ((QuerySingleMessageResponse) call("querySingleMessage", "'openId':" + openId + ",'messageId':"
            + messageId)).getMessage();
    }

    /**
     * The bytes sit on disk only for the upload call: they go to a temp file whose path is sent as
     * filePath, and the file is deleted once the media id comes back.
     */
    private static String upload(byte[] bytes) throws Exception {
        Path file = Files.createTempFile("wukong", ".bin");
        Files.write(file, bytes);
        UploadFileResponse r = call("uploadFile", "'filePath':'" + file + "'");
        Files.delete(file);
        return r.getMediaId();
    }
}
