/*
 * Turns incoming bytes into messages and messages into bytes. decode appends input to one pending
 * buffer, parses as many messages as it can through a chain of parser states and keeps the rest
 * for the next call. The buffer doubles when input would not fit and shrinks back after
 * compactThreshold small decodes in a row. encode stamps the message id, zips large payloads once
 * and writes the message with MessageEncoder.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageEncoder;
import com.selrovel.protocol.core.MessageParser;
import com.selrovel.protocol.core.BufferLineReader;
import com.selrovel.protocol.core.ByteArrayWriter;
import com.selrovel.protocol.util.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class MessageCodec implements Constants {

    final private MessageEncoder encoder;

    private MessageParser parser;

    private final int zipThreshold;

    /**
     * Kept in write mode between decode calls, holding the bytes not yet parsed.
     */
    ByteBuffer buffer;

    private final int pendingInitialSize;

    private final int compactThreshold;

    private int compactCounter;

    public MessageCodec(int zipThreshold, int pendingInitialBufferSize, int compactThreshod) {
        this.zipThreshold = zipThreshold;
        pendingInitialSize = pendingInitialBufferSize;
        this.compactThreshold = compactThreshod;
        parser = MessageParser.create();
        encoder = MessageEncoder.create();
        buffer = ByteBuffer.allocate(pendingInitialBufferSize);
    }

    public List<Message> decode(ByteBuffer in) {
        // A capacity of 1024 with 124 bytes free and 300 incoming grows to 2048.
        ensureCapacity(in.remaining());
        buffer.put(in);
        buffer.flip();
        if (buffer.capacity() > pendingInitialSize
                && buffer.limit() < pendingInitialSize) {
            compactCounter++;
        } else {
            compactCounter = 0;
        }
        // resize leaves the new buffer in write mode, so it is flipped again before parsing; the
        // next decode resets the counter because capacity is back to the initial size.
        if (compactCounter == compactThreshold) {
            resize(pendingInitialSize);
            buffer.flip();
        }
        return drainMessages();
    }

    private List<Message> drainMessages() {
        List<Message> out = new LinkedList<>();
        MessageParser.LineSource input = new BufferLineReader(buffer);
        try {
            // Each parse returns the state to use next. The loop ends only through ParseException,
            // and compact moves unread bytes to the front for the next decode.
            while (true) {
                parser = parser.parse(input, out);
            }
        } catch (MessageParser.ParseException e) {
            buffer.compact();
            return out;
        }
    }

    private void ensureCapacity(int remaining) {
        while (remaining > buffer.remaining()) {
            buffer.flip();
            resize(buffer.capacity() * 2);
        }
    }

    private void resize(int size) {
        ByteBuffer newbuf = ByteBuffer.allocate(size);
        newbuf.put(buffer);
        buffer = newbuf;
    }

    public ByteBuffer encode(final Message message) throws IOException {
        ByteArrayWriter output = new ByteArrayWriter();
        message.set("mid", message.getMessageID().toString());
        Message copy = message;
        // The ENCODE attribute makes zipping and the len header happen on the first encode only.
        if (!message.booleanAttr(Attributes.ENCODE)) {
            copy = zipIfNeeded(message, zipThreshold);
            message.attr(Attributes.ENCODE).set(true);
        }
        encoder.encode(copy, output);
        return output.toBuffer();
    }

    /**
     * With a threshold of 1024, a 2000-byte payload gets zip=true and len set to the zipped size,
     * while a 100-byte one gets only len=100; a null payload adds no headers. The message itself
     * is changed and returned.
     */
    static Message zipIfNeeded(final Message message, int threshold) throws IOException {
        byte[] data = message.payload();
        if(data!=null) {
            byte[] payload = message.payload();
            if (data.length >= threshold) {
                message.header("zip", "true");
                payload = IOUtils.zip(data);
            }
            message.header("len", String.valueOf(payload.length));
            message.payload(payload);
        }
        return message;
    }

}
