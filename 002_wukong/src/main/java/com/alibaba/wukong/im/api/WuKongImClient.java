/*
 * Declares the contract for a messaging client, grouping operations on blacklists, follow
 * relations, users, conversations, messages, file upload and push. Every operation takes a request
 * object and an int timeout. Most query and send operations also take a response object that the
 * caller creates and the implementation fills in, because the method itself returns only a
 * boolean. Operations that only change state take no response object, so their outcome reaches the
 * caller only through that boolean or one of the two declared exceptions. The interface fixes no
 * call order and declares no state of its own.
 */
package com.alibaba.wukong.im.api;

import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.im.model.blacklist.AddToBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.BlacklistPageModelResponse;
import com.alibaba.wukong.im.model.blacklist.BlacklistResponse;
import com.alibaba.wukong.im.model.blacklist.CheckMeInBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.PageGetRequest;
import com.alibaba.wukong.im.model.blacklist.RemoveFromBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.StatusGetRequest;
import com.alibaba.wukong.im.model.conversation.AddConversationMemberRequest;
import com.alibaba.wukong.im.model.conversation.AddConversationMemberResponse;
import com.alibaba.wukong.im.model.conversation.ClearConversationMessageRequest;
import com.alibaba.wukong.im.model.conversation.CreateConversationRequest;
import com.alibaba.wukong.im.model.conversation.CreateConversationResponse;
import com.alibaba.wukong.im.model.conversation.DisbindConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidResponse;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidsRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByCidsResponse;
import com.alibaba.wukong.im.model.conversation.QueryConversationByIdUnlimitedRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationByIdUnlimitedResponse;
import com.alibaba.wukong.im.model.conversation.QueryConversationMembersRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationMembersResponse;
import com.alibaba.wukong.im.model.conversation.QueryConversationProfileRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationProfileResponse;
import com.alibaba.wukong.im.model.conversation.QueryConversationsRequest;
import com.alibaba.wukong.im.model.conversation.QueryConversationsResponse;
import com.alibaba.wukong.im.model.conversation.QueryGroupConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryGroupConversationResponse;
import com.alibaba.wukong.im.model.conversation.QueryMemberRoleRequest;
import com.alibaba.wukong.im.model.conversation.QueryMemberRoleResponse;
import com.alibaba.wukong.im.model.conversation.QueryNewestConversationRequest;
import com.alibaba.wukong.im.model.conversation.QueryNewestConversationResponse;
import com.alibaba.wukong.im.model.conversation.QueryUnreadMessageConversationRequest;
import com.alibaba.wukong.im.model.conversation.QuitConversationRequest;
import com.alibaba.wukong.im.model.conversation.QuitConversationSilentRequest;
import com.alibaba.wukong.im.model.conversation.RemoveConversationMemberRequest;
import com.alibaba.wukong.im.model.conversation.RemoveConversationMemberResponse;
import com.alibaba.wukong.im.model.conversation.SetConversationTopRequest;
import com.alibaba.wukong.im.model.conversation.SetConversationTopResponse;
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
import com.alibaba.wukong.im.model.file.UploadFileResponse;
import com.alibaba.wukong.im.model.follow.FollowRequest;
import com.alibaba.wukong.im.model.follow.FollowResponse;
import com.alibaba.wukong.im.model.follow.GetStatusRequest;
import com.alibaba.wukong.im.model.follow.QueryAllRequest;
import com.alibaba.wukong.im.model.follow.QueryBinFollowRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowResponse;
import com.alibaba.wukong.im.model.follow.QueryFollowersRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowingRequest;
import com.alibaba.wukong.im.model.follow.UnfollowRequest;
import com.alibaba.wukong.im.model.message.ColdBootNoticeRequest;
import com.alibaba.wukong.im.model.message.MessageRecallRequest;
import com.alibaba.wukong.im.model.message.QueryConversationMessageRequest;
import com.alibaba.wukong.im.model.message.QueryConversationMessageResponse;
import com.alibaba.wukong.im.model.message.QueryMemberStatusByMessageIdRequest;
import com.alibaba.wukong.im.model.message.QueryMemberStatusByMessageIdResponse;
import com.alibaba.wukong.im.model.message.QueryMessageUnreadMemberRequest;
import com.alibaba.wukong.im.model.message.QueryMessageUnreadMemberResponse;
import com.alibaba.wukong.im.model.message.QuerySingleMessageRequest;
import com.alibaba.wukong.im.model.message.QuerySingleMessageResponse;
import com.alibaba.wukong.im.model.message.RemoveMessageRequest;
import com.alibaba.wukong.im.model.message.SendAudioImageMessageRequest;
import com.alibaba.wukong.im.model.message.SendAudioMessageRequest;
import com.alibaba.wukong.im.model.message.SendCustomMessageRequest;
import com.alibaba.wukong.im.model.message.SendFileMessageRequest;
import com.alibaba.wukong.im.model.message.SendImageMessageRequest;
import com.alibaba.wukong.im.model.message.SendMessageResponse;
import com.alibaba.wukong.im.model.message.SendTextMessageRequest;
import com.alibaba.wukong.im.model.message.SetMessageReadRequest;
import com.alibaba.wukong.im.model.message.UpdateMessageExtRequest;
import com.alibaba.wukong.im.model.message.UpdateMessageMemberTagAndExtRequest;
import com.alibaba.wukong.im.model.push.SingleUserMessagePushRequest;
import com.alibaba.wukong.im.model.user.QueryBatchUserResponse;
import com.alibaba.wukong.im.model.user.QueryBatchUserequest;
import com.alibaba.wukong.im.model.user.QuerySingleUserRequest;
import com.alibaba.wukong.im.model.user.QuerySingleUserResponse;
import com.alibaba.wukong.im.model.user.SynchUserRequest;
import com.alibaba.wukong.im.model.user.UpdateUserTagRequest;

