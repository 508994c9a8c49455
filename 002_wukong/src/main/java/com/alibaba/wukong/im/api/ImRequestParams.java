/*
 * Maps each request model class, keyed by its fully qualified class name, to a RequestParams
 * holding a service path, a content type string and an integer code. The whole table is filled
 * once by the static initializer when the class loads, and because the map is static every
 * instance shares it and returns the same answers. getRequestParams is a plain map lookup with no
 * fallback, so a request class with no put below gets nothing. Every entry has one of three
 * shapes: an empty content type with 1, the JSON UTF-8 content type with 2, or, for the upload
 * entry alone, octet-stream with 3. Adding a request type takes an import, a path constant and a
 * put in the static block.
 */
package com.alibaba.wukong.im.api;

import com.alibaba.wukong.core.base.IRequestParams;
import com.alibaba.wukong.core.base.RequestParams;
import com.alibaba.wukong.im.model.blacklist.AddToBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.CheckMeInBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.PageGetRequest;
import com.alibaba.wukong.im.model.blacklist.RemoveFromBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.StatusGetRequest;
import com.alibaba.wukong.im.model.conversation.AddConversationMemberRequest;
import com.alibaba.wukong.im.model.conversation.ClearConversationMessageRequest;
import com.alibaba.wukong.im.model.conversation.CreateConversationRequest;
import com.alibaba.wukong.im.model.conversation.DisbindConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidsRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByIdUnlimitedRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationMembersRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationProfileRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationsRequest;
import com.alibaba.wukong.im.model.conversation.QueryGroupConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryMemberRoleRequest;
import com.alibaba.wukong.im.model.conversation.QueryNewestConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryUnreadMessageConversationRequest;
import com.alibaba.wukong.im.model.conversation.QuitConversationRequest;
import com.alibaba.wukong.im.model.conversation.QuitConversationSilentRequest;
import com.alibaba.wukong.im.model.conversation.RemoveConversationMemberRequest;
import com.alibaba.wukong.im.model.conversation.SetConversationTopRequest;
import com.alibaba.wukong.im.model.conversation.UpdateAddMemberAuthRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationExtByKeysRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationExtensionRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationIconRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationMemberLimitRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationOwnerRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationStatusRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationSuperRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationTagRequest;
import com.alibaba.wukong.im.model.conversation.UpdateConversationTitleRequest;
import com.alibaba.wukong.im.model.conversation.UpdateXpnStatusRequest;
import com.alibaba.wukong.im.model.file.UploadFileRequest;
import com.alibaba.wukong.im.model.follow.FollowRequest;
import com.alibaba.wukong.im.model.follow.GetStatusRequest;
import com.alibaba.wukong.im.model.follow.QueryAllRequest;
import com.alibaba.wukong.im.model.follow.QueryBinFollowRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowersRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowingRequest;
import com.alibaba.wukong.im.model.follow.UnfollowRequest;
import com.alibaba.wukong.im.model.message.ColdBootNoticeRequest;
import com.alibaba.wukong.im.model.message.MessageRecallRequest;
import com.alibaba.wukong.im.model.message.QueryConversationMessageRequest;
import com.alibaba.wukong.im.model.message.QueryMemberStatusByMessageIdRequest;
import com.alibaba.wukong.im.model.message.QueryMessageUnreadMemberRequest;
import com.alibaba.wukong.im.model.message.QuerySingleMessageRequest;
import com.alibaba.wukong.im.model.message.RemoveMessageRequest;
import com.alibaba.wukong.im.model.message.SendAudioImageMessageRequest;
import com.alibaba.wukong.im.model.message.SendAudioMessageRequest;
import com.alibaba.wukong.im.model.message.SendCustomMessageRequest;
import com.alibaba.wukong.im.model.message.SendFileMessageRequest;
import com.alibaba.wukong.im.model.message.SendImageMessageRequest;
import com.alibaba.wukong.im.model.message.SendTextMessageRequest;
import com.alibaba.wukong.im.model.message.SetMessageReadRequest;
import com.alibaba.wukong.im.model.message.UpdateMessageExtRequest;
import com.alibaba.wukong.im.model.message.UpdateMessageMemberTagAndExtRequest;
import com.alibaba.wukong.im.model.push.SingleUserMessagePushRequest;
import com.alibaba.wukong.im.model.user.QueryBatchUserequest;
import com.alibaba.wukong.im.model.user.QuerySingleUserRequest;
import com.alibaba.wukong.im.model.user.SynchUserRequest;
import com.alibaba.wukong.im.model.user.UpdateUserTagRequest;

