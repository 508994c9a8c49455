/*
 * Base for the four packet kinds, whose attributes live in a PacketAttributes buffer parsed by
 * decode or load and written out by serialize. Sequence and checksum travel in the SEQ_CHECKSUM
 * attribute as two big-endian 16-bit values, AES-encrypted when a cipher is given.
 * setSeqAndCheckSum sets both the fields and the attribute, while the getters re-read the
 * attribute on each call, so a stored attribute overrides values given to setSequence or
 * setCheckSum.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public abstract class Packet {
    protected PacketCipher cipher;
    public int version;

    protected int sequence = 0;
    protected int checkSum = 0;

    public final PacketAttributes buffer = new PacketAttributes();

    /**
     * @param cipher is nullable
     */
    public Packet(PacketCipher cipher, int version) {
        this.cipher = cipher;
        this.version = version;
    }

    /**
     * These codes match PacketFactory.createByType; the test is on the exact class, so a subclass
     * of one of these four throws.
     */
    public int type() {
        Class<? extends Packet> clazz = getClass();
        if (clazz == ResponsePacket.class) {
            return 0;
        } else if (clazz == RequestPacket.class) {
            return 1;
        } else if (clazz == ControlPacket.class) {
            return 2;
        } else if (clazz == DataPacket.class) {
            return 3;
        } else {
            throw new RuntimeException("Unregistered packet type: " + clazz);
        }
    }

    public void load(byte[] in) {
        decode(in, Integer.MAX_VALUE);
    }

    public void decode(byte[] in, int attCount) {
        buffer.parseAttributes(in, attCount);
    }

    public int getSequence() {
        readSeqCheckSum();

        return sequence;
    }

    public int getCheckSum() {
        readSeqCheckSum();

        return checkSum;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;

    }

    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }

    /**
     * When the attribute is absent the fields keep their current values.
     */
    private void readSeqCheckSum() {
        byte[] seqCheckSum = buffer.getBytesValue(PacketAttributes.AttributeType.SEQ_CHECKSUM);
        if (seqCheckSum != null) {
            decryptBody(seqCheckSum);
        }
    }

    protected void decryptBody(byte[] bytes) {
        try {
            if (cipher != null) {
                decodeSeqCheckSum(cipher.aesDecrypt(bytes));
            } else {
                decodeSeqCheckSum(ByteUtils.unpadData(bytes));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSeqAndCheckSum(int seq, int checkSum) {
        sequence = seq;
        this.checkSum = checkSum;

        try {
            if (cipher != null) {
                buffer.setBytesValue(PacketAttributes.AttributeType.SEQ_CHECKSUM,
                            cipher.aesEncrypt(encodeSeqCheckSum()));
            } else {
                buffer.setBytesValue(PacketAttributes.AttributeType.SEQ_CHECKSUM, encodeSeqCheckSum());
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The buffer is sized by getLength(); flip sets the limit to the bytes written, which
     * toByteArray then copies.
     */
    public byte[] serialize() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(getLength());
        buffer.writeAttributes(byteBuffer);
        byteBuffer.flip();
        return ByteUtils.toByteArray(byteBuffer);
    }

    public int getLength() {
        return this.buffer.length();
    }

    protected byte[] encodeSeqCheckSum(){
        ByteBuffer out = ByteBuffer.allocate(4);
        // Only the low 16 bits survive the cast: sequence 70000 is stored as 4464 and read back
        // unsigned by decodeSeqCheckSum.
        out.putShort((short) sequence);
        out.putShort((short) checkSum);
        out.flip();

        return ByteUtils.toByteArray(out);
    }

    protected void  decodeSeqCheckSum(byte[] bytes){
        sequence = ByteUtils.readUnsignedShort(bytes, 0, 2);
        checkSum = ByteUtils.readUnsignedShort(bytes, 2, 2);
    }
}