/**
 * The timeout is passed on each call rather than set once on the client, so one instance can use a
 * different limit per operation. Every method declares both RequestException and ServiceException,
 * so a caller can handle failure of any operation with the same pair of catch clauses.
 */
public interface WuKongImClient {
	// 用户黑名单处理 start
	boolean addToBlacklist(AddToBlacklistRequest request, BlacklistResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Shares BlacklistResponse with addToBlacklist and getStatusBlackList, so code that reads the
	 * result of adding, removing or checking a blacklist entry can use one handler for all three.
	 */
	boolean removeBlacklist(RemoveFromBlacklistRequest request, BlacklistResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Takes its own StatusGetRequest but fills the same BlacklistResponse as the add and remove
	 * calls, so a caller can pass a response object of that one type to any of the three.
	 */
	boolean getStatusBlackList(StatusGetRequest request, BlacklistResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Paged listing: the caller supplies a PageGetRequest and a BlacklistPageModelResponse, the
	 * same page-model type that reverseQueryBlackList fills, so page results from both calls can
	 * be read the same way.
	 */
	boolean listAllBlackList(PageGetRequest request, BlacklistPageModelResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Differs from listAllBlackList only in taking a CheckMeInBlacklistRequest; it writes into the
	 * same BlacklistPageModelResponse type.
	 */
	boolean reverseQueryBlackList(CheckMeInBlacklistRequest request, BlacklistPageModelResponse response, int timeout) throws RequestException, ServiceException;

	// 用户处理 start
	boolean follow(FollowRequest request, FollowResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Mirrors follow. Both fill a FollowResponse, as getStatus does, so these three share one
	 * result type.
	 */
	boolean unfollow(UnfollowRequest request, FollowResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * queryAll, queryBinFollow, queryFollowers and queryFollowing differ only in request type. All
	 * four fill a QueryFollowResponse, so one parsing path serves every follow-list query.
	 */
	boolean queryAll(QueryAllRequest request, QueryFollowResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryBinFollow(QueryBinFollowRequest request, QueryFollowResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryFollowers(QueryFollowersRequest request, QueryFollowResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryFollowing(QueryFollowingRequest request, QueryFollowResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Reports through FollowResponse, the type used by follow and unfollow, not the
	 * QueryFollowResponse used by the list queries above it.
	 */
	boolean getStatus(GetStatusRequest request, FollowResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * A single lookup fills a QuerySingleUserResponse, while queryBatchUser fills a separate
	 * QueryBatchUserResponse. Because the two result types are distinct, single and batch results
	 * need separate handling.
	 */
	boolean queryUser(QuerySingleUserRequest request, QuerySingleUserResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryBatchUser(QueryBatchUserequest request, QueryBatchUserResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Takes no response parameter, so a caller learns the outcome only from the boolean and the
	 * declared exceptions, and no user data comes back.
	 */
	boolean synchUpdateUser(SynchUserRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * Same shape as synchUpdateUser: a request and a timeout only, with no result object.
	 */
	boolean updateUserTag(UpdateUserTagRequest request, int timeout) throws RequestException, ServiceException;

	// 会话处理 start
	boolean createConversation(CreateConversationRequest request, CreateConversationResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Member addition has its own AddConversationMemberResponse, just as removeConversationMember
	 * has RemoveConversationMemberResponse. The many conversation update methods further down take
	 * no response object.
	 */
	boolean addConversationMember(AddConversationMemberRequest request, AddConversationMemberResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryConversationProfile(QueryConversationProfileRequest request, QueryConversationProfileResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * queryConversations and queryUnreadMessageConversation both fill a
	 * QueryConversationsResponse, so a caller can reuse one result type for either conversation
	 * list.
	 */
	boolean queryConversations(QueryConversationsRequest request, QueryConversationsResponse response, int timeout) throws RequestException, ServiceException;

	boolean queryConversationMembers(QueryConversationMembersRequest request, QueryConversationMembersResponse response, int timeout) throws RequestException,
			ServiceException;

	boolean removeConversationMember(RemoveConversationMemberRequest request, RemoveConversationMemberResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * From here through updateConversationOwner, each update takes only a request and a timeout.
	 * The boolean and the two exceptions are the whole result.
	 */
	boolean updateConversationExtension(UpdateConversationExtensionRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationStatus(UpdateConversationStatusRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationTag(UpdateConversationTagRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationIcon(UpdateConversationIconRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationOwner(UpdateConversationOwnerRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * Uses its own request type but shares the response type of queryConversations, so the
	 * returned list is read exactly as for that call.
	 */
	boolean queryUnreadMessageConversation(QueryUnreadMessageConversationRequest request, QueryConversationsResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * Like the title, member-limit and super updates that follow, this returns nothing beyond the
	 * boolean.
	 */
	boolean disbindConversation(DisbindConversationRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationTitle(UpdateConversationTitleRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationMemberLimite(UpdateConversationMemberLimitRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationMemberSuper(UpdateConversationSuperRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * quitConversation and quitConversationSilent take distinct request types, and neither returns
	 * a response object. The caller picks one by which method it calls, because no flag on a
	 * shared method selects between them.
	 */
	boolean quitConversation(QuitConversationRequest request, int timeout) throws RequestException, ServiceException;

	boolean quitConversationSilent(QuitConversationSilentRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * A single-id lookup. queryConversationByCids handles several ids with its own request and
	 * response pair, so the two result types cannot be swapped.
	 */
	boolean queryConversationByCid(QueryConversationByCidRequest request, QueryConversationByCidResponse response, int timeout) throws RequestException,
			ServiceException;

	boolean queryGroupConversation(QueryGroupConversationRequest request, QueryGroupConversationResponse response, int timeout) throws RequestException,
			ServiceException;

	boolean queryConversationByCids(QueryConversationByCidsRequest request, QueryConversationByCidsResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * Has its own request and response pair, separate from both the single-cid and multi-cid
	 * lookups above.
	 */
	boolean queryConversationByIdUnlimited(QueryConversationByIdUnlimitedRequest request, QueryConversationByIdUnlimitedResponse response, int timeout)
			throws RequestException, ServiceException;

	/**
	 * Fills a QueryMemberRoleResponse. No other method in the interface uses this response type.
	 */
	boolean queryMemberRole(QueryMemberRoleRequest request, QueryMemberRoleResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Newest-conversation results come back in a QueryNewestConversationResponse rather than the
	 * QueryConversationsResponse used by the other conversation list calls.
	 */
	boolean queryNewestConversations(QueryNewestConversationRequest request, QueryNewestConversationResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * Clearing messages takes no response object, so only the boolean and the exceptions report
	 * the result.
	 */
	boolean clearConversationMessage(ClearConversationMessageRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * The only set or update method in the conversation group that also takes a response object,
	 * so callers must supply a SetConversationTopResponse for it.
	 */
	boolean setConversationTop(SetConversationTopRequest request, SetConversationTopResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * This update and the two after it again take only a request and a timeout.
	 */
	boolean updateConversationXpnStatus(UpdateXpnStatusRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationExtByKeys(UpdateConversationExtByKeysRequest request, int timeout) throws RequestException, ServiceException;

	boolean updateConversationAddMemberAuth(UpdateAddMemberAuthRequest request, int timeout) throws RequestException, ServiceException;
	// end 会话处理

	// 消息处理 start
	boolean queryConversationMessage(QueryConversationMessageRequest request, QueryConversationMessageResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * Fetches one message into a QuerySingleMessageResponse, a type distinct from the
	 * QueryConversationMessageResponse used for a conversation's message list.
	 */
	boolean querySingleMessage(QuerySingleMessageRequest request, QuerySingleMessageResponse response, int timeout) throws RequestException, ServiceException;


	/**
	 * All six send methods, text through file, fill the same SendMessageResponse. The code that
	 * reads a send result is therefore shared across message kinds, and only the request type
	 * selects the kind.
	 */
	boolean sendTextMessage(SendTextMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	boolean sendAudioMessage(SendAudioMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	boolean sendImageMessage(SendImageMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * Takes its own SendAudioImageMessageRequest, separate from the audio-only and image-only
	 * requests, yet fills the same SendMessageResponse.
	 */
	boolean sendAudioImageMessage(SendAudioImageMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	boolean sendCustomMessage(SendCustomMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	boolean sendFileMessage(SendFileMessageRequest request, SendMessageResponse response, int timeout) throws RequestException, ServiceException;

	/**
	 * setMessageRead, sendColdBootNotice and recallMessage take no response object. Unlike the
	 * send methods above, they hand no result data back.
	 */
	boolean setMessageRead(SetMessageReadRequest request, int timeout) throws RequestException, ServiceException;

	boolean sendColdBootNotice(ColdBootNoticeRequest request, int timeout) throws RequestException, ServiceException;

	boolean recallMessage(MessageRecallRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * Reads a message's unread members into a QueryMessageUnreadMemberResponse.
	 * queryMemberStatusByMessageId fills a separate response type, so the two results are parsed
	 * differently.
	 */
	boolean queryMessageUnreadMember(QueryMessageUnreadMemberRequest request, QueryMessageUnreadMemberResponse response, int timeout) throws RequestException,
			ServiceException;

	/**
	 * Has its own request and response types, so its result cannot be read with the unread-member
	 * response of the previous method.
	 */
	boolean queryMemberStatusByMessageId(QueryMemberStatusByMessageIdRequest request, QueryMemberStatusByMessageIdResponse response, int timeout)
			throws RequestException, ServiceException;

	/**
	 * Takes only a request and a timeout, like UpdateMessageExt, so no updated message data is
	 * returned to the caller.
	 */
	boolean UpdateMessageMemberTagAndExt(UpdateMessageMemberTagAndExtRequest request, int timeout) throws RequestException, ServiceException;

	boolean UpdateMessageExt(UpdateMessageExtRequest request, int timeout) throws RequestException, ServiceException;

	/**
	 * Like the other message updates, reports only through the boolean and the declared
	 * exceptions.
	 */
	boolean removeMessage(RemoveMessageRequest request, int timeout) throws RequestException, ServiceException;

	// end 消息处理

	// 文件处理 start
	/**
	 * 上传文件
	 */
	boolean uploadFile(UploadFileRequest request, UploadFileResponse response, int timeout) throws RequestException, ServiceException;

	// end 文件处理

	// 推送消息 start
	boolean pushMessage(SingleUserMessagePushRequest request, int timeout) throws RequestException, ServiceException;
	// end 推送消息
}