import java.util.HashMap;

/**
 * Holds no per-instance state: all data lives in the static map, so creating several instances
 * costs nothing extra and they cannot disagree about a mapping.
 */
public class ImRequestParams implements IRequestParams {

    /**
     * 参数列表
     */
    private static HashMap<String, RequestParams> paramsMap = new HashMap<String, RequestParams>();

    /**
     * 用户相关指令：更新用户信息
     */
    private static final String PATH_USER_SYNCH = "/v1/user/profile/update";

    /**
     * 用户相关指令：查询用户
     */
    private static final String PATH_USER_QUERY_USER = "/v1/user/profile/get";

    /**
     * 用户相关指令：批量查询用户
     */
    private static final String PATH_USER_QUERY_USERS = "/v1/user/profiles/get";

    /**
     * 用户相关指令：更新用户tag
     */
    private static final String PATH_USER_UPDATE_TAG = "/v1/user/tag/update";

    /**
     * 会话相关指令：创建会话
     */
    private static final String PATH_CONVERSATION_CREATE = "/v1/im/conversation/create";

    /**
     * 会话相关指令：成员加入
     */
    private static final String PATH_CONVERSATION_ADD_MEMBER = "/v1/im/conversation/member/add";

    /**
     * 会话相关指令：成员移除
     */
    private static final String PATH_CONVERSATION_RM_MEMBER = "/v1/im/conversation/member/remove";

    /**
     * 会话相关指令：查询会话列表
     */
    private static final String PATH_CONVERSATION_LIST = "/v1/im/conversations/list";

    /**
     * 会话相关指令：修改会话tag
     */
    private static final String PATH_CONVERSATION_UPDATE_TAG = "/v1/im/conversation/tag/update";

    /**
     * 会话相关指令：修改会话扩展信息
     */
    private static final String PATH_CONVERSATION_UPDATE_EXT = "/v1/im/conversation/extension/update";

    /**
     * 会话相关指令：获取会话成员信息
     */
    private static final String PATH_CONVERSATION_LIST_MEMBERS = "/v1/im/conversation/members/get";

    /**
     * 会话相关指令：获取会话信息
     */
    private static final String PATH_CONVERSATION_PROFILE = "/v1/im/conversation/profiles/get";

    /**
     * 会话相关指令：解散会话
     */
    private static final String PATH_CONVERSATION_DISBIND = "/v1/im/conversation/disband";

    /**
     * 会话相关指令：查询含有未读消息的会话
     */
    private static final String PATH_CONVERSATION_UNREAD_MESSAGE = "/v1/im/conversations/unread";

    /**
     * 会话相关指令：修改会话名称
     */
    private static final String PATH_CONVERSATION_TITLE_UPDATE = "/v1/im/conversation/title/update";

    /**
     * 会话相关指令：修改会话管理员列表
     */
    private static final String PATH_CONVERSATION_UPDATE_SUPER = "/v1/im/conversation/member/super/update";

    /**
     * 会话相关指令：修改会话成员限制
     */
    private static final String PATH_CONVERSATION_MEMBER_LIMITE = "/v1/im/conversation/member/limit/update";

    /**
     * 会话相关指令：退出会话
     */
    private static final String PATH_CONVERSATION_QUIT = "/v1/im/conversation/quit";

    /**
     * 会话相关指令：退出会话 - 支持静默离开
     */
    private static final String PATH_CONVERSATION_QUIT_SILENT = "/v1/im/conversation/quit/silent";

    /**
     * 会话相关指令：查询会话 - cid
     */
    private static final String PATH_CONVERSATION_QUERY_BY_CID = "/v1/im/conversation/get";

    /**
     * 会话相关指令：批量查询会话 - cid
     */
    private static final String PATH_CONVERSATION_QUERY_BY_CIDS = "/v1/im/conversations/get";

    /**
     * 会话相关指令：查询会话 - 不受限
     */
    private static final String PATH_CONVERSATION_QUERY_BY_CID_UNLIMITED = "/v1/im/conversation/unlimited/get";

    /**
     * 会话相关指令：查询群聊会话
     */
    private static final String PATH_CONVERSATION_GROUP_QUERY = "/v1/im/conversation/groups/get";

