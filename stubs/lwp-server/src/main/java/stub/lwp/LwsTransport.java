/*
 * Stand-in for the server side of the encrypted "lws://host:port?sni=NAME" transport of the
 * long-connection server. Written from the client's packet format: 4-byte packet headers
 * ([type:4|length:12][version:2|attrCount:6|0:8]), 2-byte attribute headers ([type:4|len:12]),
 * an RSA-wrapped AES-256 key in the client's handshake, answered with the key signed MD5withRSA,
 * a session id and a start sequence, then AES/ECB data packets ([padCount][data]['{'...]) with
 * sequence, checksum and chunks of a frame, and plain control packets (ping/pong, and EXTRA
 * pushes that get no ack). It uses a test key pair of its own (lws-test.p12, made with keytool);
 * its certificate is what the client must get through its Extension's pubkeys(). A connection
 * whose first byte is not a handshake packet stays plain TCP, so one port serves both.
 */
package stub.lwp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LwsTransport {

    // attribute types, in the order the client writes them
    static final int RESULT = 0, KEY = 1, EXPIRE = 2, SIGN = 3, SESSION_ID = 5, EXTRA = 7, CHUNK = 11,
            SEQ_CHECKSUM = 12, HEARTBEAT = 13;
    static final int MAX_PAYLOAD = 4073, CHUNK_SIZE = 4065;

    private final PrivateKey privateKey;
    private final byte[] certificate;
    private final SecureRandom random = new SecureRandom();
    /** Sessions by id: the AES key and the last connection, whose user a resumed one takes over. */
    private final Map<String, Link> sessions = new ConcurrentHashMap<>();
    private final Map<LwpServer.Session, Link> links = new ConcurrentHashMap<>();

    public LwsTransport(PrivateKey privateKey, byte[] certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /** The test key pair that ships with the stand-in. */
    public static LwsTransport testKey() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = LwsTransport.class.getResourceAsStream("/lws-test.p12")) {
            store.load(in, "lws-test".toCharArray());
        }
        return new LwsTransport((PrivateKey) store.getKey("test", "lws-test".toCharArray()),
                store.getCertificate("test").getEncoded());
    }

    /** The DER X.509 certificate that clients encrypt their key with. */
    public byte[] certificate() {
        return certificate;
    }

    /** Opens a connection's streams: LWS when it starts with a handshake packet, else plain. */
    InputStream open(LwpServer.Session session) throws IOException {
        PushbackInputStream in = new PushbackInputStream(session.socket.getInputStream(), 1);
        int first = in.read();
        if (first >= 0) {
            in.unread(first);
        }
        if ((first >> 4) != 1) {
            return in;
        }
        Link link = new Link(session, new DataInputStream(in));
        links.put(session, link);
        session.out = link.output;
        return link.input;
    }

    /** Sends a control push, which the client takes without an ack; false for a plain connection. */
    public boolean pushControl(LwpServer.Session session, int type, byte[] payload) throws Exception {
        Link link = links.get(session);
        if (link == null || link.aes == null) {
            return false;
        }
        byte[] data = new byte[payload.length + 1];
        data[0] = (byte) type;
        System.arraycopy(payload, 0, data, 1, payload.length);
        Map<Integer, byte[]> attrs = new HashMap<>();
        attrs.put(EXTRA, link.encrypt(data));
        link.write(2, attrs, null);
        return true;
    }

    /** One LWS connection. */
    final class Link {
        final LwpServer.Session session;
        final DataInputStream raw;
        SecretKeySpec aes;
        String sid;
        int sendSeq;
        int receiveSeq;
        int chunkIds;
        final Map<Integer, ByteArrayOutputStream> chunks = new HashMap<>();

        final InputStream input = new InputStream() {
            byte[] buffer = new byte[0];
            int pos;

            @Override
            public int read() throws IOException {
                while (buffer != null && pos >= buffer.length) {
                    buffer = nextMessage();
                    pos = 0;
                }
                return buffer == null ? -1 : buffer[pos++] & 0xff;
            }
        };

        /** Buffers one frame and sends it as data packets on flush. */
        final OutputStream output = new OutputStream() {
            final ByteArrayOutputStream frame = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                frame.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                frame.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                byte[] payload = frame.toByteArray();
                frame.reset();
                if (payload.length > 0) {
                    sendData(payload);
                }
            }
        };

        Link(LwpServer.Session session, DataInputStream raw) {
            this.session = session;
            this.raw = raw;
        }

        /** Reads packets until a whole frame is in; null at the end of the stream. */
        byte[] nextMessage() throws IOException {
            while (true) {
                int h1, h2;
                try {
                    h1 = raw.readUnsignedShort();
                    h2 = raw.readUnsignedShort();
                } catch (IOException eof) {
                    return null;
                }
                byte[] body = new byte[h1 & 0xfff];
                raw.readFully(body);
                int type = h1 >> 12;
                int count = (h2 >> 8) & 0x3f;
                try {
                    if (type == 1) {
                        handshake(attributes(body, count));
                    } else if (type == 2) {
                        Map<Integer, byte[]> attrs = attributes(body, count);
                        if (attrs.containsKey(HEARTBEAT) && toInt(attrs.get(HEARTBEAT)) == 0) {
                            write(2, Map.of(HEARTBEAT, toBytes(1)), null);
                        }
                    } else if (type == 3) {
                        byte[] message = receiveData(decrypt(body), count);
                        if (message != null) {
                            return message;
                        }
                    } else {
                        throw new IOException("unexpected packet type " + type);
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        void handshake(Map<Integer, byte[]> request) throws Exception {
            Map<Integer, byte[]> reply = new HashMap<>();
            int result = 200;
            Link old = request.containsKey(SESSION_ID) ? sessions.get(hex(request.get(SESSION_ID))) : null;
            if (old != null) {
                // resumed: the session's key, and its user when it had one
                aes = old.aes;
                sid = old.sid;
                session.uid = old.session.uid;
                session.subscribed = old.session.subscribed;
                session.deviceId = old.session.deviceId;
                result = session.uid == null ? 411 : 200;
            } else if (request.containsKey(SESSION_ID)) {
                write(0, Map.of(RESULT, toBytes(410)), null);
                return;
            } else {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] key = rsa.doFinal(request.get(KEY));
                aes = new SecretKeySpec(key, "AES");
                Signature signature = Signature.getInstance("MD5withRSA");
                signature.initSign(privateKey);
                signature.update(key);
                reply.put(SIGN, encrypt(signature.sign()));
                byte[] id = new byte[8];
                random.nextBytes(id);
                sid = hex(id);
                reply.put(SESSION_ID, encrypt(id));
                reply.put(EXPIRE, toBytes(3600));
            }
            sessions.put(sid, this);
            receiveSeq = toInt(Arrays.copyOf(decrypt(request.get(SEQ_CHECKSUM)), 2));
            sendSeq = random.nextInt(0x10000);
            reply.put(SEQ_CHECKSUM, encrypt(ByteBuffer.allocate(4).putShort((short) sendSeq).array()));
            reply.put(RESULT, toBytes(result));
            write(0, reply, null);
        }

        byte[] receiveData(byte[] plain, int count) throws IOException {
            Map<Integer, byte[]> attrs = attributes(plain, count);
            int offset = 0;
            for (byte[] v : attrs.values()) {
                offset += v.length + 2;
            }
            byte[] payload = Arrays.copyOfRange(plain, offset, plain.length);
            byte[] seqSum = attrs.get(SEQ_CHECKSUM);
            if (toInt(Arrays.copyOf(seqSum, 2)) != (receiveSeq + 1 & 0xffff)
                    || toInt(Arrays.copyOfRange(seqSum, 2, 4)) != checksum(payload)) {
                throw new IOException("bad sequence or checksum");
            }
            receiveSeq = receiveSeq + 1 & 0xffff;
            byte[] chunk = attrs.get(CHUNK);
            if (chunk == null) {
                return payload;
            }
            ByteBuffer c = ByteBuffer.wrap(chunk);
            int id = c.getShort() & 0xffff;
            int total = c.getInt();
            ByteArrayOutputStream parts = chunks.computeIfAbsent(id, k -> new ByteArrayOutputStream());
            parts.write(payload, 0, payload.length);
            if (parts.size() < total) {
                return null;
            }
            chunks.remove(id);
            return parts.toByteArray();
        }

        void sendData(byte[] payload) throws IOException {
            if (payload.length <= MAX_PAYLOAD) {
                sendPacket(payload, null);
                return;
            }
            byte[] chunk = ByteBuffer.allocate(6).putShort((short) (++chunkIds & 0xff)).putInt(payload.length).array();
            for (int off = 0; off < payload.length; off += CHUNK_SIZE) {
                sendPacket(Arrays.copyOfRange(payload, off, Math.min(payload.length, off + CHUNK_SIZE)), chunk);
            }
        }

        void sendPacket(byte[] payload, byte[] chunk) throws IOException {
            sendSeq = sendSeq + 1 & 0xffff;
            Map<Integer, byte[]> attrs = new HashMap<>();
            attrs.put(SEQ_CHECKSUM, ByteBuffer.allocate(4).putShort((short) sendSeq)
                    .putShort((short) checksum(payload)).array());
            if (chunk != null) {
                attrs.put(CHUNK, chunk);
            }
            write(3, attrs, payload);
        }

        /** Writes one packet; a data packet's attributes and payload go encrypted. */
        void write(int type, Map<Integer, byte[]> attrs, byte[] payload) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int t = 0; t <= HEARTBEAT; t++) {
                byte[] v = attrs.get(t);
                if (v != null) {
                    body.write((t << 4) | (v.length >> 8));
                    body.write(v.length & 0xff);
                    body.write(v, 0, v.length);
                }
            }
            if (payload != null) {
                body.write(payload, 0, payload.length);
            }
            byte[] bytes = body.toByteArray();
            if (type == 3) {
                bytes = encrypt(bytes);
            }
            ByteBuffer packet = ByteBuffer.allocate(bytes.length + 4);
            packet.putShort((short) (type << 12 | bytes.length)).putShort((short) (1 << 14 | attrs.size() << 8)).put(bytes);
            synchronized (session) {
                OutputStream out = session.socket.getOutputStream();
                out.write(packet.array());
                out.flush();
            }
        }

        byte[] encrypt(byte[] data) throws IOException {
            int pad = (16 - (data.length + 1) % 16) % 16;
            byte[] padded = new byte[data.length + pad + 1];
            padded[0] = (byte) pad;
            System.arraycopy(data, 0, padded, 1, data.length);
            Arrays.fill(padded, data.length + 1, padded.length, (byte) '{');
            return aes(Cipher.ENCRYPT_MODE, padded);
        }

        byte[] decrypt(byte[] data) throws IOException {
            byte[] padded = aes(Cipher.DECRYPT_MODE, data);
            return Arrays.copyOfRange(padded, 1, padded.length - padded[0]);
        }

        private byte[] aes(int mode, byte[] data) throws IOException {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, aes);
                return cipher.doFinal(data);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    static Map<Integer, byte[]> attributes(byte[] in, int count) {
        Map<Integer, byte[]> attrs = new HashMap<>();
        for (int i = 0, off = 0; i < count && off + 2 <= in.length; i++) {
            int h = (in[off] & 0xff) << 8 | in[off + 1] & 0xff;
            int len = h & 0xfff;
            attrs.put(h >> 12, Arrays.copyOfRange(in, off + 2, off + 2 + len));
            off += 2 + len;
        }
        return attrs;
    }

    /** The 16-bit ones' complement sum of little-endian words that both sides check. */
    static int checksum(byte[] words) {
        int sum = 0;
        for (int i = 0; i < words.length; i += 2) {
            sum += (words[i] & 0xff) + (i + 1 < words.length ? (words[i + 1] & 0xff) << 8 : 0);
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }

    static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    static int toInt(byte[] two) {
        return (two[0] & 0xff) << 8 | two[1] & 0xff;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
}
