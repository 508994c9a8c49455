package com.alibaba.wukong.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeoutCacheTest {

    /**
     * Idle connections and bad ones are closed only through expiry, so an entry must expire with
     * nobody touching the cache, and the handler must not hold the cache's lock while it runs.
     */
    @Test(timeout = 5000)
    public void entryExpiresByTimerAndHandlerRunsOutsideTheLock() throws Exception {
        final CountDownLatch inHandler = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // A one-element array lets the handler hand its result back to the test thread. The write
        // comes before countDown(), so it is visible once await() returns.
        final String[] expired = new String[1];
        TimeoutCache<String, String> cache = new TimeoutCache<String, String>("test", 16, 100,
            (key, value, inTime) -> {
                expired[0] = key + "=" + value;
                inHandler.countDown();
                try {
                    // Keeps the handler running until the test has used the cache, so the get and
                    // put below run while it is still inside.
                    released.await();
                } catch (InterruptedException e) {
                }
            });
        cache.put("a", "1");
        // The test does not touch the cache after the put, so only the timer can have expired the
        // entry.
        assertTrue(inHandler.await(2, TimeUnit.SECONDS));
        assertEquals("a=1", expired[0]);
        // The handler is still running: these would block if it held the cache's lock.
        assertNull(cache.get("a"));
        cache.put("b", "2");
        released.countDown();
        assertEquals("2", cache.get("b"));
    }
}
