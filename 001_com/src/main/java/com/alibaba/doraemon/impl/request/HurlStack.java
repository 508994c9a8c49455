/*
 * Performs one HTTP attempt over HttpURLConnection: opens a connection, applies the timeout and
 * the extra headers, and writes a POST body if there is one. It then reads the status, the headers
 * and the body stream. A status of 400 or more does not throw here; it returns the error stream,
 * and BasicNetwork decides what to do with it.
 */
package com.alibaba.doraemon.impl.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HttpStack based on HttpURLConnection.
 */
public class HurlStack implements HttpStack {

    @Override
    public NetworkResponse performRequest(VolleyRequest<?> request, String url, Map<String, String> additionalHeaders,
            int timeoutMs) throws IOException {
        // A new connection is opened for each attempt, so retries share nothing.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The request is given the connection before it connects.
        request.setConnection(connection);
        connection.setConnectTimeout(timeoutMs);
        // The same limit applies to connecting and to each read. An expired read throws
        // SocketTimeoutException.
        connection.setReadTimeout(timeoutMs);
        // Bypasses HttpURLConnection's own response cache.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Only POST sets a method; any other method keeps the connection's default, GET.
        if (request.getMethod() == VolleyRequest.Method.POST) {
            connection.setRequestMethod("POST");
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // A fixed length sends Content-Length and streams the body without buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        }

        // This call sends the request. It returns -1 when the reply is not valid HTTP.
        int statusCode = connection.getResponseCode();
        if (statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        // Header names are matched without regard to case.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // A null key holds the status line, so it is skipped. Only the first value of a
            // repeated header is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        // Below 400 the normal stream is used. From 400 up getInputStream would throw, so the
        // error stream is used instead, and it may be null.
        InputStream content = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // The content length is -1 when the server did not send one.
        return new NetworkResponse(statusCode, headers, content, connection.getContentLengthLong());
    }
}
