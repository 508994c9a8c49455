/*
 * Implements the pack methods of MessagePacker on top of protected write hooks that a subclass
 * supplies for each primitive type, byte arrays, strings and dates. Each boxed or reference
 * overload sends a null argument to packNull and otherwise unboxes into the matching write hook.
 * The primitive short, int and long overloads write directly. Every pack method returns this, so
 * calls can be chained.
 */
package com.alibaba.wukong.auth;

import java.io.IOException;
import java.util.Date;

public abstract class AbstractPacker implements MessagePacker {

    /**
     * This primitive overload cannot receive null, so it skips packNull; a short argument binds
     * here rather than to packShort(Short).
     */
    public MessagePacker packShort(short v) throws IOException {
        writeShort(v);
        return this;
    }

    public MessagePacker packInt(int v) throws IOException {
        writeInt(v);
        return this;
    }

    public MessagePacker packLong(long v) throws IOException {
        writeLong(v);
        return this;
    }

    /**
     * A null Boolean goes to packNull instead of throwing a NullPointerException on unboxing; the
     * boxed overloads below follow the same null rule.
     */
    public MessagePacker packBoolean(Boolean v) throws IOException {
        if (v == null)
            packNull();
        else
            writeBoolean(v);
        return this;
    }

    public MessagePacker packByte(Byte v) throws IOException {
        if (v == null)
            packNull();
        else
            writeByte(v);
        return this;
    }

    public MessagePacker packShort(Short v) throws IOException {
        if (v == null)
            packNull();
        else
            writeShort(v);
        return this;
    }

    public MessagePacker packInt(Integer v) throws IOException {
        if (v == null)
            packNull();
        else
            writeInt(v);
        return this;
    }

    public MessagePacker packLong(Long v) throws IOException {
        if (v == null)
            packNull();
        else
            writeLong(v);
        return this;
    }

    public MessagePacker packFloat(Float v) throws IOException {
        if (v == null)
            packNull();
        else
            writeFloat(v);
        return this;
    }

    public MessagePacker packDouble(Double v) throws IOException {
        if (v == null)
            packNull();
        else
            writeDouble(v);
        return this;
    }

    /**
     * Null goes to packNull; an empty array still reaches writeByteArray, with length 0.
     */
    public MessagePacker packBytes(byte[] v) throws IOException {
        if (v == null)
            packNull();
        else
            writeByteArray(v);
        return this;
    }

    public MessagePacker packString(String v) throws IOException {
        if (v == null)
            packNull();
        else
            writeString(v);
        return this;
    }

    public MessagePacker packDate(Date t) throws IOException {
        if (t == null) {
            packNull();
        } else {
            writeDate(t);
        }
        return this;
    }

    /**
     * Routes through packBoolean, so packTrue and packFalse produce the same output as packing
     * that constant through packBoolean.
     */
    public MessagePacker packTrue() throws IOException {
        packBoolean(true);
        return this;
    }

    public MessagePacker packFalse() throws IOException {
        packBoolean(false);
        return this;
    }

    protected abstract void writeBoolean(boolean v) throws IOException;

    protected abstract void writeByte(byte v) throws IOException;

    protected abstract void writeShort(short v) throws IOException;

    protected abstract void writeInt(int v) throws IOException;

    protected abstract void writeLong(long v) throws IOException;

    protected abstract void writeFloat(float v) throws IOException;

    protected abstract void writeDouble(double v) throws IOException;

    /**
     * Writes the whole array as offset 0 and length b.length, so a subclass only has to implement
     * the ranged form. Here b must be non-null, which packBytes ensures before calling.
     */
    protected void writeByteArray(byte[] b) throws IOException {
        writeByteArray(b, 0, b.length);
    }

    protected abstract void writeByteArray(byte[] b, int off, int len) throws IOException;

    protected abstract void writeString(String s) throws IOException;

    protected abstract void writeDate(Date d) throws IOException;
}
