/*
 * Request message whose start line is the URL. It adds a timeout, defaulting to
 * Config.DEFAULT_REQUEST_TIMEOUT, and pend, send and end times that callers set. The static
 * factories that take a start line but no MessageID create a fresh one through MessageID.newMid.
 * request(url) returns a Builder whose request has no ID. The Builder remembers names marked as
 * cache headers, and build adds them as one space-separated "cache-header" header.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Request extends Message<String, Response> {

    /**
     * The fresh ID has seq 0.
     */
    public static Request newRequest(String startline) {
        return new Request(startline, MessageID.newMid());
    }

    public static Request request(String startLine, int timeout) {
        return new Request(startLine, MessageID.newMid(), timeout);
    }

    public static Request request(String startLine, MessageID messageID) {
        return new Request(startLine, messageID);
    }

    public static Request request(String startline, MessageID messageID, int timeout) {
        return new Request(startline, messageID, timeout);
    }

    public static Builder request(String url) {
        return new Builder(url);
    }

    /**
     * Constructors without a MessageID leave it null, so getMessageID falls back to the "mid"
     * header.
     */
    public Request(String startline) {
        super(startline);
    }

    public Request(String startLine, MessageID messageID) {
        super(startLine, messageID);
    }

    /**
     * Unlike the request(String, int) factory, this constructor creates no MessageID.
     */
    public Request(String startLine, int timeout) {
        super(startLine);
        this.timeout = timeout;
    }

    public Request(String startLine, MessageID messageID, int timeout) {
        super(startLine, messageID);
        this.timeout = timeout;
    }

    public String url() {
        return startLine();
    }

    public static interface Processor {
        public void on(int current, int total);
    }

    private long timeout = Config.DEFAULT_REQUEST_TIMEOUT;
    private long pendTime = 0;
    private long sendTime = 0;
    private long endTime = 0;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getPendTime() {
        return pendTime;
    }

    public void setPendTime(long pendTime) {
        this.pendTime = pendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final static class Builder {
        Request request;
        Set<String> cacheHeaders = null;
        
        private Builder(String url) {
            this.request = new Request(url);
        }

        public Builder header(String name, String value) {
            request.header(name, value);
            return this;
        }
        
        /**
         * Null values and the reserved name "cache-header", which build writes itself, are
         * ignored. Cache-header names go into a set, so a repeated name is listed once.
         */
        public Builder header(String name, String value, boolean isCacheHeader) {
            if (value == null || "cache-header".equals(name)) {
                return this;
            }
            request.header(name, value);
            
            if (isCacheHeader) {
                if (cacheHeaders == null) {
                    cacheHeaders = new HashSet<String>();
                }
                cacheHeaders.add(name);
            }
            return this;
        }
        
        public Builder timeout(long timeout) {
            request.setTimeout(timeout);
            return this;
        }
        
        public Builder payload(byte[] payload) {
            this.request.payload(payload);
            return this;
        }

        public List<String> headers(String name) {
            return this.request.getHeaders(name);
        }

        public String url() {
            return this.request.startLine();
        }
        
        /**
         * A null or whitespace-only URL leaves the current one in place.
         */
        public void resetUrl(String newUrl) {
            if (newUrl == null || "".equals(newUrl.trim())) {
                return;
            }
            
            request.resetStartLine(newUrl);
        }
        
        /**
         * The names are joined in HashSet iteration order, not insertion order; for example, "a"
         * and "b" may give "b a". The same Request instance is returned on every call.
         */
        public Request build() {
            if (cacheHeaders != null && !cacheHeaders.isEmpty()) {
                String cacheHeaderListStr = StringUtils.join(cacheHeaders.iterator(), ' ');
                request.header("cache-header", cacheHeaderListStr);
            }
            return request;
        }
    }
}
