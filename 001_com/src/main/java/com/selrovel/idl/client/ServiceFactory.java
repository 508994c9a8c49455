package com.selrovel.idl.client;

import com.alibaba.wukong.auth.MarshalException;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns calls on a service interface into RPCs over the long connection. A method
 * {@code m(args..., RequestHandler<T> handler)} of service S is sent as {@code LWP /r/S/m} with
 * the handler's headers and, as body, the packing of the list of its other arguments by the codec
 * that the "dt" header names ("p" when none). A 200 reply's body is decoded as T and given to
 * handler.onSuccess; any other reply goes to handler.caught with the ResultError of its body, or
 * with the status as code when the body has none.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Object methods such as toString run on the invocation handler instead of
                        // being sent as RPCs.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        call(service, method, args);
                        // Service methods are void, and the result arrives through the handler.
                        return null;
                    }
                });
    }

    /**
     * The URI a service method is sent on.
     */
    public static String uri(Class<?> service, Method method) {
        // For example, SyncService.getDiff is sent on /r/SyncService/getDiff. Only the simple name
        // is used, so two services with the same simple name share URIs.
        return "/r/" + service.getSimpleName() + "/" + method.getName();
    }

    /**
     * The URIs of the services' @NoAuth methods, which the connection sends before it is
     * authenticated (for Extension.noAuthUris).
     */
    public static Set<String> noAuthUris(Class<?>... services) {
        Set<String> uris = new HashSet<String>();
        for (Class<?> service : services) {
            for (Method method : service.getMethods()) {
                if (method.isAnnotationPresent(NoAuth.class)) {
                    uris.add(uri(service, method));
                }
            }
        }
        return uris;
    }

    @SuppressWarnings("unchecked")
    private static void call(Class<?> service, Method method, Object[] args) {
        // Every service method must have a handler, and it must be the last argument.
        int last = args.length - 1;
        final RequestHandler<Object> handler = (RequestHandler<Object>) args[last];
        // The reply type is the handler parameter's T, so the parameter must be declared as
        // RequestHandler<T>, not raw.
        final Type resultType = ((ParameterizedType) method.getGenericParameterTypes()[last])
                .getActualTypeArguments()[0];
        Request.Builder builder = Request.request(uri(service, method));
        // Other RequestHandler implementations send no extra headers and run no filters.
        if (handler instanceof BaseRequestHandler) {
            ((BaseRequestHandler<Object>) handler).beforeRequest(builder);
        }
        // the body codec is the one the filters name in "dt" (RPCRequestHandler's give "p")
        List<String> dt = builder.headers("dt");
        final Cast cast = CastFactory.getCast(dt.isEmpty() ? "p" : dt.get(0));
        // The body is the list of the other arguments, so getDiff(req, h) sends [req].
        builder.payload(cast.encode(Arrays.asList(args).subList(0, last)));

        LWP.ask(builder.build(), new Reply<Response>() {
            @Override
            public void on(Response response) {
                int status = response.startLine();
                // Every non-200 status goes to caught with a null Throwable.
                if (status != Constants.Status.OK.code) {
                    handler.caught(toError(cast, response), null);
                    return;
                }
                Object result;
                try {
                    result = cast.cast(response.payload(), resultType);
                } catch (MarshalException e) {
                    // A body that does not decode is reported as status 500, with the exception
                    // attached.
                    handler.caught(new ResultError(
                            String.valueOf(Constants.Status.INTERNAL_SERVER_ERROR.code), e.getMessage()), e);
                    return;
                }
                handler.onSuccess(result);
            }
        });
    }

    /**
     * The body's code and reason take precedence. Each missing one falls back to the status number
     * or the status name.
     */
    private static ResultError toError(Cast cast, Response response) {
        ResultError error = null;
        try {
            error = (ResultError) cast.cast(response.payload(), ResultError.class);
        } catch (MarshalException e) {
            // not a ResultError body: the status stands for it
        }
        if (error == null) {
            error = new ResultError();
        }
        if (error.code == null) {
            error.code = String.valueOf(response.startLine());
        }
        if (error.reason == null) {
            error.reason = response.status().name();
        }
        return error;
    }
}
