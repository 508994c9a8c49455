/*
 * Checks that Messages holds back every request whose url is not on the no-auth list until resume.
 * suspend holds them again, and wakeUp makes a blocking poll(-1) return Messages.NONE.
 */
package com.selrovel.protocol.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Collections;

public class MessagesTest {

    @Test
    public void holdsMessagesThatNeedAuthUntilResumed() throws Exception {
        Messages queue = new Messages();
        queue.setNoAuthUris(Collections.singletonList("/reg"));
        Request first = new Request("/x");
        Request second = new Request("/y");
        Request auth = new Request("/reg");
        queue.offer(first);
        queue.offer(auth);
        queue.offer(second);

        // "/reg" was offered second but leaves first, because it alone is allowed before resume.
        assertSame(auth, queue.poll(0));
        assertNull(queue.poll(20));
        queue.resume();
        assertSame(first, queue.poll(0));
        queue.suspend();
        assertNull(queue.poll(0));
        queue.wakeUp();
        assertSame(Messages.NONE, queue.poll(-1));
        queue.resume();
        assertSame(second, queue.poll(-1));
    }
}
