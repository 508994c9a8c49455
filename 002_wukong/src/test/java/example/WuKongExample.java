/*
 * Runs one fixed sequence against the server named by the first argument, passing data from step
 * to step. The conversation id returned by the create call is used by both the send and the list
 * calls. Messages are listed as user 2, a member added at creation rather than the sender, user 1.
 * Both clients are built from the same address, key and secret and share one log handler.
 */
package example;

import com.alibaba.wukong.core.log.DefaultLogHandler;
import com.alibaba.wukong.core.log.LogHandler;
import com.alibaba.wukong.core.log.LogLevel;
import com.alibaba.wukong.im.api.WuKongImClientImpl;
import com.alibaba.wukong.im.model.conversation.CreateConversationRequest;
import com.alibaba.wukong.im.model.conversation.CreateConversationResponse;
import com.alibaba.wukong.im.model.message.Message;
import com.alibaba.wukong.im.model.message.QueryConversationMessageRequest;
import com.alibaba.wukong.im.model.message.QueryConversationMessageResponse;
import com.alibaba.wukong.im.model.message.SendMessageResponse;
import com.alibaba.wukong.im.model.message.SendTextMessageRequest;
import com.alibaba.wukong.im.model.message.TextMessageContent;
import com.alibaba.wukong.im.model.push.PushDataModel;
import com.alibaba.wukong.im.model.push.SingleUserMessagePushRequest;
import com.alibaba.wukong.push.api.WuKongPushClientImpl;
import com.alibaba.wukong.push.model.OpenIdPushRequest;
import com.alibaba.wukong.push.model.PushModel;
import com.alibaba.wukong.push.model.PushResponse;

import java.util.Arrays;

/**
 * Uses the SDK as a caller does, against an open-API server such as the stand-in in
 * stubs/openapi-server: creates a conversation, sends a text message, lists the messages and pushes.
 * Arguments: host:port appKey appSecret.
 */
public class WuKongExample {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments prints the usage and exits with status 2; any extra arguments
        // are ignored.
        if (args.length < 3) {
            System.err.println("usage: WuKongExample <host:port> <appKey> <appSecret>");
            System.exit(2);
        }
        // The same value is passed as the timeout of every call.
        int timeout = 5000;
        LogHandler log = new DefaultLogHandler(LogLevel.Level_Error);
        // type 1: plain HTTP to host:port
        WuKongImClientImpl im = new WuKongImClientImpl(args[1], args[2], args[0], log, 1);
        // The argument order matches the IM client's: key args[1], secret args[2], address
        // args[0].
        WuKongPushClientImpl push = new WuKongPushClientImpl(args[1], args[2], args[0], log, 1);

        CreateConversationRequest create = new CreateConversationRequest();
        create.setOpenId(1L);
        create.setType(2);
        create.setTitle("example");
        // The member list names users 2 and 3; user 1 creates the conversation.
        create.setOpenIds(Arrays.asList(2L, 3L));
        CreateConversationResponse created = new CreateConversationResponse();
        im.createConversation(create, created, timeout);
        String cid = created.getConversationId();
        System.out.println("created conversation " + cid);

        SendTextMessageRequest send = new SendTextMessageRequest();
        send.setOpenId(1L);
        send.setConversationId(cid);
        // The text is set on the content object through getContent, so the object is attached
        // first.
        send.setContent(new TextMessageContent());
        send.getContent().setText("hello from the example");
        SendMessageResponse sent = new SendMessageResponse();
        im.sendTextMessage(send, sent, timeout);
        System.out.println("sent message " + sent.getMessageId() + " at " + sent.getCreatedAt());

        QueryConversationMessageRequest list = new QueryConversationMessageRequest();
        list.setOpenId(2L);
        list.setconversationId(cid);
        // The list call asks for at most 10 messages.
        list.setCount(10);
        QueryConversationMessageResponse listed = new QueryConversationMessageResponse();
        im.queryConversationMessage(list, listed, timeout);
        for (Message m : listed.getMessageList()) {
            System.out.println("message " + m.getMessageId() + " from " + m.getSenderId() + ": " + m.getContent());
        }

        SingleUserMessagePushRequest toUser = new SingleUserMessagePushRequest();
        toUser.setReceiverId(2L);
        toUser.setPushModel(new PushDataModel());
        toUser.getPushModel().setContent("you have a new message");
        // pushMessage's return value is printed as it is, while the other calls fill a response
        // object.
        System.out.println("pushed to user 2: " + im.pushMessage(toUser, timeout));

        OpenIdPushRequest toUsers = new OpenIdPushRequest();
        toUsers.setPusher(1L);
        toUsers.setOpenIds(Arrays.asList(2L, 3L));
        toUsers.setPushModel(new PushModel());
        toUsers.getPushModel().setContent("meeting at ten");
        PushResponse pushed = new PushResponse();
        // The push message id is read from the filled response afterwards.
        push.openIdsPush(toUsers, pushed, timeout);
        System.out.println("pushed to users 2 and 3, push message id " + pushed.getPushMessageId());
    }
}
