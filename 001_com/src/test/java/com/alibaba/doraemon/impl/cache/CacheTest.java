/*
 * Tests the cache through the Doraemon artifact and through CacheImpl directly: small entries with
 * descriptions, huge entries streamed in, the integrity flag after an interrupted stream and its
 * repair by append, file handles left open by has, least-recently-used eviction in LruFileStore,
 * and entries surviving close and reopen. The helpers read a whole entry into a String, wrap a
 * String as a stream and count open descriptors.
 */
package com.alibaba.doraemon.impl.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.wukong.auth.LruFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static String data(CacheEntity entity) throws IOException {
        // Reads the entry's whole stream and decodes it with the platform charset.
        return new String(entity.getCacheData().readAllBytes());
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Files this process holds open whose names end with the suffix (Linux lists them in /proc).
     */
    private static long openFiles(String suffix) throws IOException {
        // Each entry in /proc/self/fd is a symlink to a file the process holds open. A link that
        // cannot be read, for example one closed between listing and reading, counts as not
        // matching.
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).toString().endsWith(suffix);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void writesReadsAndRemovesInBothStores() throws IOException {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Cache cache = (Cache) Doraemon.getArtifact("CACHE");

        assertTrue(cache.write("small", "value".getBytes(), "desc".getBytes()));
        CacheEntity small = cache.read("small");
        assertEquals("value", data(small));
        assertEquals("desc", new String(small.getCacheDescription()));

        // The 10 bytes are streamed into the huge store, so length() and the bytes read back must
        // both be 10.
        assertTrue(cache.wirteHuge("huge", stream("0123456789"), "d".getBytes()));
        CacheEntity huge = cache.read("huge");
        assertEquals("0123456789", data(huge));
        assertEquals(10, huge.length());
        assertEquals("d", new String(huge.getCacheDescription()));
        assertTrue(huge.isIntegrity() && cache.has("huge") && cache.getCacheSize() > 0);

        // a key written only to the huge store is removed too
        assertTrue(cache.remove("huge"));
        assertFalse(cache.has("huge"));
        assertTrue(cache.clear());
        assertNull(cache.read("small"));
    }

    @Test
    public void cutHugeWriteIsMarkedAndCanBeCompletedByAppend() throws IOException {
        // The stream yields 'a', 'b', 'c' and throws on the fourth read. wirteHuge then returns
        // false but keeps a readable entry whose isIntegrity is false, and has reports false for
        // it. appendHuge adds "def" after the kept bytes, which gives "abcdef" with integrity
        // restored.
        Cache cache = new CacheImpl(RuntimeEnvironment.getApplication());
        InputStream cut = new InputStream() {
            int mCount;

            @Override
            public int read() throws IOException {
                if (mCount == 3) {
                    throw new IOException("connection lost");
                }
                return 'a' + mCount++;
            }
        };
        assertFalse(cache.wirteHuge("k", cut, null));
        assertFalse(cache.read("k").isIntegrity());
        assertFalse(cache.has("k"));

        assertTrue(cache.appendHuge("k", stream("def"), null));
        CacheEntity entity = cache.read("k");
        assertTrue(entity.isIntegrity());
        assertEquals("abcdef", data(entity));
    }

    @Test
    public void hasLeavesNoHugeEntryOpen() throws IOException {
        Cache cache = new CacheImpl(RuntimeEnvironment.getApplication());
        assertTrue(cache.wirteHuge("open", stream("0123456789"), null));
        // Baseline taken after the write. Five has calls must leave the count unchanged, so each
        // has call closes whatever it opens.
        long open = openFiles(".0");
        for (int i = 0; i < 5; i++) {
            assertTrue(cache.has("open"));
        }
        assertEquals(open, openFiles(".0"));
    }

    @Test
    public void smallStoreEvictsLeastRecentlyUsedOverCapacity() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "evict/small");
        // Capacity 100 bytes. Reading a after writing b makes b the least recently used, and the
        // test expects the write of c to evict b and keep a. An entry of 101 bytes, larger than
        // the whole capacity, is refused.
        LruFileStore store = LruFileStore.open(file.getPath(), 100, false);
        store.write("a", new byte[30], null);
        store.write("b", new byte[30], null);
        store.get("a");
        assertTrue(store.write("c", new byte[30], null));

        assertNull(store.get("b"));
        assertArrayEquals(new byte[30], store.get("a").mData);
        assertTrue(store.getCacheSize() <= 100);
        assertFalse(store.write("too big", new byte[101], null));
    }

    @Test
    public void entriesSurviveCloseAndReopen() throws IOException {
        Cache cache = new CacheImpl(RuntimeEnvironment.getApplication());
        // The length argument 3 keeps only the first three bytes, so "val" is read back after
        // reopening.
        cache.write("small", "value".getBytes(), 3, "desc".getBytes());
        cache.wirteHuge("huge", stream("0123456789"), null);
        cache.close();

        // A new CacheImpl on the same application opens the same stores, so both entries must come
        // back after close.
        Cache reopened = new CacheImpl(RuntimeEnvironment.getApplication());
        assertEquals("val", data(reopened.read("small")));
        assertEquals("desc", new String(reopened.read("small").getCacheDescription()));
        assertEquals("0123456789", data(reopened.read("huge")));
        assertTrue(reopened.has("huge"));
    }
}
