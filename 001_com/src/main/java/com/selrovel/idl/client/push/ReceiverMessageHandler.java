package com.selrovel.idl.client.push;

import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.push.PushDispatch;

/**
 * Receives the pushes of one topic, which the server sends to "/push/" + topic. Creating a handler
 * registers it with PushDispatch. The body is decoded as T with the cast its "dt" header names
 * ("p" when absent), and the handler answers the push through the AckCallback.
 */
public abstract class ReceiverMessageHandler<T> implements Receive<Request, Response> {

    /**
     * For example, the topic "sync" listens on /push/sync.
     */
    public static final String PUSH_PATH = "/push/";

    private final Class<T> mClass;

    public ReceiverMessageHandler(String topic, Class<T> clazz) {
        mClass = clazz;
        PushDispatch.register(PUSH_PATH + topic, this);
    }

    public abstract void onReceived(T model, AckCallback ack);

    @Override
    public void apply(final Request request, final Callback<Response> callback) {
        // Success answers 200. Failure answers 400 with the message in the platform charset as the
        // body, or with no body when the message is null.
        AckCallback ack = new AckCallback() {
            @Override
            public void success() {
                callback.apply(Response.response(request, Constants.Status.OK).build());
            }

            @Override
            public void failed(String errMsg) {
                callback.apply(Response.response(request, Constants.Status.BAD_REQUEST)
                        .payload(errMsg == null ? null : errMsg.getBytes()).build());
            }
        };

        T model = null;
        try {
            byte[] payload = request.payload();
            // An absent body gives a null model, which still reaches onReceived.
            if (payload != null) {
                String dt = request.header("dt");
                model = mClass.cast(CastFactory.getCast(dt == null ? "p" : dt).cast(payload, mClass));
            }
        } catch (Exception e) {
            ack.failed("decode failed");
            return;
        }
        // The push is answered only when the subclass calls ack.
        onReceived(model, ack);
    }

    public interface AckCallback {
        void success();

        void failed(String errMsg);
    }
}
