/*
 * Wraps each Runnable in a CallbackWrapper that becomes the Message's callback, so that the
 * registered listeners hear of the message when it is obtained and again around its execution. The
 * listener list is static and shared by obtainMessage and every wrapper's run, so a listener
 * registered once sees all later messages.
 */
package com.alibaba.doraemon.utils;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages whose life the listeners follow: sent when obtained, then before and after their
 * Runnable runs on the handler's thread.
 */
public class MessageUtils {

    public interface MessageLifeCycleListener {

        void onMessageSend(Message message);

        void onMessageBeforeExe(Message message);

        void onMessageAfterExe(Message message);

        void onMessageRecycled(Message message);
    }

    /**
     * Copy-on-write, so a listener added while messages run does not disturb loops already
     * iterating; such a loop keeps its own snapshot.
     */
    private static final List<MessageLifeCycleListener> sListeners = new CopyOnWriteArrayList<MessageLifeCycleListener>();

    public static void regMessageExeListener(MessageLifeCycleListener listener) {
        sListeners.add(listener);
    }

    /**
     * @return a Message with callback as its Runnable, for any Handler to send
     */
    public static Message obtainMessage(Runnable callback) {
        CallbackWrapper wrapper = new CallbackWrapper(callback);
        // The wrapper is built first and gets its Message afterwards: Message.obtain needs the
        // Runnable, and run needs the Message to hand to the listeners.
        wrapper.mMessage = Message.obtain(null, wrapper);
        // Listeners hear onMessageSend when the message is obtained, before any Handler has
        // actually sent it.
        for (MessageLifeCycleListener listener : sListeners) {
            listener.onMessageSend(wrapper.mMessage);
        }
        return wrapper.mMessage;
    }

    static class CallbackWrapper implements Runnable {
        private final Runnable mCallback;
        private Message mMessage;

        CallbackWrapper(Runnable callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            for (MessageLifeCycleListener listener : sListeners) {
                listener.onMessageBeforeExe(mMessage);
            }
            // The finally makes the after-execution listeners fire even when the callback throws;
            // the exception still propagates out of run.
            try {
                mCallback.run();
            } finally {
                for (MessageLifeCycleListener listener : sListeners) {
                    listener.onMessageAfterExe(mMessage);
                }
            }
        }
    }
}
