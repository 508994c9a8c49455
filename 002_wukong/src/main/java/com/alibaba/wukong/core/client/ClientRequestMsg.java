/*
 * Builds raw HTTP/1.1 request text: GET lines, a POST header plus UTF-8 body, and an upload header
 * plus the file's bytes. All three share a fixed header block computed once per instance. They
 * also share an Authorization value from AuthSign, cached per domain and token pair in a
 * TimeoutCache, so repeated requests reuse the signature while the cache holds it. A single
 * instance is shared through getInstance.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.wukong.core.base.AuthSign;
import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.cache.TimeoutCache;
import com.alibaba.wukong.core.cache.TimeoutHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ClientRequestMsg {

    /**
     * Capacity and timeout handed to the TimeoutCache that holds the signatures.
     */
    private final static int AUTH_CACHE_SIZE = 1024;

    private final static int AUTH_CACHE_TIMEOUT = 6 * 1000;

    private TimeoutCache<String, String> mAuthSignCache = null;

    /**
     * Built by a field initializer, so it is ready before the constructor body runs. Every line in
     * it ends with CRLF, so it fits between the request line and Authorization.
     */
    private String mHeadFix = makeFixHead();

    private static ClientRequestMsg mInstance = null;

    /**
     * Lazy singleton, synchronized so that concurrent first calls share one instance and its cache.
     */
    public static synchronized ClientRequestMsg getInstance() {
        if (null == mInstance) {
            mInstance = new ClientRequestMsg();
        }

        return mInstance;
    }

    private ClientRequestMsg() {
        // Expired signatures need no cleanup, so the callback is empty; a missing entry is simply
        // recomputed on the next request.
        TimeoutHandler<String, String> handler = new TimeoutHandler<String, String>() {
            public void timeout(String key, String sign, long inTime) {
            };
        };

        mAuthSignCache = new TimeoutCache<String, String>("AuthSignCache", AUTH_CACHE_SIZE,
            AUTH_CACHE_TIMEOUT, handler);
    }

    private String makeFixHead() {
        String str_OSArch = null;
        String str_OSVersion = null;
        String str_OSName = null;
        String str_Version = "1.0.0";
        String str_JavaVersion = null;

        try {
            str_OSArch = System.getProperty("os.arch");
            str_OSVersion = System.getProperty("os.version");
            str_OSName = System.getProperty("os.name");
            str_JavaVersion = System.getProperty("java.version");
        } catch (SecurityException ex) {
            // properties may be unreadable under a security manager
        }

        StringBuilder userAgent = new StringBuilder();
        userAgent.append("User-Agent: ");
        userAgent.append("WuKong_SDK");
        userAgent.append("/1.0(");

        // Unreadable properties are left out of the agent string; the Java version is appended
        // unconditionally and reads "null" when unavailable.
        if (str_OSArch != null) {
            userAgent.append(str_OSArch).append(";");
        }

        if (str_OSName != null) {
            userAgent.append(str_OSName).append(";");
        }

        if (str_OSVersion != null) {
            userAgent.append(str_OSVersion);
        }
        userAgent.append(")").append("JAVA/").append(str_JavaVersion).append("(IMServerSDK V.")
            .append(str_Version).append(")").append("\r\n");

        StringBuffer strb = new StringBuffer();
        strb.append("Connection: Keep-Alive\r\n");
        strb.append("Keep-Alive: " + 600 + "\r\n");
        strb.append(userAgent.toString());

        // --------------------------------------------------------
        // Result
        // --------------------------------------------------------
        return strb.toString();
    }

    public RequestStruct makePostMsg(String path, String webDomain, String appDomain,
        String appToken, String contentType, String data)
        throws RequestException {
        // The key joins domain and token with an underscore, so a change to either leads to a
        // different cached signature.
        String key = String.format("%s_%s", appDomain, appToken);
        String authSign = mAuthSignCache.get(key);
        if (null == authSign) {
            authSign = AuthSign.getSha1Sign(appDomain, appToken);
            mAuthSignCache.put(key, authSign);
        }
        RequestStruct request = new RequestStruct();
        request.mBodyStr = data;
        try {
            // Content-Length below uses the byte count, not the character count: a body of "é" is
            // one char but two UTF-8 bytes.
            request.mBodyBytes = data.getBytes("utf-8");
        } catch (Exception e) {
            throw new RequestException(e.getMessage());
        }
        
        // The header ends with an empty line (CRLF CRLF), and ClientConnection writes the body
        // bytes right after it.
        request.mHead = String.format(
                "POST %s HTTP/1.1\r\n%sAuthorization: %s\r\nHost: %s\r\nContent-Type: %s\r\nContent-Length: %d\r\n\r\n",
                path, mHeadFix, authSign, webDomain, contentType, request.mBodyBytes.length);
        return request;
    }

    public String makeGetMsg(String path, String data, String webDomain, String appDomain,
        String appToken) {
        String key = String.format("%s_%s", appDomain, appToken);
        String authSign = mAuthSignCache.get(key);
        if (null == authSign) {
            authSign = AuthSign.getSha1Sign(appDomain, appToken);
            mAuthSignCache.put(key, authSign);
        }

        // data goes after '?' exactly as given, so it must already be a formed query string; a GET
        // carries no body or Content-Length.
        return String.format("GET %s?%s HTTP/1.1\r\n%sAuthorization: %s\r\nHost: %s\r\n\r\n",
            path, data, mHeadFix, authSign, webDomain);
    }

    // Request head and body written to the connection
    public class RequestStruct {
        /**
         * Header text, written as UTF-8 before the body.
         */
        public String mHead;

        /**
         * Text form of the body, read by ClientNet for logging and never sent.
         */
        public String mBodyStr;

        /**
         * Bytes written after the header; their length is the Content-Length.
         */
        public byte[] mBodyBytes;
    }

    public RequestStruct makeUploadFileMsg(String path, String webDomain, String appDomain,
        String appToken, String contentType, File file) throws RequestException {
        String key = String.format("%s_%s", appDomain, appToken);
        String authSign = mAuthSignCache.get(key);
        if (null == authSign) {
            authSign = AuthSign.getSha1Sign(appDomain, appToken);
            mAuthSignCache.put(key, authSign);
        }

        RequestStruct request = new RequestStruct();
        // Only the file name is kept as the loggable body, not the file contents.
        request.mBodyStr = file.getName();
        try {
            request.mBodyBytes = getFileBytes(file);
        } catch (Exception e) {
            throw new RequestException(e.getMessage());
        }

        // Same layout as makePostMsg with one extra restrict-access header line.
        request.mHead = String.format(
            "POST %s HTTP/1.1\r\n%srestrict-access: true\r\nAuthorization: %s\r\nHost: %s\r\nContent-Type: %s\r\nContent-Length: %d\r\n\r\n",
            path, mHeadFix, authSign, webDomain, contentType, request.mBodyBytes.length);

        return request;
    }

    private byte[] getFileBytes(File file) throws IOException {
        // For uploads the length fits in an int, because ClientProxy rejects files over 30 MB
        // before this runs.
        int fileSize = (int) file.length();
        ByteBuffer byBuffer = ByteBuffer.allocate(fileSize);
        FileInputStream in = new FileInputStream(file);
        FileChannel fc = in.getChannel();
        try {
            // Reads from file position 0 into the buffer, then rewinds it; the returned array is
            // the whole fileSize-byte buffer.
            fc.read(byBuffer, 0);
            byBuffer.position(0);
        } finally {
            // closed on a failed read as well
            fc.close();
            in.close();
        }

        return byBuffer.array();
    }

}