    /**
     * 会话相关指令：更新群聊头像
     */
    private static final String PATH_CONVERSATION_ICON_UPDATE = "/v1/im/conversation/icon/update";

    /**
     * 会话相关指令：查询群成员角色
     */
    private static final String PATH_QUERY_MEMBER_ROLE = "/v1/im/conversation/list/role";

    /**
     * 会话相关指令：转让群
     */
    private static final String PATH_UPDATE_CONVERSATION_OWNER = "/v1/im/conversation/owner/update";

    /**
     * 会话相关指令：查询最新会话
     */
    private static final String PATH_QUERY_NEWEST_CONVERSATION = "/v1/im/conversations/newest/get";

    /**
     * 会话相关指令：清空会话消息记录
     */
    private static final String PATH_CLEAR_CONVERSATION_MESSAGE = "/v1/im/conversation/message/clear";

    /**
     * 会话相关指令：置顶聊天
     */
    private static final String PATH_SET_CONVERSATION_TOP = "/v1/im/conversation/top/set";

    /**
     * 会话相关指令：更新会话状态
     */
    private static final String PATH_UPDATE_CONVERSATION_STATUS = "/v1/im/conversation/status/update";

    /**
     * 会话相关指令：更新消息免打扰状态
     */
    private static final String PATH_UPDATE_CONVERSATION_XPN_STATUS = "/v1/im/conversation/notification/update";

    /**
     * 会话相关指令：根据会话扩展字段key 修改value
     */
    private static final String PATH_CONVERSATION_UPDATE_EXT_BY_KEYS = "/v1/im/conversation/extension/keys/update";

    /**
     * 会话相关指令：修改会话加人权限
     */
    private static final String PATH_CONVERSATION_AUTH_ADD_MEMBER = "/v1/im/conversation/auth/memeber/update";

    /**
     * 消息相关指令：发送消息
     */
    private static final String PATH_MESSAGE_SEND = "/v1/im/message/send";

    /**
     * 消息相关指令：查询单个消息
     */
    private static final String PATH_MESSAGE_GET = "/v1/im/message";

    /**
     * 消息相关指令：查询某会话内的消息
     */
    private static final String PATH_MESSAGE_IN_CONVERSATION = "/v1/im/message/list";

    /**
     * 消息相关指令：设置消息已读
     */
    private static final String PATH_MESSAGE_SET_READ = "/v1/im/message/set/read";

    /**
     * 消息相关指令：发送短信
     */
    private static final String PATH_CLOD_BOOT_NOTICE = "/v1/im/message/sms/notice";

    /**
     * 消息相关指令：消息撤回
     */
    private static final String PATH_MESSAGE_RECALL = "/v1/im/message/recall";

    /**
     * 消息相关指令：查询该消息未读群成员列表
     */
    private static final String PATH_QUERY_MESSAGE_UNREAD_MEMBER = "/v1/im/message/member/unread";

    /**
     * 消息相关指令：查询消息成员状态
     */
    private static final String PATH_QUERY_MESSAGE_MEMBER_STATUS = "/v1/im/message/member/status";

    /**
     * 消息相关指令：更新消息的群成员相关扩展和Tag
     */
    private static final String PATH_UPDATE_MESSAGE_MEMBER_TAG_EXT = "/v1/im/message/member/update";

    /**
     * 消息相关指令：更新消息的扩展
     */
    private static final String PATH_UPDATE_MESSAGE_EXT = "/v1/im/message/ext/update";

    /**
     * 消息相关指令：删除消息
     */
    private static final String PATH_REMOVE_MESSAGE = "/v1/im/message/remove";

    /**
     * 推送相关指令：发送用户级别消息
     */
    private static final String PATH_PUSH_USER = "/v1/push/message/user";

    /**
     * 文件相关指令：上传文件
     */
    private static final String PATH_FILE_UPLOAD = "/v1/media/upload";

    /**
     * 关注相关指令：关注接口
     */
    private static final String PATH_RELATION_FOLLOW = "/v1/im/relation/status/follow";

    /**
     * 关注相关指令：取消关注接口
     */
    private static final String PATH_RELATION_UNFOLLOW = "/v1/im/relation/status/unfollow";

    /**
     * 关注相关指令：查询所有双向关注用户列表
     */
    private static final String PATH_RELATION_LIST_BINFOLLOW = "/v1/im/relation/binfollow/query";

    /**
     * 关注相关指令：查询粉丝列表
     */
    private static final String PATH_RELATION_LIST_FOLLOWERS = "/v1/im/relation/followers/query";

