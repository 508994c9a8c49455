/*
 * Checks ClientChannel without any network. handshake builds the server's answer by hand: it signs
 * the client's own AES key, encrypts the signature and a session id with a PacketCipher set to
 * that key, and feeds the result to handleInput. The listener records the done and failed events.
 * A signature from the matching test key gives done, and one from a fresh RSA key gives failed.
 * The other tests check that version 3 survives a header round trip, and that 9000 bytes split
 * into chunks join back only in sequence, so a replayed chunk fails.
 */
package com.selrovel.protocol.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.ClientChannel;
import com.alibaba.wukong.auth.DataPacket;
import com.alibaba.wukong.auth.PacketAttributes.AttributeType;
import com.alibaba.wukong.auth.PacketCipher;
import com.alibaba.wukong.auth.PacketCodec;
import com.alibaba.wukong.auth.PacketHeader;
import com.alibaba.wukong.auth.ResponsePacket;
import com.alibaba.wukong.auth.SessionListener;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stub.lwp.LwsTransport;

/**
 * The client's side of the lws:// handshake signature and of chunked data packets.
 */
public class LwsPacketTest {

    /**
     * Shared by every handshake in a test, so assertions see the events of all channels together.
     */
    final List<String> events = new ArrayList<String>();
    final SessionListener listener = new SessionListener() {
        public void refreshSession() {
            events.add("refresh");
        }

        public void reAuth() {
            events.add("reAuth");
        }

        public void onHandshakeDone() {
            events.add("done");
        }

        public void onPing() {
        }

        public void onPong() {
        }

        public void onFailed(String message) {
            events.add("failed");
        }

        public void onControl(byte[] extraData) {
        }
    };

    /**
     * Loads the private key stored under "test" in the PKCS12 test resource.
     */
    static PrivateKey testKey() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(LwsTransport.class.getResourceAsStream("/lws-test.p12"), "lws-test".toCharArray());
        return (PrivateKey) store.getKey("test", "lws-test".toCharArray());
    }

    /** Handshakes a channel whose answer is signed with the given key; the server's sequence is the client's own. */
    ClientChannel handshake(PrivateKey signer) throws Exception {
        ClientChannel channel = new ClientChannel("test", LwsTransport.testKey().certificate(), "ua", null);
        // createRequest starts the handshake, and its sequence is set on the answer below.
        int seq = channel.createRequest().getSequence();
        byte[] aesKey = channel.getCipher().getAesKey();
        PacketCipher server = new PacketCipher();
        server.initAes(aesKey);
        // The answer must carry an MD5withRSA signature over the client's AES key.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(signer);
        signature.update(aesKey);
        ResponsePacket reply = new ResponsePacket(server, 1);
        reply.buffer.setIntValue(AttributeType.RESULT, 200);
        reply.buffer.setBytesValue(AttributeType.SIGN, server.aesEncrypt(signature.sign()));
        reply.buffer.setBytesValue(AttributeType.SESSION_ID, server.aesEncrypt(new byte[] {1, 2}));
        reply.setSeqAndCheckSum(seq, 0);
        // The output list is discarded, because the handshake produces no message.
        channel.handleInput(PacketCodec.encode(reply), new ArrayList<byte[]>(), listener);
        return channel;
    }

    @Test
    public void handshakeSignedWithAnotherKeyFails() throws Exception {
        handshake(testKey());
        KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
        other.initialize(1024);
        handshake(other.generateKeyPair().getPrivate());
        assertEquals(List.of("done", "failed"), events);
    }

    @Test
    public void headerKeepsTheTwoBitVersion() {
        // 3 sets both version bits, so any bit lost by toBytes or parse would show.
        assertEquals(3, PacketHeader.parse(new PacketHeader(3, 1, 5, 2).toBytes()).version);
    }

    @Test
    public void bigMessagesGoInChunksAndAreJoinedInSequenceOnly() throws Exception {
        ClientChannel channel = handshake(testKey());
        byte[] big = new byte[9000];
        new Random(1).nextBytes(big);
        List<DataPacket> packets = new ArrayList<DataPacket>();
        channel.splitPayload(big, packets);
        // 9000 bytes are split into 3 packets.
        assertEquals(3, packets.size());

        List<byte[]> outs = new ArrayList<byte[]>();
        List<ByteBuffer> wire = new ArrayList<ByteBuffer>();
        for (DataPacket packet : packets) {
            ByteBuffer bytes = PacketCodec.encode(packet);
            // Each encoded packet is at most 4099 bytes.
            assertTrue(bytes.remaining() <= 4099);
            // The duplicate keeps an unread copy for the replay below, because handleInput reads
            // the original buffer.
            wire.add(bytes.duplicate());
            // No message is complete before the last chunk arrives.
            assertEquals(0, outs.size());
            channel.handleInput(bytes, outs, listener); // back in: the sequence goes on from the handshake
        }
        assertEquals(1, outs.size());
        assertArrayEquals(big, outs.get(0));

        channel.handleInput(wire.get(0), outs, listener); // replayed
        // The replay gives failed, and the handshake's done is the only other event.
        assertEquals(List.of("done", "failed"), events);
    }
}
