/*
 * Hands out a Handler whose messages reach an app's Handler.Callback only while its activity is
 * not stopped. While the activity is stopped, handleMessage keeps a copy of each message, the
 * newest per what. On resume the copies run through the callback; on destroy they are discarded
 * with EVENT_CLEAR and the callback is dropped. Each message is reported to the event monitors
 * when sent, and again before and after it runs. The maid locks on itself for message handling and
 * lifecycle changes alike.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 管理Handler类事件
 *
 */
public class HandlerMaid extends ActivityLifecycleCallbacksCompat {
	private Activity mActivity;

	private Handler.Callback mCallback;

	private Handler mHandler;

	private boolean mIsStoped = false;

	@SuppressLint("UseSparseArrays")
	private Map<Integer, Message> mMessages = new HashMap<Integer, Message>();

	/**
	 * A null looper makes the handler bind to the calling thread's Looper, which that thread must
	 * have; otherwise the given looper is used.
	 */
	public HandlerMaid(Activity activity, Handler.Callback callback, Looper looper) {
		mActivity = activity;
		mCallback = callback;

		if (looper == null) {
			mHandler = new HandlerProxy();
		} else {
			mHandler = new HandlerProxy(looper);
		}
		
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	}

	public Handler toHandler() {
		return mHandler;
	}

	/**
	 * Inner class, so it reads the maid's callback, stop flag and held messages, and it locks on
	 * the maid itself.
	 */
	@SuppressLint("HandlerLeak")
	class HandlerProxy extends Handler {

		public HandlerProxy(Looper looper) {
			super(looper);
		}

		public HandlerProxy() {
		}

		/**
		 * Reports EVENT_START as each message is queued through this path, before it enters the
		 * queue.
		 */
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			EventButlerImpl.notifyEventMonitor(msg, EventButlerImpl.EVENT_START);
			
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// Synchronizes on the HandlerMaid, as its lifecycle methods do, so a message handled
			// on another looper does not race with a resume or a destroy on the main thread.
			synchronized (HandlerMaid.this) {
				// Null once the activity is destroyed, so later messages are dropped without any
				// BEFORE, AFTER or CLEAR events.
				if (mCallback == null) {
					return;
				}
				
				if (mIsStoped) {
					// Keyed by msg.what, so while stopped only the newest message per what is
					// held; an older one with the same what is dropped without an EVENT_CLEAR.
					// A copy is held, since the Looper recycles msg once this returns.
					mMessages.put(msg.what, Message.obtain(msg));
				} else {
					
					EventButlerImpl.notifyEventMonitor(msg, EventButlerImpl.EVENT_BEFORE);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						try {
							android.os.Trace.beginSection(mCallback.getClass().getName());
							mCallback.handleMessage(msg);
						} finally {
							android.os.Trace.endSection();
						}
					} else {
						mCallback.handleMessage(msg);
					}
					
					EventButlerImpl.notifyEventMonitor(msg, EventButlerImpl.EVENT_AFTER);
				}
			}

		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (this) {
			if (activity == mActivity) {
				mIsStoped = false;
				
				if (mMessages.size() != 0) {

					Collection<Message> messages = mMessages.values();
			         Iterator<Message> iterator = messages.iterator(); 
			         
					// Replays held copies in the map's order, which follows neither send time nor
					// what. Each copy is removed only after its callback returns, so an exception
					// from the callback leaves that copy and the rest held.
					while (iterator.hasNext()) {
						Message message = iterator.next(); 
						
						EventButlerImpl.notifyEventMonitor(message, EventButlerImpl.EVENT_BEFORE);
						
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            try {
                                // The trace label is the handler class plus what, such as
                                // HandlerMaid$HandlerProxy/3 for what 3, or the message's Runnable
                                // class when it has one.
                                String name = mHandler.getClass().getName() + "/" + message.what;
                                if(message.getCallback() != null)
                                    name = message.getCallback().getClass().getName();
                                android.os.Trace.beginSection(name);
                                mCallback.handleMessage(message);
                            } finally {
                                android.os.Trace.endSection();
                            }
                        } else {
                        	mCallback.handleMessage(message);
                        }
						
						EventButlerImpl.notifyEventMonitor(message, EventButlerImpl.EVENT_AFTER);
						
						iterator.remove();
					}
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		synchronized (this) {
			if (activity == mActivity) {
				mIsStoped = true;
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			if (activity == mActivity) {
				mCallback = null;
				mActivity = null;
				
				// Each held copy gets EVENT_CLEAR before it is removed.
				if (mMessages.size() != 0) {
					
					Collection<Message> messages = mMessages.values();
					Iterator<Message> iterator = messages.iterator();
					
					while (iterator.hasNext()) {
						Message message = iterator.next(); 
						
						EventButlerImpl.notifyEventMonitor(message, EventButlerImpl.EVENT_CLEAR);
						iterator.remove();
					}
				}
				
				mMessages.clear();
				
				// Unregisters last, so no later lifecycle event reaches this maid.
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
						.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