    /**
     * 关注相关指令：查询所有用户列表
     */
    private static final String PATH_RELATION_LIST_ALL = "/v1/im/relation/all/query";

    /**
     * 关注相关指令：查询关注用户列表
     */
    private static final String PATH_RELATION_LIST_FOLLOWING = "/v1/im/relation/following/query";

    /**
     * 关注相关指令：查询用户关注状态
     */
    private static final String PATH_RELATION_GET_STATUS = "/v1/im/relation/status/query";

    /**
     * 用户黑名单相关指令：add 添加黑名单
     */
    private static final String PATH_BLACKlIST_ADD = "/v1/user/balcklist/add";

    /**
     * 用户黑名单相关指令：remove 移出黑名单
     */
    private static final String PATH_BLACKlIST_REMOVE = "/v1/user/balcklist/remove";

    /**
     * 用户黑名单相关指令：page/get 查询黑名单
     */
    private static final String PATH_BLACKlIST_PAGE_GET = "/v1/user/balcklist/page/get";

    /**
     * 用户黑名单相关指令：status/get 查询用户状态
     */
    private static final String PATH_BLACKlIST_STATUS_GET = "/v1/user/balcklist/status/get";

    /**
     * 用户黑名单相关指令：me/check 检查我是否在指定uid的黑名单中
     */
    private static final String PATH_BLACKlIST_ME_CHECK = "/v1/user/balcklist/me/check";

    static {

        // Blacklist entries open the table. Each key is the value of getName(), the fully
        // qualified binary name, so a caller must pass exactly that string; a simple class name,
        // or the name of a subclass of a registered class, finds no entry because the lookup
        // compares whole strings.
        paramsMap.put(AddToBlacklistRequest.class.getName(),
                new RequestParams(PATH_BLACKlIST_ADD, "application/json;charset=utf-8", 2));

        // Removing from the blacklist mirrors adding: its own path constant with the same JSON
        // content type and code 2, so these two entries differ only in path.
        paramsMap.put(RemoveFromBlacklistRequest.class.getName(),
                new RequestParams(PATH_BLACKlIST_REMOVE, "application/json;charset=utf-8", 2));

        // Paging is the first entry with an empty content type, and that empty value comes with
        // code 1. The pairing holds across the whole table: every empty content type here sits
        // with 1, and every JSON content type sits with 2.
        paramsMap.put(PageGetRequest.class.getName(),
                new RequestParams(PATH_BLACKlIST_PAGE_GET, "", 1));

        // The status lookup has the same empty content type and code 1 as paging. That sets it
        // apart from the add and remove entries above and the check entry below, which all carry
        // JSON and 2.
        paramsMap.put(StatusGetRequest.class.getName(),
                new RequestParams(PATH_BLACKlIST_STATUS_GET, "", 1));

        // The me-check entry carries JSON and 2. The shape of an entry can't be told from the
        // class name alone, so check the put itself before relying on it.
        paramsMap.put(CheckMeInBlacklistRequest.class.getName(),
                new RequestParams(PATH_BLACKlIST_ME_CHECK, "application/json;charset=utf-8", 2));

        // Follow-relation entries: follow and unfollow use JSON with 2, while each of the five
        // list and status entries after them uses the empty content type with 1.
        paramsMap.put(FollowRequest.class.getName(),
                new RequestParams(PATH_RELATION_FOLLOW, "application/json;charset=utf-8", 2));

        paramsMap.put(UnfollowRequest.class.getName(),
                new RequestParams(PATH_RELATION_UNFOLLOW, "application/json;charset=utf-8", 2));

        // Each put builds its own RequestParams even where the arguments match. Changing the
        // content type or code for one of these relation queries therefore leaves the others
        // untouched.
        paramsMap.put(QueryBinFollowRequest.class.getName(),
                new RequestParams(PATH_RELATION_LIST_BINFOLLOW, "", 1));

        paramsMap.put(QueryFollowersRequest.class.getName(),
                new RequestParams(PATH_RELATION_LIST_FOLLOWERS, "", 1));

        paramsMap.put(QueryAllRequest.class.getName(),
                new RequestParams(PATH_RELATION_LIST_ALL, "", 1));

        paramsMap.put(QueryFollowingRequest.class.getName(),
                new RequestParams(PATH_RELATION_LIST_FOLLOWING, "", 1));

        paramsMap.put(GetStatusRequest.class.getName(),
                new RequestParams(PATH_RELATION_GET_STATUS, "", 1));

        // User-profile entries begin here. The profile update uses JSON with 2.
        paramsMap.put(SynchUserRequest.class.getName(),
                new RequestParams(PATH_USER_SYNCH, "application/json;charset=utf-8", 2));

        // A single-user lookup uses the empty content type with 1, yet the batch lookup just below
        // uses JSON with 2, so the single and batch forms of a lookup can differ in shape.
        paramsMap.put(QuerySingleUserRequest.class.getName(),
                new RequestParams(PATH_USER_QUERY_USER, "", 1));

        paramsMap.put(QueryBatchUserequest.class.getName(),
                new RequestParams(PATH_USER_QUERY_USERS, "application/json;charset=utf-8", 2));

        // The user tag update follows the update pattern of this table, JSON with 2, under its own
        // path constant.
        paramsMap.put(UpdateUserTagRequest.class.getName(),
                new RequestParams(PATH_USER_UPDATE_TAG, "application/json;charset=utf-8", 2));

        // Conversation entries form the largest block. HashMap.put replaces the value for a key
        // already present, so registering one class twice would quietly keep only the later
        // RequestParams; each class in this table is put once.
        paramsMap.put(AddConversationMemberRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_ADD_MEMBER, "application/json;charset=utf-8", 2));

