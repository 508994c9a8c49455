/*
 * Turns values into bytes and back for ServiceFactory, ReceiverMessageHandler and SyncService,
 * which reach it through CastFactory. encode walks the value recursively with a fresh Packer. cast
 * walks the bytes recursively, and each value's wire format chooses the branch while the target
 * Type steers number narrowing, element types, and the choice between a map and a model. Model
 * fields come from ClassMetaCache on both sides, so one field list defines the layout both ways.
 * Any failure leaves as MarshalException.
 */
package com.selrovel.pack.common;

import com.alibaba.wukong.auth.AbstractPacker;
import com.alibaba.wukong.auth.ClassMetaCache;
import com.alibaba.wukong.auth.FieldInfo;
import com.alibaba.wukong.auth.MarshalException;
import com.alibaba.wukong.auth.MessagePacker;
import com.selrovel.idl.Marshal;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "p" codec, in MessagePack bytes. A model (a class with @FieldId fields) is a map from each
 * field id to its value, nulls included; lists and collections are arrays, maps are maps, byte[]
 * is binary and Date a timestamp. Decoding converts numbers to the declared field type and hands
 * each field to the model's decode(index, value) when it has one, else sets the field; unknown
 * ids are skipped.
 */
final class PackCast implements Cast {

    @Override
    public byte[] encode(Object value) {
        try {
            // A Packer owns its output buffer, so each call gets a new one and no state is shared
            // between calls.
            Packer packer = new Packer();
            packer.pack(value);
            return packer.out.toByteArray();
        } catch (Exception e) {
            // Reflection errors such as IllegalAccessException also leave as this one unchecked
            // type.
            throw new MarshalException(e);
        }
    }

    @Override
    public Object cast(byte[] data, Type type) {
        // This lets a reply declared as RequestHandler<Void>, like ackDiff's, succeed whatever
        // body it carries.
        if (data == null || data.length == 0 || type == Void.class) {
            return null;
        }
        try {
            // Only the first MessagePack value is read; any bytes after it are ignored.
            return unpack(MessagePack.newDefaultUnpacker(data), type);
        } catch (Exception e) {
            throw new MarshalException(e);
        }
    }

