/*
 * Checks that MessageCodec encodes and decodes frames in both directions. A request with a
 * 300-byte body is encoded into a text head of "name:value" lines ending at a blank line, with
 * zip:true and a len that counts fewer bytes than the body. A bodiless response after it carries
 * no len header. Both frames are joined and fed to a second codec in two reads. The split falls
 * five bytes into the first body, so the codec must buffer across reads.
 */
package com.selrovel.protocol.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class MessageCodecTest {

    /**
     * Copies everything between position and limit and leaves the position at the limit, so each
     * buffer can be turned into bytes only once.
     */
    static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void zipsLargeBodiesAndParsesFramesSplitAcrossReads() throws Exception {
        MessageCodec codec = new MessageCodec(150, 1000, 1);
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 'x');
        Request request = Request.request("/a/b", new MessageID("ab12", 1));
        request.header("k", "v");
        request.payload(body);
        byte[] frame = bytes(codec.encode(request));
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in the
        // frame.
        String text = new String(frame, "ISO-8859-1");
        // headEnd is the offset just past the blank line that ends the head, so frame.length -
        // headEnd is the number of body bytes actually on the wire.
        int headEnd = text.indexOf("\n\n") + 2;
        assertTrue(text.startsWith("LWP /a/b\n"));
        assertTrue(text.contains("\nmid:ab12 1\n") && text.contains("\nzip:true\n"));
        assertTrue(text.contains("\nlen:" + (frame.length - headEnd) + "\n"));
        // The body on the wire is shorter than the 300 input bytes, which shows it was compressed.
        assertTrue(frame.length - headEnd < body.length);

        byte[] ack = bytes(codec.encode(new Response(200, new MessageID("ab12", 1))));
        assertTrue(!new String(ack).contains("len:"));
        byte[] wire = new byte[frame.length + ack.length];
        System.arraycopy(frame, 0, wire, 0, frame.length);
        System.arraycopy(ack, 0, wire, frame.length, ack.length);

        MessageCodec reader = new MessageCodec(150, 64, 1);
        // The first read stops 5 bytes into the body, so decode must keep the partial frame and
        // return an empty list rather than a truncated message.
        assertEquals(0, reader.decode(ByteBuffer.wrap(wire, 0, headEnd + 5)).size());
        // The second read resumes at the same offset and carries the rest of the request plus the
        // whole response, so both messages come out of one call, in wire order.
        List<Message> messages = reader.decode(ByteBuffer.wrap(wire, headEnd + 5, wire.length - headEnd - 5));
        assertEquals(2, messages.size());
        Request parsed = (Request) messages.get(0);
        assertEquals("/a/b", parsed.url());
        assertEquals("v", parsed.header("k"));
        assertEquals("ab12 1", parsed.getId());
        // The decoder inflates the body back to the exact 300 original bytes.
        assertArrayEquals(body, parsed.payload());
        assertEquals(200, ((Response) messages.get(1)).status().code);
        assertEquals("ab12 1", messages.get(1).getId());
    }
}
