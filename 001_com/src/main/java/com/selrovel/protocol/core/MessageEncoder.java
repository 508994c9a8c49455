/*
 * Writes a Message to a LineOutput in wire form. The start line comes first: a bare number for
 * Integer start lines, otherwise with the "LWP " prefix. Then come one "key:value" line per header
 * value, an optional "zip:true" line, a blank line and the payload bytes. Header and body byte
 * counts are recorded in the SIZE_OF_HEADER and SIZE_OF_BODY attributes.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.Attributes;

import java.util.List;
import java.util.Map;

/**
 * Encoder
 */
public class MessageEncoder implements Constants {

    public static MessageEncoder create() {
        return new MessageEncoder();
    }

    private MessageEncoder() {

    }



    public void encode(Message message, LineOutput lineSink) {
        if (message.startline instanceof Integer) {
            lineSink.writeLine(String.valueOf(message.startLine()));
        } else {
            lineSink.writeLine(LWP + message.startLine());
        }

        // write headerlines
        Map<String, List<String>> headers = message.getHeaders();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Keys starting with "x-", such as the size notes the parser adds, are left out of
                // the output.
                if (key.startsWith("x-")) {
                    // encoder can not write x-headers
                    continue;
                }
                List<String> header = headers.get(key);
                for (String value : header) {
                    lineSink.writeLine(key + ":" + value);
                }
            }
        }

        // write zip
        if (message.booleanAttr(Attributes.ZIP)) {
            lineSink.writeLine(ZIP + ":true");
        }

        lineSink.newLine();
        // Measured after the blank line, so the size includes it. For "LWP /a" (7 bytes with
        // newline), "mid:ab 0" (9) and the blank line (1), the size is 17. Bytes already in the
        // sink before encode are counted too.
        int headerSize = lineSink.size();
        message.attr(Attributes.SIZE_OF_HEADER).set(headerSize);

        // write data
        byte[] data = message.payload();
        if (data != null && data.length > 0) {
            lineSink.write(data);
        }
        // Body size is how much the sink grew after the headers, which is 0 for a null or empty
        // payload.
        message.attr(Attributes.SIZE_OF_BODY).set(lineSink.size() - headerSize);
    }

    public interface LineOutput {
        void writeLine(String line);

        void newLine();

        void write(byte[] data);

        int size();
    }
}
