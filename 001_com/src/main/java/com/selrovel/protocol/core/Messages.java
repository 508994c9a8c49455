package com.selrovel.protocol.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Outbound queue of one connection type. It starts suspended: until resume() (the connection is
 * authed) poll hands out only messages that need no auth, the others wait in order.
 */
public class Messages {

    /**
     * Returned by a poll that wakeUp() ended before a message came.
     */
    public static final Message NONE = new Message<String, Void>("none");

    /**
     * Guarded by lock. Every access below holds it.
     */
    private final LinkedList<Message> queue = new LinkedList<Message>();

    private final ReentrantLock lock = new ReentrantLock();

    private final Condition changed = lock.newCondition();

    /**
     * Replaced as a whole, never modified in place, so needsAuth can read it without the lock.
     */
    private volatile Set<String> noAuthUris = new HashSet<String>();

    private String vhost;

    private boolean suspended = true;

    private boolean woken = false;

    public void setNoAuthUris(Collection<String> uris) {
        // Copied, so later changes to the caller's collection do not affect the queue.
        noAuthUris = uris == null ? new HashSet<String>() : new HashSet<String>(uris);
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public boolean needsAuth(Message message) {
        // Only Requests can need auth. Other messages are handed out even while suspended.
        return message instanceof Request && !noAuthUris.contains(((Request) message).url());
    }

    public void offer(Message message) {
        // NONE is never queued, so poll returns it only after wakeUp().
        if (message == null || message == NONE) {
            return;
        }
        lock.lock();
        try {
            queue.offer(message);
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param timeout below 0 waits until a message or wakeUp(), 0 does not wait, above 0 waits
     *                that many ms at most
     * @return a message, NONE after wakeUp(), or null when none came in time
     */
    public Message poll(long timeout) throws InterruptedException {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            while (true) {
                // Takes the first allowed message in order, so a no-auth request may overtake
                // earlier ones held for auth.
                for (Iterator<Message> it = queue.iterator(); it.hasNext(); ) {
                    Message message = it.next();
                    if (!suspended || !needsAuth(message)) {
                        it.remove();
                        return message;
                    }
                }
                // A deliverable message wins over a pending wakeUp. woken stays set until some
                // poll returns NONE.
                if (woken) {
                    woken = false;
                    return NONE;
                }
                // nanos reaches 0 only after awaitNanos runs out. For example, poll(100) returns
                // null after about 100 ms with nothing allowed.
                if (timeout == 0 || (timeout > 0 && nanos <= 0)) {
                    return null;
                }
                if (timeout < 0) {
                    // Loops after every signal, because the new message may still need auth.
                    changed.await();
                } else {
                    nanos = changed.awaitNanos(nanos);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean remove(Message message) {
        lock.lock();
        try {
            return queue.remove(message);
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            queue.clear();
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return queue.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * No signal here, since suspending only makes fewer messages available.
     */
    public void suspend() {
        lock.lock();
        try {
            suspended = true;
        } finally {
            lock.unlock();
        }
    }

    public void resume() {
        lock.lock();
        try {
            // Wakes waiting polls so that they rescan the messages held for auth.
            suspended = false;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void wakeUp() {
        lock.lock();
        try {
            woken = true;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
