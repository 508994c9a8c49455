/*
 * Round-trips models through the Cast named "p": each test encodes a model, casts the bytes back
 * into a class and checks every field. One test uses a model with declared scalar types. Another
 * uses Composite, which holds nested models, a list, a map, bytes, a date, a primitive and a boxed
 * double. The last two build msgpack maps by hand to check that unknown field ids are skipped,
 * that empty input or Void gives null, and that a value of the wrong kind throws MarshalException.
 * All tests share the one Cast instance and no other state.
 */
package com.selrovel.pack.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.wukong.auth.MarshalException;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.selrovel.idl.FieldId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackCastTest {

    /** A model without decode, with the nested, list, map, binary and date kinds. */
    public static class Composite {
        /**
         * The round trip reads OAuthModel fields from this list's elements, so each element must
         * come back as that model and not as a raw map.
         */
        @FieldId(1) public List<OAuthModel> tokens;
        @FieldId(2) public OAuthModel token;
        @FieldId(3) public byte[] bytes;
        @FieldId(4) public Map<String, Integer> counts;
        /**
         * Compared with equals after the round trip, so the exact millisecond value must survive.
         */
        @FieldId(5) public Date at;
        /**
         * A primitive, so it has no null state; the round trip checks that 5 comes back.
         */
        @FieldId(6) public int small;
        @FieldId(7) public Double ratio;
    }

    /**
     * One Cast, looked up by the name "p", both encodes and casts in every test.
     */
    private final Cast cast = CastFactory.getCast("p");

    @Test
    public void flatModelGoesThroughDecodeWithDeclaredTypes() {
        LoginModel in = new LoginModel();
        in.domain = "d";
        in.openId = 7L; // small: arrives as a msgpack fixint, decode casts (Long)
        in.withRegister = true;
        // The result comes back typed as Object, so it is cast down to the model.
        LoginModel out = (LoginModel) cast.cast(cast.encode(in), LoginModel.class);
        assertEquals("d", out.domain);
        assertEquals(Long.valueOf(7), out.openId);
        assertEquals(Boolean.TRUE, out.withRegister);
        // org is never set, so it must come back null rather than as a default value.
        assertNull(out.org);
    }

    @Test
    public void compositeModelRoundTrips() {
        OAuthModel token = new OAuthModel();
        token.accessToken = "a";
        token.expertIn = 3600L;
        Composite in = new Composite();
        in.tokens = Arrays.asList(token, token);
        in.token = token;
        in.bytes = new byte[]{1, 2, 3};
        in.counts = java.util.Collections.singletonMap("k", 2);
        in.at = new Date(1234567L);
        in.small = 5;
        in.ratio = 0.5;
        Composite out = (Composite) cast.cast(cast.encode(in), Composite.class);
        assertEquals(2, out.tokens.size());
        assertEquals(Long.valueOf(3600), out.tokens.get(1).expertIn);
        assertEquals("a", out.token.accessToken);
        assertArrayEquals(in.bytes, out.bytes);
        assertEquals(Integer.valueOf(2), out.counts.get("k"));
        assertEquals(in.at, out.at);
        assertEquals(5, out.small);
        // A delta of 0 works here because 0.5 is exact in binary floating point.
        assertEquals(0.5, out.ratio, 0);
    }

    @Test
    public void unknownIdsAreSkippedAndVoidOrEmptyIsNull() throws Exception {
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        // Builds a map with two entries. Key 9 has no field in OAuthModel, and its value is a
        // one-element array. Key 1 holds the string "t". To reach key 1, the reader must skip the
        // whole array under key 9.
        p.packMapHeader(2).packInt(9).packArrayHeader(1).packString("x").packInt(1).packString("t");
        OAuthModel out = (OAuthModel) cast.cast(p.toByteArray(), OAuthModel.class);
        assertEquals("t", out.accessToken);
        // Empty input gives null rather than an empty model.
        assertNull(cast.cast(new byte[0], OAuthModel.class));
        // Void.class gives null even for bytes that would decode.
        assertNull(cast.cast(p.toByteArray(), Void.class));
    }

    @Test(expected = MarshalException.class)
    public void wrongValueTypeFails() throws Exception {
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        // Key 1, which the previous test shows is accessToken, gets the int 3 instead of a string,
        // and the cast must throw.
        p.packMapHeader(1).packInt(1).packInt(3);
        cast.cast(p.toByteArray(), OAuthModel.class);
    }
}
