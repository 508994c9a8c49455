/*
 * Stands behind a dynamic proxy for an app callback tied to one activity, forwarding each
 * interface call to the delegate. Lifecycle events from the shared LIFECYCLE monitor drive its
 * state. After the activity stops, calls are held instead of run; on resume they are replayed; on
 * destroy the delegate and held calls are dropped and it unregisters itself. invoke and the
 * resume, stop and destroy handlers lock on this object, so calls and state changes never
 * interleave.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 生命周期管理类, 用于动态代理类的事件通知
 *
 */
public class CallbackMaid extends ActivityLifecycleCallbacksCompat implements InvocationHandler {
	
	private Activity mActivity;
	
	private Object mDelegate;
	
	private boolean mIsStoped = false;
	
	/**
	 * Held calls are keyed by the method's generic signature, so only the last call per method
	 * survives a stop: onResult("a") then onResult("b") leaves just the "b" call to replay.
	 */
	private Map<String, Action> mActions = new HashMap<String, CallbackMaid.Action>();
	
	/**
	 * Registers with the LIFECYCLE monitor at construction; only lifecycle events for the activity
	 * passed here change its state.
	 */
	public CallbackMaid(Object delegate, Activity activity){
		mDelegate = delegate;
		mActivity = activity;
		
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor)Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		synchronized (this) {
			// equals is answered here rather than by the delegate: two proxies are equal when
			// their handlers are equal, and any non-proxy argument is unequal.
			if ("equals".equals(method.getName())) {
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass())) {
					return Proxy.getInvocationHandler(proxy).equals(Proxy.getInvocationHandler(args[0]));
				} else {
					return false;
				}
			}

			// Once destroy has cleared the delegate, every call other than equals returns null.
			if (mDelegate == null) {
				return null;
			}

			// A held call returns null to its caller at once, and its arguments array is kept as
			// passed.
			if (mIsStoped) {
				mActions.put(method.toGenericString(), new Action(method, args));
				return null;
			} else {
				Object obj = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					try {
						android.os.Trace.beginSection(mDelegate.getClass().getName() + "." + method.getName());
						obj = method.invoke(mDelegate, args);
					} catch (InvocationTargetException e) {
						// The delegate's own exception reaches the caller, not the reflective wrapper.
						throw e.getCause();
					} finally {
						android.os.Trace.endSection();
					}
				} else {
					try {
						obj = method.invoke(mDelegate, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
				return obj;
			}
		}
	}

	class Action {
		public Method mMethod;
		public Object[] mArgs;

		public Action(Method method, Object[] args) {
			mMethod = method;
			mArgs = args;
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
				
				if(mActions.size() != 0){
					
					// Replays in the map's iteration order, not in the order the calls were made.
					Collection<Action> callbacks = mActions.values();
			         Iterator<Action> iterator = callbacks.iterator();

					while (iterator.hasNext()) {
						Action action = iterator.next();
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								try {
									android.os.Trace.beginSection(mDelegate.getClass().getName() + "."
											+ action.mMethod.getName());
									action.mMethod.invoke(mDelegate, action.mArgs);
								} finally {
									android.os.Trace.endSection();
								}
							} else {
								action.mMethod.invoke(mDelegate, action.mArgs);
							}
							// Removed only after a successful replay; a call that throws stays
							// held and is tried again on the next resume.
							iterator.remove();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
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
		// Under the lock that invoke holds, so a call from another thread sees the flag.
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
				mDelegate = null;
				mActivity = null;
				mActions.clear();
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
						.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
