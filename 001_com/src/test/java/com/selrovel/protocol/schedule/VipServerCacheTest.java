/*
 * Runs VipServerCache against an AddressListServer that serves the list A, B, C, A over HTTP.
 * selectUri fetches the list once and then answers from memory. reportFailure moves an address
 * behind the others, and its third failure removes it. promote writes the history under the
 * ByteUtils key "sc_h", with the promoted address first. When the extension gives a fixed URI,
 * selectUri returns it without any fetch.
 */
package com.selrovel.protocol.schedule;

import static org.junit.Assert.assertEquals;

import com.selrovel.protocol.android.LwpTest;
import com.selrovel.protocol.thread.HandlerTaskExecutor;
import com.selrovel.protocol.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

import stub.lwp.AddressListServer;

/**
 * Selection, failure and promotion of server addresses from the list served over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class VipServerCacheTest {

    /**
     * Three local addresses that differ only by port.
     */
    static final URI A = URI.create("tcp://127.0.0.1:7101"), B = URI.create("tcp://127.0.0.1:7102"),
            C = URI.create("tcp://127.0.0.1:7103");

    /**
     * Extension that overrides only where the address list is fetched from and the fixed server
     * URI.
     */
    static class Ext extends LwpTest.TestExtension {
        final URI vips;
        final URI fixed;

        Ext(URI vips, URI fixed) {
            this.vips = vips;
            this.fixed = fixed;
        }

        public URI vipServerUri() {
            return vips;
        }

        public URI fixedServerURI() {
            return fixed;
        }
    }

    @Test
    public void failedAddressesMoveBackThenOutAndTheWorkingOneLeadsTheHistory() throws Exception {
        ByteUtils.init(RuntimeEnvironment.getApplication());
        AddressListServer list = new AddressListServer(0).start();
        try {
            // A appears twice in the list, but the cache keeps one entry for it: after A is
            // dropped only two entries remain.
            list.set(Arrays.asList(A.toString(), B.toString(), C.toString(), A.toString()), 0);
            VipServerCache cache = new VipServerCache(new HandlerTaskExecutor(), new Ext(list.uri(), null));
            assertEquals(A, cache.selectUri()); // no Max-Age: kept an hour, first entry first
            assertEquals(A, cache.selectUri());
            assertEquals(1, list.fetches());
            // Polls up to 100 × 10 ms until the history written after the selection appears.
            for (int i = 0; i < 100 && ByteUtils.getString("sc_h") == null; i++) {
                Thread.sleep(10); // the history follows the selection
            }

            cache.reportFailure(A);
            // After A's first failure the order is B, C, A; after B's, it is C, A, B.
            assertEquals(B, cache.selectUri());
            cache.reportFailure(B);
            assertEquals(C, cache.selectUri());
            cache.reportFailure(A);
            // A's failures total three here, so it leaves the list, leaving C then B.
            cache.reportFailure(A); // the third failure drops it
            assertEquals(Arrays.asList(C, B), Arrays.asList(cache.vips.get(0).uri, cache.vips.get(1).uri));
            assertEquals(2, cache.vips.size());

            cache.promote(B);
            // The history still names A after it left vips, and each entry ends with a newline.
            assertEquals(B + "\n" + C + "\n" + A + "\n", ByteUtils.getString("sc_h"));

            URI fixed = URI.create("tcp://127.0.0.1:7199");
            assertEquals(fixed, new VipServerCache(new HandlerTaskExecutor(), new Ext(list.uri(), fixed)).selectUri());
            // The count is still 1, because the cache with a fixed URI never fetched the list.
            assertEquals(1, list.fetches());
        } finally {
            list.stop();
        }
    }
}
