/*
 * A thin client for three sync RPCs: fetch a difference, fetch the state, and acknowledge a
 * difference. Each method rejects a null SyncInfo by reporting code 101002 to a non-null callback
 * and returning without a call. Otherwise it wraps the callback in an RPCRequestHandler whose
 * convertDo maps the RPC result to the callback's type, and sends info.toModel() through the
 * SyncService proxy from ServiceFactory. That SyncService is the idl client interface, not the one
 * used by SyncPushHandler.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.client.ServiceFactory;

public class SyncRpcClient {

    /**
     * The result type already matches the callback, so convertDo passes the package through
     * unchanged.
     */
    public void requestDiff(SyncInfo info, Callback<SyncPushPackageModel> callback) {
        if (null == info) {
            if (null != callback) {
                callback.onException(
                        "101002", "PARAMETER_ERR param is null");
            }

            return;
        }

        RPCRequestHandler<SyncPushPackageModel, SyncPushPackageModel> handler =
                new RPCRequestHandler<SyncPushPackageModel, SyncPushPackageModel>(callback) {
            @Override
            public SyncPushPackageModel convertDo(SyncPushPackageModel rpcDo) {
                return rpcDo;
            }
        };

        ServiceFactory.get(SyncService.class).getDiff(info.toModel(), handler);
    }

    public void requestState(SyncInfo info, Callback<SyncInfo> callback) {
        if (null == info) {
            if (null != callback) {
                callback.onException(
                        "101002", "PARAMETER_ERR param is null");
            }

            return;
        }

        RPCRequestHandler<SyncInfoModel, SyncInfo> handler =
                new RPCRequestHandler<SyncInfoModel, SyncInfo>(callback) {
            // SyncInfo.fromModel maps a null state model to a null SyncInfo for the callback.
            @Override
            public SyncInfo convertDo(SyncInfoModel rpcDo) {
                return SyncInfo.fromModel(rpcDo);
            }
        };

        ServiceFactory.get(SyncService.class).getState(info.toModel(), handler);
    }

    public void sendDiffAck(SyncInfo info, Callback<Void> callback) {
        if (null == info) {
            if (null != callback) {
                callback.onException(
                        "101002", "PARAMETER_ERR param is null");
            }

            return;
        }

        RPCRequestHandler<Void, Void> handler =
                new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void rpcDo) {
                return rpcDo;
            }
        };

        ServiceFactory.get(SyncService.class).ackDiff(info.toModel(), handler);
    }
}
