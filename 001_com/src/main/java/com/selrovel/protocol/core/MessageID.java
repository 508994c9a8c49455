/*
 * Message identifier made of a string id and an int sequence, printed as "id seq". That is the
 * form Message.getMessageID parses back from the "mid" header. New ids start at seq 0.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageID {
    String id;
    int seq;

    public MessageID(String newMid, int newSeq) {
        id = newMid;
        seq = newSeq;
    }


    public static MessageID newMid() {
        return new MessageID(genMid(), 0);
    }

    public String getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Mutates this instance and returns the new value.
     */
    public int increment() {
        seq++;
        return seq;
    }

    @Override
    public String toString() {
        return id +
                " " +
                seq;
    }

    static Random RANDOM = new Random();
    /**
     * Process-wide counter starting at 1; getAndIncrement gives each call a distinct value even
     * across threads.
     */
    static AtomicInteger SEQ_SEED = new AtomicInteger(1);

    public static String genMid() {
        return _genMid();
    }


    /**
     * Fills a 6-byte buffer with 2 random bytes followed by the counter bytes from
     * ByteUtils.intToBytes, then renders the whole array with ByteUtils.bytesToString.
     */
    private static String _genMid() {
        byte[] randomBytes = new byte[2];
        RANDOM.nextBytes(randomBytes);

        ByteBuffer bb = ByteBuffer.allocate(6);
        bb.put(randomBytes);

        byte[] seqBytes = ByteUtils.intToBytes(SEQ_SEED.getAndIncrement());
        bb.put(seqBytes);
        return ByteUtils.bytesToString(bb.array());
    }

}
