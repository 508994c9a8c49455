/*
 * Turns each instant-messaging operation into one blocking round trip through a single
 * ClientProxy, which the constructors build from the app key, secret, web domain, a fresh
 * ImRequestParams and a connection type. Each method passes its typed request and timeout to
 * mClientProxy.process and then reads the ServiceResponse success flag. On failure it logs the
 * error code and message through the inherited errorLog. On success, operations that return data
 * parse the JSON string from getData with fastjson and store the models in a caller-supplied
 * response holder. The boolean result is that flag, or false when process returns null; exceptions
 * from process reach the caller uncaught.
 */
package com.alibaba.wukong.im.api;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.core.base.ServiceResponse;
import com.alibaba.wukong.core.client.ClientProxy;
import com.alibaba.wukong.core.log.LogHandler;
import com.alibaba.wukong.core.log.LogProcess;
import com.alibaba.wukong.im.model.blacklist.AddToBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.BlacklistPageModelResponse;
import com.alibaba.wukong.im.model.blacklist.BlacklistResponse;
import com.alibaba.wukong.im.model.blacklist.CheckMeInBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.HttpBlacklistModel;
import com.alibaba.wukong.im.model.blacklist.HttpBlacklistPageModel;
import com.alibaba.wukong.im.model.blacklist.PageGetRequest;
import com.alibaba.wukong.im.model.blacklist.RemoveFromBlacklistRequest;
import com.alibaba.wukong.im.model.blacklist.StatusGetRequest;
import com.alibaba.wukong.im.model.conversation.AddConversationMemberRequest;
import com.alibaba.wukong.im.model.conversation.AddConversationMemberResponse;
import com.alibaba.wukong.im.model.conversation.ClearConversationMessageRequest;
import com.alibaba.wukong.im.model.conversation.Conversation;
import com.alibaba.wukong.im.model.conversation.ConversationProfile;
import com.alibaba.wukong.im.model.conversation.CreateConversationRequest;
import com.alibaba.wukong.im.model.conversation.CreateConversationResponse;
import com.alibaba.wukong.im.model.conversation.DisbindConversationRequest;
import com.alibaba.wukong.im.model.conversation.MemberRoleModel;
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
import com.alibaba.wukong.im.model.follow.HttpFollowModel;
import com.alibaba.wukong.im.model.follow.QueryAllRequest;
import com.alibaba.wukong.im.model.follow.QueryBinFollowRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowResponse;
import com.alibaba.wukong.im.model.follow.QueryFollowersRequest;
import com.alibaba.wukong.im.model.follow.QueryFollowingRequest;
import com.alibaba.wukong.im.model.follow.UnfollowRequest;
import com.alibaba.wukong.im.model.message.ColdBootNoticeRequest;
import com.alibaba.wukong.im.model.message.MemberMessageStatusModel;
import com.alibaba.wukong.im.model.message.Message;
import com.alibaba.wukong.im.model.message.MessageRecallRequest;
import com.alibaba.wukong.im.model.message.MessageUnreadMemberModel;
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
import com.alibaba.wukong.im.model.user.UserProfile;

/**
 * 名称 : IM 通信管道实现
 */

public class WuKongImClientImpl extends LogProcess implements WuKongImClient {

    /**
     * The one channel every method uses. It is assigned only in the two constructors, so each call
     * made through an instance reuses the same credentials, web domain, request parameters,
     * connection type and log handler.
     */
    private ClientProxy mClientProxy;

    /**
     * Builds a client whose proxy receives connType 2. The other constructor lets the caller choose
     * that value.
     */
    public WuKongImClientImpl(String appKey, String appSecret,
                              String webDomain, LogHandler logEventHandler) {
        // Hands the handler to the LogProcess base, whose errorLog the methods below call when a
        // ServiceResponse reports failure.
        super(logEventHandler);
        // The proxy is given fresh ImRequestParams and the same credentials and web domain passed
        // in here.
        mClientProxy = new ClientProxy(appKey, appSecret, webDomain, new ImRequestParams(),
                2);
        // Attached after construction because the ClientProxy constructor used here takes no
        // handler argument; afterwards the proxy and this object hold the same handler instance.
        mClientProxy.setLogEventHandler(logEventHandler);
    }

    /**
     * Same as the four-argument constructor, except that connType is passed through to the proxy
     * unchanged.
     */
    public WuKongImClientImpl(String appKey, String appSecret,
                              String webDomain, LogHandler logEventHandler, int connType) {
        // The base receives the same handler as in the four-argument constructor, so failure
        // logging in the methods below is set up identically whichever constructor is used.
        super(logEventHandler);
        // connType is not checked in this class and is forwarded exactly as given; the
        // four-argument constructor supplies 2 in this position.
        mClientProxy = new ClientProxy(appKey, appSecret, webDomain, new ImRequestParams(), connType);
        // As in the other constructor, the handler is set on the proxy only after the proxy
        // exists.
        mClientProxy.setLogEventHandler(logEventHandler);
    }

