/*
 * Generic protocol message with a start line of type T, a map from header name to every value for
 * it, an optional payload, a Reply and attributes inherited from DefaultAttributeMap. Requests use
 * a String URL as the start line and responses an Integer status. The message ID is either given
 * at construction or parsed lazily from the "mid" header and cached.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.DefaultAttributeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message<T, R> extends DefaultAttributeMap implements Constants {

    protected T startline;

    protected MessageID messageID;

    protected Map<String, List<String>> headers;

    protected byte[] payload;

    protected Reply<R> reply;
    
    public Message(T startLine) {
        this(startLine, null);
    }

    protected Message(T startLine, MessageID messageID) {
        this.startline = startLine;
        this.headers = new HashMap<String, List<String>>();
        this.messageID = messageID;
    }

    /**
     * Parses a "mid" value of the form "<id> <seq>"; for example "ab 3" gives id "ab" and seq 3. A
     * value without a space or with a non-numeric seq throws. The result is cached, so later
     * changes to the header are not seen.
     */
    public MessageID getMessageID() {
        if (messageID == null) {
            String tmp = header(MID);
            if (tmp != null) {
                String[] arr = tmp.split(" ");
                messageID = new MessageID(arr[0], Integer.valueOf(arr[1]));
            }
        }
        return messageID;
    }

    public String getId() {
        if (getMessageID() == null) {
            return null;
        }
        return getMessageID().toString();
    }

    public void setMessageID(MessageID messageID) {
        this.messageID = messageID;
    }

    public T startLine() {
        return startline;
    }

    public void resetStartLine(T newLine) {
        this.startline = newLine;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
    
    public void payload(byte[] data) {
        this.payload = data;
    }

    public byte[] payload() {
        return this.payload;
    }

    /**
     * Only the first value is returned; a missing key and an empty list both give null.
     */
    public String header(String key) {
        List<String> list = headers.get(key);
        if (list == null || list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }
    
    /**
     * The map is used as given, not copied.
     */
    public void setHeaders(Map<String, List<String>> newHeaders) {
    	this.headers = newHeaders;
    }
    
    /**
     * Returns the message's own list, so changes to it change the message; a missing key gives an
     * immutable empty list.
     */
    public List<String> getHeaders(String key) {
        List<String> list = headers.get(key);
        if (list == null) {
            return Collections.emptyList();
        }

        return list;
    }

    /**
     * Appends to any existing values, whereas set replaces them all with the single value.
     */
    public Message header(String key, String value) {
        List<String> list = headers.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            headers.put(key, list);
        }
        list.add(value);
        return this;
    }

    public Message set(String key, String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        headers.put(key, list);
        return this;
    }

    public boolean contains(String key) {
        return headers.containsKey(key);
    }

    public Reply<R> getReply() {
        return reply;
    }

    public void setReply(Reply<R> reply) {
        this.reply = reply;
    }

    /**
     * Debug text: the start line, then one "key:value" line per value in HashMap order, without
     * the payload.
     */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append(startline).append("\n");
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            for (String v : h.getValue()) {
                sb.append(h.getKey()).append(":").append(v).append("\n");
            }
        }
        return sb.toString();
    }
}
