/*
 * Incremental parser built from state objects. Each parse call consumes one line or one body block
 * from the LineSource, appends any finished message to results and returns the next state.
 * StartState skips blank lines and takes the start line. HeaderState collects header lines and
 * handles "len:" and "zip:". A blank line ends the headers and either builds a bodiless message or
 * moves to BodyState, which reads exactly length bytes. ParseException signals that the source
 * lacks a whole line or enough bytes. With BufferLineReader nothing is consumed in that case, so
 * the same state can be called again once more input has arrived.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.util.IOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser
 */
public abstract class MessageParser implements Constants {

    public static MessageParser create() {
        return new StartState();
    }

    protected final String startLine;
    /**
     * The same list object is passed from one HeaderState to the next and into BodyState,
     * accumulating header lines in place.
     */
    protected final List<String> headers;
    protected final int length;
    protected final boolean zipped;

    private MessageParser() {
        this(null, new ArrayList<String>(), 0, false);
    }

    private MessageParser(String startLine, List<String> headers, int length, boolean zipped) {
        this.startLine = startLine;
        this.headers = headers;
        this.length = length;
        this.zipped = zipped;
    }

    public abstract MessageParser parse(LineSource in, List<Message> results) throws ParseException;

    /**
     * Skipping stack capture keeps this exception cheap, since it is thrown whenever input runs
     * short.
     */
    public static class ParseException extends Exception {
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    static final class StartState extends MessageParser {

        StartState() {
            super();
        }

        @Override
        public MessageParser parse(LineSource in, List<Message> results) throws ParseException {
            String startLine = in.readLine();
            if (startLine == null) {
                throw new ParseException();
            }
            // Blank lines between messages are skipped by staying in StartState.
            if (startLine.length() == 0) {
                return this;
            } else {
                return new HeaderState(startLine);
            }
        }
    }

    static final class HeaderState extends MessageParser {

        public HeaderState(String startLine) {
            this(startLine, new ArrayList<String>(), 0, false);
        }

        public HeaderState(String startLine, List<String> headers, int length, boolean zip) {
            super(startLine, headers, length, zip);
        }

        @Override
        public MessageParser parse(LineSource in, List<Message> results) throws ParseException {
            String line = in.readLine();

            if (line == null) {
                throw new ParseException();
            }
            if (line.length() == 0) {
                // With no "len:" line, length stays 0 and the message is complete at the blank
                // line.
                if (length == 0) {
                    results.add(buildMessage(startLine, headers));
                    return new StartState();
                } else {
                    return new BodyState(startLine, headers, length, zipped);
                }
            } else {
                // "len:" sets the body length, "zip:" the compression flag
                Integer len = line.startsWith("len:") ?
                        Integer.parseInt(line.substring(4)) : null;

                if (len != null) {
                    if (len < 0) {
                        throw new IllegalStateException("invalid len: " + len);
                    }
                    return new HeaderState(startLine, headers, len, zipped);
                }

                // Boolean.parseBoolean treats only "true", in any case, as true; any other value
                // clears the flag.
                Boolean zip = line.startsWith("zip:") ?
                        Boolean.parseBoolean(line.substring(4)) : null;

                if (zip != null) {
                    return new HeaderState(startLine, headers, length, zip);
                }

                headers.add(line);
                return new HeaderState(startLine, headers, length, zipped);
            }
        }
    }

    static final class BodyState extends MessageParser {

        public BodyState(String startLine, List<String> headers, int length, boolean zip) {
            super(startLine, headers, length, zip);
        }

        @Override
        public MessageParser parse(LineSource in, List<Message> results) throws ParseException {
            // null means fewer than length bytes are available; nothing has been consumed, so this
            // state can retry later.
            byte[] data = in.readBytes(length);
            if (data == null) {
                throw new ParseException();
            }
            results.add(buildMessage(startLine, headers, zipped, data));
            return new StartState();
        }
    }

    static Message buildMessage(String startLine, List<String> headerlines) {
        return buildMessage(startLine, headerlines, false, null);
    }

    /**
     * A start line with the "LWP " prefix becomes a Request for the rest of the line. Anything
     * else is parsed as an integer status for a Response, and a non-numeric line throws
     * NumberFormatException. SIZE_OF_HEADER is the start-line length plus key + value + 2 per
     * header. For example, "LWP /a" (6) with "mid:x 0" (3 + 3 + 2) gives 14.
     */
    static Message buildMessage(String startLine, List<String> headerlines, boolean zipped, byte[] data) {
        Message message = null;
        int size = startLine.length();

        if (startLine.startsWith(LWP)) {
            message = new Request(startLine.substring(LWP.length()));
        } else {
            message = new Response(Integer.valueOf(startLine));
        }

        Map<String, List<String>> headers = message.getHeaders();
        for (String headerLine : headerlines) {
            // The split is at the first colon only, so "url:a:b" gives key "url" and value "a:b";
            // a line with no colon throws.
            String[] arr = headerLine.split(":", 2);

            // Reusing an existing list lets a repeated key collect all its values in order.
            List<String> list = headers.get(arr[0]);
            if (list == null) {
                list = new ArrayList<String>();
            }
            String key = arr[0];
            String value = arr[1];
            list.add(value);
            headers.put(key, list);

            size += key.length() + value.length() + 2;
        }

        message.attr(Attributes.SIZE_OF_HEADER).set(size);

        // SIZE_OF_BODY is the length as received, which is the compressed size for zipped bodies.
        // A zipped body also gains a "zip" header and "x-len-before"/"x-len-after" with the sizes
        // around unzip, and the payload holds the unzipped bytes. A failed unzip becomes a
        // RuntimeException. An empty body leaves the payload null.
        if (data != null && data.length > 0) {
            message.attr(Attributes.SIZE_OF_BODY).set(data.length);
            if (zipped) {
                message.header(ZIP, "true");
                try {
                    message.header("x-len-before", String.valueOf(data.length));
                    data = IOUtils.unzip(data);
                    message.header("x-len-after", String.valueOf(data.length));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            message.payload = data;
        } else {
            message.attr(Attributes.SIZE_OF_BODY).set(0);
        }
        return message;
    }




    public interface LineSource {
        String readLine();

        byte[] readBytes(int len);
    }
}