        paramsMap.put(CreateConversationRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_CREATE, "application/json;charset=utf-8", 2));

        paramsMap.put(RemoveConversationMemberRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_RM_MEMBER, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationExtensionRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_UPDATE_EXT, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationTagRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_UPDATE_TAG, "application/json;charset=utf-8", 2));

        // Listing conversations and listing members both use the empty content type with 1, while
        // the profile lookup after them uses JSON with 2.
        paramsMap.put(QueryConversationsRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_LIST, "", 1));

        paramsMap.put(QueryConversationMembersRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_LIST_MEMBERS, "", 1));

        paramsMap.put(QueryConversationProfileRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_PROFILE, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationTitleRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_TITLE_UPDATE, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationIconRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_ICON_UPDATE, "application/json;charset=utf-8", 2));

        paramsMap.put(DisbindConversationRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_DISBIND, "application/json;charset=utf-8", 2));

        // The unread-message conversation query uses the empty content type with 1, unlike the
        // title, icon, disband and admin-list updates around it, which all use JSON with 2.
        paramsMap.put(QueryUnreadMessageConversationRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_UNREAD_MESSAGE, "", 1));

        paramsMap.put(UpdateConversationSuperRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_UPDATE_SUPER, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationMemberLimitRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_MEMBER_LIMITE, "application/json;charset=utf-8", 2));

        // Quit and silent quit are separate keys with separate paths. A caller picks the behaviour
        // by which request class it builds, not through any shared flag in RequestParams.
        paramsMap.put(QuitConversationRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_QUIT, "application/json;charset=utf-8", 2));

        paramsMap.put(QuitConversationSilentRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_QUIT_SILENT, "application/json;charset=utf-8", 2));

        // The lookups by cid, the group query and the unlimited lookup use the empty content type
        // with 1. The batch lookup by several cids just below uses JSON with 2, the same
        // single-versus-batch split seen for users.
        paramsMap.put(QueryConversationByCidRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_QUERY_BY_CID, "", 1));

        paramsMap.put(QueryGroupConversationRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_GROUP_QUERY, "", 1));

        paramsMap.put(QueryConversationByIdUnlimitedRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_QUERY_BY_CID_UNLIMITED, "", 1));

        paramsMap.put(QueryConversationByCidsRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_QUERY_BY_CIDS, "application/json;charset=utf-8", 2));

        // The member-role query and the owner transfer both use JSON with 2, so a Query prefix on
        // a class name does not mean the empty-content-type shape.
        paramsMap.put(QueryMemberRoleRequest.class.getName(),
                new RequestParams(PATH_QUERY_MEMBER_ROLE, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationOwnerRequest.class.getName(),
                new RequestParams(PATH_UPDATE_CONVERSATION_OWNER, "application/json;charset=utf-8", 2));

        // The newest-conversations query uses the empty content type with 1. Each of the six
        // entries after it, from clearing messages to the add-member permission, uses JSON with 2.
        paramsMap.put(QueryNewestConversationRequest.class.getName(),
                new RequestParams(PATH_QUERY_NEWEST_CONVERSATION, "", 1));

        paramsMap.put(ClearConversationMessageRequest.class.getName(),
                new RequestParams(PATH_CLEAR_CONVERSATION_MESSAGE, "application/json;charset=utf-8", 2));

        paramsMap.put(SetConversationTopRequest.class.getName(),
                new RequestParams(PATH_SET_CONVERSATION_TOP, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationStatusRequest.class.getName(),
                new RequestParams(PATH_UPDATE_CONVERSATION_STATUS, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateXpnStatusRequest.class.getName(),
                new RequestParams(PATH_UPDATE_CONVERSATION_XPN_STATUS, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateConversationExtByKeysRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_UPDATE_EXT_BY_KEYS, "application/json;charset=utf-8", 2));

        // The add-member permission entry ends the conversation block; its path constant is used
        // only here.
        paramsMap.put(UpdateAddMemberAuthRequest.class.getName(),
                new RequestParams(PATH_CONVERSATION_AUTH_ADD_MEMBER, "application/json;charset=utf-8", 2));

        // Message entries begin here. Listing a conversation's messages and fetching a single
        // message both use the empty content type with 1.
        paramsMap.put(QueryConversationMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_IN_CONVERSATION, "", 1));

        paramsMap.put(QuerySingleMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_GET, "", 1));

        // Six send classes, from here through SendFileMessageRequest, all map to PATH_MESSAGE_SEND
        // with the same content type and code. Lookups for any of them return RequestParams built
        // from identical arguments, and only the key tells them apart.
        paramsMap.put(SendAudioImageMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        paramsMap.put(SendAudioMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        paramsMap.put(SendImageMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        paramsMap.put(SendTextMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        paramsMap.put(SendCustomMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        paramsMap.put(SendFileMessageRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SEND, "application/json;charset=utf-8", 2));

        // Marking messages read, recalling a message and the SMS notice entry each use JSON with 2
        // and have their own path.
        paramsMap.put(SetMessageReadRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_SET_READ, "application/json;charset=utf-8", 2));

        paramsMap.put(MessageRecallRequest.class.getName(),
                new RequestParams(PATH_MESSAGE_RECALL, "application/json;charset=utf-8", 2));

        paramsMap.put(ColdBootNoticeRequest.class.getName(),
                new RequestParams(PATH_CLOD_BOOT_NOTICE, "application/json;charset=utf-8", 2));

        // The unread-member query uses the empty content type with 1, but the member-status lookup
        // by message id right after it uses JSON with 2.
        paramsMap.put(QueryMessageUnreadMemberRequest.class.getName(),
                new RequestParams(PATH_QUERY_MESSAGE_UNREAD_MEMBER, "", 1));

        paramsMap.put(QueryMemberStatusByMessageIdRequest.class.getName(),
                new RequestParams(PATH_QUERY_MESSAGE_MEMBER_STATUS, "application/json;charset=utf-8", 2));

        // The member tag-and-extension update, the extension update and message removal all use
        // JSON with 2 under distinct path constants.
        paramsMap.put(UpdateMessageMemberTagAndExtRequest.class.getName(),
                new RequestParams(PATH_UPDATE_MESSAGE_MEMBER_TAG_EXT, "application/json;charset=utf-8", 2));

        paramsMap.put(UpdateMessageExtRequest.class.getName(),
                new RequestParams(PATH_UPDATE_MESSAGE_EXT, "application/json;charset=utf-8", 2));

        paramsMap.put(RemoveMessageRequest.class.getName(),
                new RequestParams(PATH_REMOVE_MESSAGE, "application/json;charset=utf-8", 2));

        // The push entry to a single user is the only one under the push path group and follows
        // the JSON-with-2 pattern.
        paramsMap.put(SingleUserMessagePushRequest.class.getName(),
                new RequestParams(PATH_PUSH_USER, "application/json;charset=utf-8", 2));

        // File upload is the only entry with the octet-stream content type and the only one with
        // code 3. As the last put, it completes the table before any lookup can run.
        paramsMap.put(UploadFileRequest.class.getName(),
                new RequestParams(PATH_FILE_UPLOAD, "application/octet-stream", 3));

    }

    /**
     * Returns null for a class name with no entry, including a null name, so callers must handle a
     * missing mapping.
     */
    @Override
    public RequestParams getRequestParams(String className) {
        // Nothing in the shown code writes to the map after the static initializer, so repeated
        // calls with the same name return the same RequestParams instance rather than a new one
        // each time.
        return paramsMap.get(className);
    }

}