    /**
     * Fetches one conversation by its cid: the data string is read as a single JSON object, parsed
     * into a Conversation and set on the caller's holder. The holder is written only when the flag
     * is true, so after a false return it still carries whatever it held before the call.
     */
    @Override
    public boolean queryConversationByCid(QueryConversationByCidRequest pRequest,
                                          QueryConversationByCidResponse pQueryConversationByCidResponse, int timeOut)
            throws RequestException, ServiceException {
        // Starts false so that a null ServiceResponse, which skips the whole block below, reaches
        // the caller as failure with no log entry; the return value alone cannot tell that case
        // apart from a failure reported by the server.
        boolean queryCoverByCid = false;
        // The request and timeOut go to the proxy unchanged and process is called once, with no
        // retry here; a RequestException or ServiceException thrown by it leaves the method before
        // the holder is touched.
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryCoverByCid = serviceResponse.getSuccess();
            // A response that arrived but reports failure is logged and returned as false. For
            // example, error code 40 with message "no cid" produces the entry
            // "queryConversationByCid error code = :40,error result :no cid"; a null code or
            // message prints as "null" through string concatenation.
            if (!queryCoverByCid) {

                errorLog("queryConversationByCid error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            } else {

                // getData is treated as one JSON object here; fastjson signals text it cannot
                // parse with a runtime exception, which this method does not catch, so it reaches
                // the caller after the flag has already been read as true.
                Conversation conversation
                        = JSON.parseObject(serviceResponse.getData(), Conversation.class);
                pQueryConversationByCidResponse.setConversation(conversation);

            }
        }
        return queryCoverByCid;

    }

    /**
     * Reads member roles: the data string is parsed as a JSON array of MemberRoleModel, so a
     * two-object array yields a two-element list. On failure the holder is left untouched and only
     * the log carries the server's code and message.
     */
    @Override
    public boolean queryMemberRole(QueryMemberRoleRequest pRequest, QueryMemberRoleResponse pQueryMemberRoleResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryRole = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryRole = serviceResponse.getSuccess();
            if (!queryRole) {

                errorLog("queryMemberRole error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {

                // parseArray keeps the order of the server's array, and the list goes to
                // setMemberRoles as built; nothing here filters, sorts or removes duplicate
                // entries.
                List<MemberRoleModel> memberRoleModelList
                        = JSON.parseArray(serviceResponse.getData(), MemberRoleModel.class);
                pQueryMemberRoleResponse.setMemberRoles(memberRoleModelList);
            }
        }
        return queryRole;
    }