    private static Object unpack(MessageUnpacker in, Type type) throws Exception {
        // Type variables and wildcards fall back to Object.class, which keeps numbers as read and
        // decodes maps as HashMap.
        Class<?> raw = rawClass(type);
        // The branch follows the wire format, not the declared type. A string arriving for an
        // Integer field is returned as a String and then fails in field.set or in the model's
        // decode cast.
        switch (in.getNextFormat().getValueType()) {
        case NIL:
            in.unpackNil();
            return null;
        case BOOLEAN:
            return in.unpackBoolean();
        case INTEGER:
            // Integers are read as long and then narrowed. For example, 300 sent to a Byte field
            // becomes 44, and to a Long or Object field it stays a Long.
            return number(in.unpackLong(), raw);
        case FLOAT:
            return number(in.unpackDouble(), raw);
        case STRING:
            return in.unpackString();
        case BINARY:
            // The binary header's length decides how many bytes are copied into the returned
            // array.
            return in.readPayload(in.unpackBinaryHeader());
        case ARRAY: {
            int size = in.unpackArrayHeader();
            List<Object> list = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++) {
                // Elements take List<T>'s type argument. A raw List decodes them as Object, so
                // numbers in it stay Long. Every array comes back as an ArrayList, whatever
                // collection type was declared.
                list.add(unpack(in, typeArgument(type, 0)));
            }
            return list;
        }
        case MAP: {
            int size = in.unpackMapHeader();
            // A map on the wire becomes a HashMap only when the target is Object or a Map type.
            // Any other target class is built as a model from the entries.
            if (raw == Object.class || Map.class.isAssignableFrom(raw)) {
                Map<Object, Object> map = new HashMap<Object, Object>();
                for (int i = 0; i < size; i++) {
                    map.put(unpack(in, typeArgument(type, 0)), unpack(in, typeArgument(type, 1)));
                }
                return map;
            }
            return unpackModel(in, size, raw);
        }
        default:
            // Every remaining format is read as a timestamp, so an extension value of another kind
            // throws and becomes MarshalException.
            return new Date(in.unpackTimestamp().toEpochMilli());
        }
    }

    private static Object unpackModel(MessageUnpacker in, int size, Class<?> clazz) throws Exception {
        // The model class needs a public no-argument constructor, since getConstructor finds only
        // public ones.
        Object model = clazz.getConstructor().newInstance();
        ClassMetaCache.ClassMeta meta = ClassMetaCache.getClassMeta(clazz);
        for (int i = 0; i < size; i++) {
            // Model keys must be integers, and a non-integer key throws.
            int id = in.unpackInt();
            FieldInfo info = null;
            for (FieldInfo f : meta.fields) {
                if (f.fieldId == id) {
                    info = f;
                    break;
                }
            }
            if (info == null) {
                // Skipping unknown ids lets fields the class does not declare pass without
                // breaking the decode.
                in.skipValue();
                continue;
            }
            Object value = unpack(in, info.genericType);
            // When the model decodes itself, its decode decides what is kept. An index its switch
            // does not handle leaves the field unset.
            if (meta.hasDecodeMethod && model instanceof Marshal) {
                ((Marshal) model).decode(id, value);
            } else {
                info.field.set(model, value);
            }
        }
        return model;
    }

    /**
     * Only narrower targets are converted. Any other type, including Long and Object, gets the
     * Long or Double that was read.
     */
    private static Object number(Number n, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return n.intValue();
        } else if (type == Short.class || type == short.class) {
            return n.shortValue();
        } else if (type == Byte.class || type == byte.class) {
            return n.byteValue();
        } else if (type == Float.class || type == float.class) {
            return n.floatValue();
        } else if (type == Double.class || type == double.class) {
            return n.doubleValue();
        }
        return n;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        // A non-parameterized type gives Object for every type argument.
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /**
     * Writes values through AbstractPacker's typed calls into MessagePack bytes.
     */
    static final class Packer extends AbstractPacker {
        final MessageBufferPacker out = MessagePack.newDefaultBufferPacker();

        void pack(Object v) throws IOException, IllegalAccessException {
            // The checks run in order: Collection is tested before Map, and anything not matched
            // is written as a model.
            if (v == null) {
                packNull();
            } else if (v instanceof String) {
                packString((String) v);
            } else if (v instanceof Boolean) {
                packBoolean((Boolean) v);
            } else if (v instanceof Integer) {
                packInt((Integer) v);
            } else if (v instanceof Long) {
                packLong((Long) v);
            } else if (v instanceof Short) {
                packShort((Short) v);
            } else if (v instanceof Byte) {
                packByte((Byte) v);
            } else if (v instanceof Float) {
                packFloat((Float) v);
            } else if (v instanceof Double) {
                packDouble((Double) v);
            } else if (v instanceof byte[]) {
                packBytes((byte[]) v);
            } else if (v instanceof Date) {
                packDate((Date) v);
            } else if (v instanceof Collection) {
                out.packArrayHeader(((Collection<?>) v).size());
                for (Object item : (Collection<?>) v) {
                    pack(item);
                }
            } else if (v instanceof Map) {
                out.packMapHeader(((Map<?, ?>) v).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                    pack(entry.getKey());
                    pack(entry.getValue());
                }
            } else {
                List<FieldInfo> fields = ClassMetaCache.getClassMeta(v.getClass()).fields;
                // The map header counts every field, nulls included, so a model with three fields
                // always writes three entries.
                out.packMapHeader(fields.size());
                for (FieldInfo info : fields) {
                    // The key is the field's @FieldId number, which unpackModel matches against
                    // the same ClassMetaCache list.
                    packInt(info.fieldId);
                    pack(info.field.get(v));
                }
            }
        }

        @Override
        public MessagePacker packNull() throws IOException {
            out.packNil();
            return this;
        }

        @Override
        public MessagePacker packFlag(boolean v) throws IOException {
            out.packBoolean(v);
            return this;
        }

        @Override
        protected void writeBoolean(boolean v) throws IOException {
            out.packBoolean(v);
        }

        @Override
        protected void writeByte(byte v) throws IOException {
            out.packByte(v);
        }

        @Override
        protected void writeShort(short v) throws IOException {
            out.packShort(v);
        }

        @Override
        protected void writeInt(int v) throws IOException {
            out.packInt(v);
        }

        @Override
        protected void writeLong(long v) throws IOException {
            out.packLong(v);
        }

        @Override
        protected void writeFloat(float v) throws IOException {
            out.packFloat(v);
        }

        @Override
        protected void writeDouble(double v) throws IOException {
            out.packDouble(v);
        }

        @Override
        protected void writeByteArray(byte[] b, int off, int len) throws IOException {
            // Only len bytes from off are written, with a header of that length.
            out.packBinaryHeader(len);
            out.writePayload(b, off, len);
        }

        @Override
        protected void writeString(String s) throws IOException {
            out.packString(s);
        }

        @Override
        protected void writeDate(Date d) throws IOException {
            // The Date is written as its epoch milliseconds, which unpack turns back into a Date
            // through toEpochMilli.
            out.packTimestamp(d.getTime());
        }
    }
}
