/*
 * Response message whose start line is an Integer status code, read back as a Status through
 * Status.valueOf. response(request, int) reuses the request's MessageID. The Builder copies most
 * request headers instead, so the copied "mid" header lets getMessageID resolve to the request's
 * ID.
 */
package com.selrovel.protocol.core;

import java.util.List;
import java.util.Map;

public class Response extends Message<Integer, Void> {

    public Response(Integer startline) {
        super(startline);
    }

    public Response(Integer startline, MessageID messageID) {
        super(startline, messageID);
    }

    public static Response response(Request request, int status) {
        return new Response(status, request.getMessageID());
    }

    public static Builder response(Request request, Status status) {
        return new Builder(request, status);
    }

    public Status status() {
        return Status.valueOf(startline);
    }

    public final static class Builder {
        Response response;
        
        /**
         * Skipping is tested with String.contains, so "zip", "len", "via" and any other substring
         * of this text, such as "ip", are not copied.
         */
        static final String NO_REPLY = "zip len via";

        /**
         * Header lists are put in by reference, not copied, so header() on this builder also
         * appends to the request's list for that key. Keys starting with "x-" are skipped.
         */
        private Builder(Request request, Status status) {
            this.response = new Response(status.code);
            Map<String, List<String>> headers = request.getHeaders();
            for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                if (headerEntry.getKey().startsWith("x-")
                        || NO_REPLY.contains(headerEntry.getKey()))
                    continue;
                this.response.getHeaders().put(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        public Builder header(String name, String value) {
            response.header(name, value);
            return this;
        }

        public Builder payload(byte[] payload) {
            this.response.payload(payload);
            return this;
        }

        public Response build() {
            return response;
        }
    }
}