    /**
     * Command with no result body: only the success flag matters and getData is never read, so
     * whatever data the server returns has no effect on this method or its caller.
     */
    @Override
    public boolean updateConversationOwner(UpdateConversationOwnerRequest pRequest, int timeOut)
            throws RequestException, ServiceException {

        boolean updateConversationOwner = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationOwner = serviceResponse.getSuccess();
            if (!updateConversationOwner) {
                errorLog("updateConversationOwner error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationOwner;
    }

    /**
     * Follows the same flag-only path as the owner update; the caller learns the outcome only from
     * the return value, and the server's error code and message go to the log.
     */
    @Override
    public boolean updateConversationAddMemberAuth(UpdateAddMemberAuthRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationAddMemberAuth = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationAddMemberAuth = serviceResponse.getSuccess();
            if (!updateConversationAddMemberAuth) {
                errorLog("updateConversationOwner error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationAddMemberAuth;
    }

    /**
     * The data string is a JSON array of conversations and is stored with setConversationList; an
     * array with no elements still counts as success and gives the holder an empty list rather
     * than leaving it unchanged.
     */
    @Override
    public boolean queryNewestConversations(QueryNewestConversationRequest pRequest,
                                            QueryNewestConversationResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryNewestConversations = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryNewestConversations = serviceResponse.getSuccess();
            if (!queryNewestConversations) {
                errorLog("queryNewestConversations error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // Parsing happens only after the flag is known to be true, so a failed response
                // with a partial or missing body never reaches fastjson.
                List<Conversation> conversationList
                        = JSON.parseArray(serviceResponse.getData(), Conversation.class);
                pResponse.setConversationList(conversationList);
            }
        }
        return queryNewestConversations;
    }

    /**
     * Returns the server's verdict on clearing the conversation's messages; there is no holder, so
     * a true result carries no further detail and a false one carries its reason only in the log.
     */
    @Override
    public boolean clearConversationMessage(ClearConversationMessageRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean clearConversationMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            clearConversationMessage = serviceResponse.getSuccess();
            if (!clearConversationMessage) {
                errorLog("clearConversationMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }

        return clearConversationMessage;
    }

    /**
     * Parses the data into a temporary SetConversationTopResponse, the same type as the holder,
     * and copies only its top value across. The caller keeps its own instance, and any other
     * fields it has are left as they were.
     */
    @Override
    public boolean setConversationTop(SetConversationTopRequest pRequest, SetConversationTopResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean setConversationTop = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            setConversationTop = serviceResponse.getSuccess();
            if (!setConversationTop) {
                errorLog("setConversationTop error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // A separate instance is needed because parseObject always builds a new object and
                // cannot fill the caller's pResponse in place.
                SetConversationTopResponse data = JSON.parseObject(serviceResponse.getData(), SetConversationTopResponse.class);
                // Only getTop is transferred; other values in the parsed object are dropped when
                // this method returns.
                pResponse.setTop(data.getTop());

            }
        }
        return setConversationTop;
    }

    /**
     * Flag-only call that makes a single process call; the request is forwarded as given, with no
     * field checks done in this class.
     */
    @Override
    public boolean updateConversationXpnStatus(UpdateXpnStatusRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationXpnStatus = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationXpnStatus = serviceResponse.getSuccess();
            if (!updateConversationXpnStatus) {
                errorLog("updateConversationXpnStatus error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationXpnStatus;
    }

    /**
     * The success flag is the only output, so a caller that needs the resulting conversation
     * status must fetch it again, for example through queryConversationByCid.
     */
    @Override
    public boolean updateConversationStatus(UpdateConversationStatusRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationStatus = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationStatus = serviceResponse.getSuccess();
            if (!updateConversationStatus) {
                errorLog("updateConversationStatus error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationStatus;
    }

    /**
     * Same single-call pattern as the other update methods; no data is parsed, and false covers
     * both a null response and a server-side failure.
     */
    @Override
    public boolean updateConversationIcon(UpdateConversationIconRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationIcon = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationIcon = serviceResponse.getSuccess();
            if (!updateConversationIcon) {
                errorLog("updateConversationIcon error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationIcon;
    }

    /**
     * Lists group conversations: the data string is read as a JSON array of Conversation and
     * stored through setConversationList, the same setter queryNewestConversations uses on its own
     * holder type.
     */
    @Override
    public boolean queryGroupConversation(QueryGroupConversationRequest pRequest, QueryGroupConversationResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryGroupConversation = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryGroupConversation = serviceResponse.getSuccess();
            if (!queryGroupConversation) {
                errorLog("queryGroupConversation error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // The list is built fresh on each successful call and replaces the holder's
                // previous list instead of being appended to it.
                List<Conversation> conversationList
                        = JSON.parseArray(serviceResponse.getData(), Conversation.class);
                pResponse.setConversationList(conversationList);
            }
        }
        return queryGroupConversation;

    }

    /**
     * Same shape as queryConversationByCid, with its own request and holder types: one JSON object
     * is parsed into a Conversation and set on the holder only when the flag is true.
     */
    @Override
    public boolean queryConversationByIdUnlimited(QueryConversationByIdUnlimitedRequest pRequest,
                                                  QueryConversationByIdUnlimitedResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryConversationByIdUnlimited = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryConversationByIdUnlimited = serviceResponse.getSuccess();
            if (!queryConversationByIdUnlimited) {
                errorLog("queryConversationByIdUnlimited error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                Conversation conversation
                        = JSON.parseObject(serviceResponse.getData(), Conversation.class);
                pResponse.setConversation(conversation);
            }
        }
        return queryConversationByIdUnlimited;

    }

    /**
     * Fetches several conversations at once; the JSON array goes to setConversations, not
     * setConversationList, so the holder exposes it under that name.
     */
    @Override
    public boolean queryConversationByCids(QueryConversationByCidsRequest pRequest, QueryConversationByCidsResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryConversationByCids = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryConversationByCids = serviceResponse.getSuccess();
            if (!queryConversationByCids) {
                errorLog("queryConversationByCids error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // One Conversation per array element, in the server's order; the request's cids
                // are not matched against the result here, so a missing or repeated conversation
                // shows up only as a shorter or longer list.
                List<Conversation> conversationList
                        = JSON.parseArray(serviceResponse.getData(), Conversation.class);
                pResponse.setConversations(conversationList);
            }
        }
        return queryConversationByCids;
    }

    /**
     * Creates a follow relation and returns the server's view of it: the data string is parsed as
     * one HttpFollowModel object and set on the FollowResponse holder.
     */
    @Override
    public boolean follow(FollowRequest followRequest, FollowResponse followResponse, int timeout)
            throws RequestException, ServiceException {
        boolean follow = false;
        ServiceResponse serviceResponse = mClientProxy.process(followRequest, timeout);
        if (null != serviceResponse) {
            follow = serviceResponse.getSuccess();
            if (!follow) {
                errorLog("follow error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                HttpFollowModel followModel
                        = JSON.parseObject(serviceResponse.getData(), HttpFollowModel.class);
                followResponse.setFollowModel(followModel);
            }
        }
        return follow;
    }

    /**
     * Mirrors follow, including the holder type: the unfollow result is also one HttpFollowModel
     * set through setFollowModel, so code reading a FollowResponse can treat both calls alike.
     */
    @Override
    public boolean unfollow(UnfollowRequest unfollowRequest, FollowResponse unfollowResponse, int timeout)
            throws RequestException, ServiceException {
        boolean unfollow = false;
        ServiceResponse serviceResponse = mClientProxy.process(unfollowRequest, timeout);
        if (null != serviceResponse) {
            unfollow = serviceResponse.getSuccess();
            if (!unfollow) {
                errorLog("unfollow error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                HttpFollowModel followModel
                        = JSON.parseObject(serviceResponse.getData(), HttpFollowModel.class);
                unfollowResponse.setFollowModel(followModel);
            }
        }
        return unfollow;
    }

    /**
     * Reads the follow status between users, and unlike follow and unfollow it tolerates a success
     * response with an empty data string.
     */
    @Override
    public boolean getStatus(GetStatusRequest getStatusRequest, FollowResponse followResponse, int timeout)
            throws RequestException, ServiceException {
        boolean status = false;
        ServiceResponse serviceResponse = mClientProxy.process(getStatusRequest, timeout);
        if (null != serviceResponse) {
            status = serviceResponse.getSuccess();
            if (!status) {
                errorLog("getStatus error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // An empty data string still returns true but sets no model, so a caller reusing
                // one FollowResponse across calls can still see the model left by an earlier call.
                // isEmpty is called on getData directly, so this step expects the proxy to supply
                // a string rather than null.
                if (!serviceResponse.getData().isEmpty()){
                    HttpFollowModel followModel
                            = JSON.parseObject(serviceResponse.getData(), HttpFollowModel.class);
                    followResponse.setFollowModel(followModel);
                }
            }
        }
        return status;
    }

    /**
     * Flag-only update of the conversation's member limit; the method does not check the requested
     * limit, so any range rule is left to the server's reply.
     */
    @Override
    public boolean updateConversationMemberLimite(UpdateConversationMemberLimitRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean update = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            update = serviceResponse.getSuccess();
            if (!update) {
                errorLog("UpdateConversationMemberLimite error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return update;
    }

    /**
     * Flag-only call; success or failure comes straight from the ServiceResponse, and the data
     * part of the response is ignored.
     */
    @Override
    public boolean updateConversationMemberSuper(UpdateConversationSuperRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateMember = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateMember = serviceResponse.getSuccess();
            if (!updateMember) {
                errorLog("UpdateConversationMemberSuper error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateMember;

    }

    /**
     * The leave request is forwarded once; false means either no response object or a
     * server-reported failure, and only the latter leaves a log entry.
     */
    @Override
    public boolean quitConversation(QuitConversationRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateMember = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateMember = serviceResponse.getSuccess();
            if (!updateMember) {
                errorLog("UpdateConversationMemberSuper error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateMember;
    }

    /**
     * Structured exactly like quitConversation, differing only in the request type passed to the
     * proxy; the result is the success flag alone.
     */
    @Override
    public boolean quitConversationSilent(QuitConversationSilentRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateMember = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateMember = serviceResponse.getSuccess();
            if (!updateMember) {
                errorLog("UpdateConversationMemberSuper error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateMember;
    }

    /**
     * Fetches one page of follow data: the data string is parsed into a temporary
     * QueryFollowResponse, whose model list and both paging cursors are copied onto the caller's
     * holder.
     */
    @Override
    public boolean queryAll(QueryAllRequest pRequest, QueryFollowResponse queryFollowResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean status = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            status = serviceResponse.getSuccess();
            if (!status) {
                errorLog("queryAll error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // An empty data string counts as success but copies nothing, so a holder reused
                // while paging keeps the previous page's list and cursors; callers that loop on
                // getNextCursor must account for that.
                if (!serviceResponse.getData().isEmpty()){
                    QueryFollowResponse followResponse
                            = JSON.parseObject(serviceResponse.getData(), QueryFollowResponse.class);
                    // The three fields are copied one by one so the caller's own holder instance
                    // stays in use; a null list or cursor in the parsed page is copied as null.
                    queryFollowResponse.setModelList(followResponse.getModelList());
                    queryFollowResponse.setNextCursor(followResponse.getNextCursor());
                    queryFollowResponse.setPreviousCursor(followResponse.getPreviousCursor());
                }
            }
        }
        return status;
    }
    /**
     * 查询关注数据
     */
    @Override
    public boolean queryBinFollow(QueryBinFollowRequest pRequest, QueryFollowResponse queryFollowResponse, int timeOut)
            throws RequestException, ServiceException {
        // Same paging flow as queryAll, driven by a QueryBinFollowRequest: parse the page into a
        // temporary holder, then copy the list and both cursors across.
        boolean status = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            status = serviceResponse.getSuccess();
            if (!status) {
                errorLog("queryBinFollow error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // As in queryAll, an empty data string still returns true and leaves the holder
                // with whatever page it held before.
                if (!serviceResponse.getData().isEmpty()){
                    QueryFollowResponse followResponse
                            = JSON.parseObject(serviceResponse.getData(), QueryFollowResponse.class);
                    queryFollowResponse.setModelList(followResponse.getModelList());
                    queryFollowResponse.setNextCursor(followResponse.getNextCursor());
                    queryFollowResponse.setPreviousCursor(followResponse.getPreviousCursor());
                }
            }
        }
        return status;
    }

    /**
     * Pages through followers with the same parse-and-copy steps as queryAll, writing into
     * pResponse.
     */
    @Override
    public boolean queryFollowers(QueryFollowersRequest pRequest, QueryFollowResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean status = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            status = serviceResponse.getSuccess();
            if (!status) {
                errorLog("queryFollowers error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // The empty-data check runs before parsing, so a success response with no body
                // never reaches fastjson and changes nothing on the holder.
                if (!serviceResponse.getData().isEmpty()){
                    QueryFollowResponse followResponse
                            = JSON.parseObject(serviceResponse.getData(), QueryFollowResponse.class);
                    pResponse.setModelList(followResponse.getModelList());
                    pResponse.setNextCursor(followResponse.getNextCursor());
                    pResponse.setPreviousCursor(followResponse.getPreviousCursor());
                }
            }
        }
        return status;
    }

    /**
     * Counterpart of queryFollowers for the accounts being followed; it uses the same holder type,
     * cursor fields and empty-data rule.
     */
    @Override
    public boolean queryFollowing(QueryFollowingRequest pRequest, QueryFollowResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean status = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            status = serviceResponse.getSuccess();
            if (!status) {
                errorLog("queryFollowing error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                if (!serviceResponse.getData().isEmpty()){
                    QueryFollowResponse followResponse
                            = JSON.parseObject(serviceResponse.getData(), QueryFollowResponse.class);
                    // After this copy the holder's cursors belong to this page, so the next
                    // request should be built from getNextCursor or getPreviousCursor read here.
                    pResponse.setModelList(followResponse.getModelList());
                    pResponse.setNextCursor(followResponse.getNextCursor());
                    pResponse.setPreviousCursor(followResponse.getPreviousCursor());
                }
            }
        }
        return status;
    }

    /**
     * Creates a conversation and hands back only its identifier: the data string is parsed as a
     * CreateConversationResponse, whose conversation id is copied onto the caller's holder.
     */
    @Override
    public boolean createConversation(CreateConversationRequest pRequest,
                                      CreateConversationResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean createConversation = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            createConversation = serviceResponse.getSuccess();
            if (!createConversation) {
                errorLog("CreateConversation error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // The server's reply has the same JSON shape as the holder type, which lets
                // fastjson fill a temporary instance that only the id is read from.
                CreateConversationResponse data
                        = JSON.parseObject(serviceResponse.getData(), CreateConversationResponse.class);
                pResponse.setConversationId(data.getConversationId());
            }
        }
        return createConversation;
    }

    /**
     * Adds members and reports which open ids the server returned; the parsed
     * AddConversationMemberResponse supplies the list, which replaces the holder's openIds.
     */
    @Override
    public boolean addConversationMember(AddConversationMemberRequest pRequest,
                                         AddConversationMemberResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean addMember = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            addMember = serviceResponse.getSuccess();
            if (!addMember) {
                errorLog("AddConversationMember error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                AddConversationMemberResponse data
                        = JSON.parseObject(serviceResponse.getData(), AddConversationMemberResponse.class);
                // The list passed on is the one the server returned, not the one in the request,
                // so a caller comparing the two can see which members the server listed.
                pResponse.setOpenIds(data.getOpenIds());
            }
        }
        return addMember;
    }

    /**
     * Reads conversation profiles: the data string is a JSON array parsed into ConversationProfile
     * items and set on the holder as a whole list.
     */
    @Override
    public boolean queryConversationProfile(QueryConversationProfileRequest pRequest,
                                            QueryConversationProfileResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("ConversationProfile error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                List<ConversationProfile> conversationProfiles
                        = JSON.parseArray(serviceResponse.getData(), ConversationProfile.class);
                pResponse.setConversationProfiles(conversationProfiles);
            }
        }
        return isSuccess;
    }

    /**
     * Lists conversations: the JSON array becomes a List of Conversation passed to
     * setConversations; the same holder type is filled by queryUnreadMessageConversation.
     */
    @Override
    public boolean queryConversations(QueryConversationsRequest pRequest,
                                      QueryConversationsResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryConversation = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryConversation = serviceResponse.getSuccess();
            if (!queryConversation) {
                errorLog("QueryConversationList error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                List<Conversation> conversations
                        = JSON.parseArray(serviceResponse.getData(), Conversation.class);
                pResponse.setConversations(conversations);
            }
        }
        return queryConversation;
    }

    /**
     * Reads a conversation's member ids; the data string must be a JSON array of numbers, so
     * "[101,102]" yields a two-element list of Long values 101 and 102 for setOpenIds.
     */
    @Override
    public boolean queryConversationMembers(QueryConversationMembersRequest pRequest,
                                            QueryConversationMembersResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryConversationMember = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryConversationMember = serviceResponse.getSuccess();
            if (!queryConversationMember) {
                errorLog("QueryConversationMembers error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // Parsing into Long means each element must be numeric; an element that cannot
                // become a Long makes fastjson throw at runtime, and that exception is not caught
                // here.
                List<Long> openIds
                        = JSON.parseArray(serviceResponse.getData(), Long.class);
                pResponse.setOpenIds(openIds);
            }
        }
        return queryConversationMember;
    }

    /**
     * Removes members; the server's reply is parsed as a RemoveConversationMemberResponse and its
     * openIds list replaces the one on the caller's holder.
     */
    @Override
    public boolean removeConversationMember(RemoveConversationMemberRequest pRequest,
                                            RemoveConversationMemberResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean remove = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            remove = serviceResponse.getSuccess();
            if (!remove) {
                errorLog("RemoveConversationMember error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                RemoveConversationMemberResponse removeConversationMember
                        = JSON.parseObject(serviceResponse.getData(), RemoveConversationMemberResponse.class);
                pResponse.setOpenIds(removeConversationMember.getOpenIds());
            }
        }
        return remove;
    }

    /**
     * Flag-only update of the conversation extension; the request is not inspected here, and the
     * data part of the response is never parsed.
     */
    @Override
    public boolean updateConversationExtension(UpdateConversationExtensionRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationExt = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationExt = serviceResponse.getSuccess();
            if (!updateConversationExt) {
                errorLog("UpdateConversationExtension error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationExt;
    }

    /**
     * Single process call whose success flag is returned as is; a failed tag update leaves its
     * code and message in the log under the UpdateConversationTag prefix.
     */
    @Override
    public boolean updateConversationTag(UpdateConversationTagRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationTag = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationTag = serviceResponse.getSuccess();
            if (!updateConversationTag) {
                errorLog("UpdateConversationTag error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateConversationTag;
    }

    /**
     * Flag-only update of the title; the caller cannot tell from this method what title the server
     * now holds, only whether the update was accepted.
     */
    @Override
    public boolean updateConversationTitle(UpdateConversationTitleRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean udpateConvesationTitle = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            udpateConvesationTitle = serviceResponse.getSuccess();
            if (!udpateConvesationTitle) {
                errorLog("updateConversationTitle error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return udpateConvesationTitle;
    }

    /**
     * Lists conversations that have unread messages, reusing QueryConversationsResponse as the
     * holder, so its conversations are stored the same way queryConversations stores them.
     */
    @Override
    public boolean queryUnreadMessageConversation(QueryUnreadMessageConversationRequest pRequest,
                                                  QueryConversationsResponse pResponse,
                                                  int timeOut)
            throws RequestException, ServiceException {
        boolean queryUnreadMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryUnreadMessage = serviceResponse.getSuccess();
            if (!queryUnreadMessage) {
                errorLog("queryUnreadMessageConversation error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {

                // One Conversation per element of the server's array; an empty array gives the
                // holder an empty list and still returns true.
                List<Conversation> conversations
                        = JSON.parseArray(serviceResponse.getData(), Conversation.class);
                pResponse.setConversations(conversations);
            }
        }
        return queryUnreadMessage;
    }

    /**
     * Flag-only call for disbanding the conversation; nothing is parsed and no holder exists, so
     * the return value and the log are the only outputs.
     */
    @Override
    public boolean disbindConversation(DisbindConversationRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean disbind = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            disbind = serviceResponse.getSuccess();
            if (!disbind) {
                errorLog("disbindConversation error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return disbind;

    }

    /**
     * Fetches several user profiles: the JSON array is parsed into UserProfile items and set with
     * setUserProfileList, replacing any list the holder already had.
     */
    @Override
    public boolean queryBatchUser(QueryBatchUserequest pRequest, QueryBatchUserResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean batchUser = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            batchUser = serviceResponse.getSuccess();
            if (!batchUser) {
                errorLog("QueryBatchUser error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // The list follows the server's array order; it is not matched to the ids in the
                // request, so callers should rely on the fields inside each UserProfile rather
                // than on list positions.
                List<UserProfile> userProfileList = JSON.parseArray(serviceResponse.getData(), UserProfile.class);
                pResponse.setUserProfileList(userProfileList);
            }
        }
        return batchUser;

    }

    /**
     * Fetches one user: the data string is read as a single JSON object and set on the holder
     * through setUserProfile when the flag is true.
     */
    @Override
    public boolean queryUser(QuerySingleUserRequest pRequest, QuerySingleUserResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean querySingleUser = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            querySingleUser = serviceResponse.getSuccess();
            if (!querySingleUser) {
                errorLog("QuerySingleUser error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                UserProfile userProfile = JSON.parseObject(serviceResponse.getData(), UserProfile.class);
                pResponse.setUserProfile(userProfile);
            }
        }
        return querySingleUser;
    }

    /**
     * Flag-only synchronisation of user data; the request is sent once, and a false return gives
     * no detail beyond what errorLog records.
     */
    @Override
    public boolean synchUpdateUser(SynchUserRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateUser = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateUser = serviceResponse.getSuccess();
            if (!updateUser) {
                errorLog("SynchUpdateUser error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateUser;
    }

    /**
     * Flag-only update of a user tag, built like synchUpdateUser; the response data is ignored.
     */
    @Override
    public boolean updateUserTag(UpdateUserTagRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateUserTag = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateUserTag = serviceResponse.getSuccess();
            if (!updateUserTag) {
                errorLog("UpdateUserTag error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return updateUserTag;
    }

    /**
     * Reads a conversation's messages: the data string is a JSON array of Message, stored through
     * setMessageList in the server's order.
     */
    @Override
    public boolean queryConversationMessage(QueryConversationMessageRequest pRequest,
                                            QueryConversationMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean queryMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            queryMessage = serviceResponse.getSuccess();
            if (!queryMessage) {
                errorLog("QueryConversationMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                List<Message> messageList = JSON.parseArray(serviceResponse.getData(), Message.class);
                pResponse.setMessageList(messageList);

            }
        }
        return queryMessage;
    }

    /**
     * Fetches one message: the JSON object becomes a Message set on the holder; on failure the
     * holder keeps its previous message, if any.
     */
    @Override
    public boolean querySingleMessage(QuerySingleMessageRequest pRequest,
                                      QuerySingleMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean queryMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            queryMessage = serviceResponse.getSuccess();
            if (!queryMessage) {
                errorLog("QuerySingleMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                Message message
                        = JSON.parseObject(serviceResponse.getData(), Message.class);
                pResponse.setMessage(message);

            }
        }
        return queryMessage;
    }

    /**
     * Sends a text message; the server's reply is parsed into a new SendMessageResponse and handed
     * to pResponse.copyData, so the caller's own holder instance receives the values.
     */
    @Override
    public boolean sendTextMessage(SendTextMessageRequest pRequest,
                                   SendMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean sendTextMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendTextMessage = serviceResponse.getSuccess();
            if (!sendTextMessage) {
                errorLog("sendTextMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // copyData is used instead of assigning the parsed object because the holder is
                // owned by the caller and cannot be replaced from inside this method.
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);

            }
        }
        return sendTextMessage;
    }

    /**
     * Same send path as sendTextMessage with an audio request: one process call, then the reply
     * parsed as SendMessageResponse and passed to copyData.
     */
    @Override
    public boolean sendAudioMessage(SendAudioMessageRequest pRequest,
                                    SendMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean sendAudioMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendAudioMessage = serviceResponse.getSuccess();
            if (!sendAudioMessage) {
                errorLog("sendAudioMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);
            }
        }
        return sendAudioMessage;
    }

    /**
     * Image variant of the send path; the reply is handled exactly as for text and audio, so all
     * send methods fill the same SendMessageResponse type.
     */
    @Override
    public boolean sendImageMessage(SendImageMessageRequest pRequest,
                                    SendMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean sendImageMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendImageMessage = serviceResponse.getSuccess();
            if (!sendImageMessage) {
                errorLog("sendImageMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);
            }
        }
        return sendImageMessage;
    }

    /**
     * Sends a combined audio and image message; parsing and copyData work as in the other send
     * methods, and only the request type differs.
     */
    @Override
    public boolean sendAudioImageMessage(SendAudioImageMessageRequest pRequest,
                                         SendMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean sendAudioImageMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendAudioImageMessage = serviceResponse.getSuccess();
            if (!sendAudioImageMessage) {
                errorLog("SendAudioImageMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);

            }
        }
        return sendAudioImageMessage;
    }

    /**
     * Custom-message variant: the request is forwarded unchanged, and the reply is parsed and
     * copied into the caller's SendMessageResponse on success.
     */
    @Override
    public boolean sendCustomMessage(SendCustomMessageRequest pRequest, SendMessageResponse pResponse, int timeout)
            throws RequestException, ServiceException {
        boolean sendCustomMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendCustomMessage = serviceResponse.getSuccess();
            if (!sendCustomMessage) {
                errorLog("sendCustomMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);
            }
        }
        return sendCustomMessage;
    }

    /**
     * File-message variant of the send path; on failure nothing is copied and the server's code
     * and message go to the log.
     */
    @Override
    public boolean sendFileMessage(SendFileMessageRequest pRequest, SendMessageResponse pResponse
            , int timeout) throws RequestException, ServiceException {
        boolean sendFileMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeout);
        if (null != serviceResponse) {
            sendFileMessage = serviceResponse.getSuccess();
            if (!sendFileMessage) {
                errorLog("sendFileMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // Each send method parses into its own fresh SendMessageResponse before copying,
                // so one caller-owned holder can be reused across sends of different kinds.
                SendMessageResponse sendMessageResponse
                        = JSON.parseObject(serviceResponse.getData(), SendMessageResponse.class);
                pResponse.copyData(sendMessageResponse);
            }
        }
        return sendFileMessage;
    }

    /**
     * Flag-only call marking messages as read; the result is the success flag, and no read state
     * is returned to the caller.
     */
    @Override
    public boolean setMessageRead(SetMessageReadRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("SetMessageRead error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return isSuccess;
    }

    /**
     * Uploads a file; the reply is parsed as an UploadFileResponse and passed to
     * pResponse.copyData, mirroring how the send methods fill their holders.
     */
    @Override
    public boolean uploadFile(UploadFileRequest pRequest, UploadFileResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {

                errorLog("UploadFile error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // Parsing runs only after the server reports success, so a failed upload never
                // writes to pResponse.
                UploadFileResponse uploadFileResponse = JSON.parseObject(serviceResponse.getData(), UploadFileResponse.class);
                pResponse.copyData(uploadFileResponse);
            }
        }
        return isSuccess;

    }

    /**
     * Pushes a message to a single user; the outcome is the success flag alone, and failures are
     * logged with the PushMessage prefix.
     */
    @Override
    public boolean pushMessage(SingleUserMessagePushRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean pushMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            pushMessage = serviceResponse.getSuccess();
            if (!pushMessage) {
                errorLog("PushMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            }
        }
        return pushMessage;
    }

    /**
     * Flag-only recall request; false covers both a null response and a server failure, so the
     * caller must check the log to tell them apart.
     */
    @Override
    public boolean recallMessage(MessageRecallRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean recallMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            recallMessage = serviceResponse.getSuccess();
            if (!recallMessage) {
                errorLog("recallMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            }
        }
        return recallMessage;
    }

    /**
     * Flag-only notice call built on the same single process call as the other commands; no
     * response data is read.
     */
    @Override
    public boolean sendColdBootNotice(ColdBootNoticeRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {

                errorLog("sendColdBootNotice error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());


            }
        }
        return isSuccess;

    }

    /**
     * Reads the unread members of a message: the JSON array is parsed into
     * MessageUnreadMemberModel items and set with setMessageUnreadList.
     */
    @Override
    public boolean queryMessageUnreadMember(QueryMessageUnreadMemberRequest pRequest,
                                            QueryMessageUnreadMemberResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean queryMemberUnread = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryMemberUnread = serviceResponse.getSuccess();
            if (!queryMemberUnread) {
                errorLog("queryMessageUnreadMember error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                List<MessageUnreadMemberModel> messageUnreadMemberModels
                        = JSON.parseArray(serviceResponse.getData(), MessageUnreadMemberModel.class);
                pResponse.setMessageUnreadList(messageUnreadMemberModels);
            }
        }
        return queryMemberUnread;
    }

    /**
     * Reads per-member status for one message: the array becomes MemberMessageStatusModel items
     * stored through setMemberMessageStatusList.
     */
    @Override
    public boolean queryMemberStatusByMessageId(QueryMemberStatusByMessageIdRequest pRequest,
                                                QueryMemberStatusByMessageIdResponse pResponse
            , int timeOut) throws RequestException, ServiceException {
        boolean queryMessageByMessageId = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            queryMessageByMessageId = serviceResponse.getSuccess();
            if (!queryMessageByMessageId) {
                errorLog("queryMemberStatusByMessageId error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // An empty array yields an empty list on the holder together with a true return,
                // which differs from the false return of a failed call.
                List<MemberMessageStatusModel> memberMessageStatusModelList
                        = JSON.parseArray(serviceResponse.getData(), MemberMessageStatusModel.class);
                pResponse.setMemberMessageStatusList(memberMessageStatusModelList);
            }
        }
        return queryMessageByMessageId;
    }

    /**
     * Flag-only update of a message's member tag and extension; the capitalised method name
     * matches the interface it overrides.
     */
    @Override
    public boolean UpdateMessageMemberTagAndExt(UpdateMessageMemberTagAndExtRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("UpdateMessageMemberTagAndExt error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return isSuccess;
    }

    /**
     * Flag-only update of the message extension; the data part of the response is never read.
     */
    @Override
    public boolean UpdateMessageExt(UpdateMessageExtRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("UpdateMessageExt error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            }
        }
        return isSuccess;
    }

    /**
     * Flag-only removal; the method does not check the message id in the request before sending
     * it.
     */
    @Override
    public boolean removeMessage(RemoveMessageRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean removeMessage = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            removeMessage = serviceResponse.getSuccess();
            if (!removeMessage) {
                errorLog("removeMessage error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            }
        }
        return removeMessage;
    }

    /**
     * Flag-only update of selected extension keys; the keys are sent as the request carries them,
     * and the server's result is reduced to the success flag.
     */
    @Override
    public boolean updateConversationExtByKeys(UpdateConversationExtByKeysRequest pRequest, int timeOut)
            throws RequestException, ServiceException {
        boolean updateConversationExtByKeys = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            updateConversationExtByKeys = serviceResponse.getSuccess();
            if (!updateConversationExtByKeys) {
                errorLog("updateConversationExtByKeys error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            }
        }
        return updateConversationExtByKeys;
    }

    /**
     * Adds an entry to a blacklist: the reply is parsed as one HttpBlacklistModel and set on the
     * holder through setBlacklistModel.
     */
    @Override
    public boolean addToBlacklist(AddToBlacklistRequest pRequest, BlacklistResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("addToBlacklist error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                HttpBlacklistModel httpBlacklistModel
                        = JSON.parseObject(serviceResponse.getData(), HttpBlacklistModel.class);
                pResponse.setBlacklistModel(httpBlacklistModel);
            }
        }
        return isSuccess;
    }

    /**
     * Counterpart of addToBlacklist with the same holder type; the server's HttpBlacklistModel for
     * the removed entry is stored on success.
     */
    @Override
    public boolean removeBlacklist(RemoveFromBlacklistRequest pRequest, BlacklistResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("removeBlacklist error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                HttpBlacklistModel httpBlistModel
                        = JSON.parseObject(serviceResponse.getData(), HttpBlacklistModel.class);
                pResponse.setBlacklistModel(httpBlistModel);
            }
        }
        return isSuccess;

    }

    /**
     * Reads blacklist status into the same BlacklistResponse holder used by add and remove;
     * failures are logged under the getBlackListStatus prefix.
     */
    @Override
    public boolean getStatusBlackList(StatusGetRequest pRequest, BlacklistResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("getBlackListStatus error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                HttpBlacklistModel httpBlacklistModel
                        = JSON.parseObject(serviceResponse.getData(), HttpBlacklistModel.class);
                pResponse.setBlacklistModel(httpBlacklistModel);
            }
        }
        return isSuccess;
    }

    /**
     * Lists blacklist entries one page at a time: the data string is parsed as one
     * HttpBlacklistPageModel object, not an array, and set with setHttpBlcklistPageModel.
     */
    @Override
    public boolean listAllBlackList(PageGetRequest pRequest,
                                    BlacklistPageModelResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("listBlackListAll error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());
            } else {
                // The whole page object is stored as parsed, so any paging values it carries reach
                // the caller unchanged.
                HttpBlacklistPageModel httpBlacklistPageModel
                        = JSON.parseObject(serviceResponse.getData(), HttpBlacklistPageModel.class);
                pResponse.setHttpBlcklistPageModel(httpBlacklistPageModel);

            }
        }
        return isSuccess;

    }

    /**
     * Checks which blacklists include the requester; the reply has the same page shape as
     * listAllBlackList and fills the same holder type, with failures logged under the reverseQuery
     * prefix.
     */
    @Override
    public boolean reverseQueryBlackList(CheckMeInBlacklistRequest pRequest, BlacklistPageModelResponse pResponse, int timeOut)
            throws RequestException, ServiceException {
        boolean isSuccess = false;
        ServiceResponse serviceResponse = mClientProxy.process(pRequest, timeOut);
        if (null != serviceResponse) {
            isSuccess = serviceResponse.getSuccess();
            if (!isSuccess) {
                errorLog("reverseQuery error code = :"
                        + serviceResponse.getErrorCode() + ",error result :"
                        + serviceResponse.getErrorMessage());

            } else {

                HttpBlacklistPageModel httpBlacklistPageModel
                        = JSON.parseObject(serviceResponse.getData(), HttpBlacklistPageModel.class);
                pResponse.setHttpBlcklistPageModel(httpBlacklistPageModel);
            }
        }
        return isSuccess;
    }
}
