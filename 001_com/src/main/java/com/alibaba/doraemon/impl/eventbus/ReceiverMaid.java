/*
 * Registers a proxy receiver for an app's BroadcastReceiver, either globally through the activity
 * or locally through LocalBroadcastManager, and ties its deliveries to that activity's lifecycle.
 * While the activity is stopped, received intents are held, the newest per action. On resume they
 * are delivered to the app receiver. On destroy the proxy is unregistered, held intents are
 * reported with EVENT_CLEAR and the app receiver is dropped. The constructor registers nothing;
 * start must be called to begin receiving.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ReceiverMaid extends ActivityLifecycleCallbacksCompat {
	private Activity mActivity;
	private BroadcastReceiver mDelegate;
	private boolean mIsLocalReceiver;
	private IntentFilter mFilter;
	private BroadcastReceiver mProxy;
	/**
	 * Held broadcasts are keyed by intent action, with DEFAULT_ACTION for an intent without one,
	 * so two intents with the same action received while stopped leave only the later one.
	 */
	private HashMap<String, Broadcast>  mToDeliverys = new HashMap<String, Broadcast>();
	private boolean mIsStoped = false;
	private static final String DEFAULT_ACTION = "default";
	public ReceiverMaid(Activity activity, BroadcastReceiver appReceiver,IntentFilter filter,boolean isLocalReceiver){
		mActivity = activity;
		mDelegate = appReceiver;
		mIsLocalReceiver = isLocalReceiver;
		mProxy = new ReceiverProxy();
		mFilter = filter;
	}
	
	/**
	 * The proxy is registered before the lifecycle callbacks, so a broadcast may arrive before any
	 * lifecycle event is seen; it is delivered at once, since the stop flag starts false.
	 */
	public void start(){
		if(mIsLocalReceiver){
			LocalBroadcastManager.getInstance(mActivity).registerReceiver(mProxy, mFilter);
		}else{
			mActivity.registerReceiver(mProxy,mFilter);
		}
		
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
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
			if(mActivity == activity){
				mIsStoped = false;
				if(mToDeliverys != null && mToDeliverys.size() > 0){
				
					Collection<Broadcast> broadcasts = mToDeliverys.values();
				    Iterator<Broadcast> iterator = broadcasts.iterator();
						
					// Delivers held intents in the map's order, with BEFORE and AFTER around each,
					// and removes each one after the app receiver returns.
					while(iterator.hasNext()){
						Broadcast broadcast = iterator.next();
						if(broadcast != null){
							EventButlerImpl.notifyEventMonitor(broadcast.mIntent, EventButlerImpl.EVENT_BEFORE);
							
							mDelegate.onReceive(broadcast.mContext, broadcast.mIntent);
							
							EventButlerImpl.notifyEventMonitor(broadcast.mIntent, EventButlerImpl.EVENT_AFTER);
							
							iterator.remove();
						}else{
							iterator.remove();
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
		if(mActivity == activity){
			mIsStoped = true;
		}
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			if(mActivity == activity){
				// Unregisters through mActivity before that field is cleared below, since the
				// global path needs the activity and the local one needs its context.
				if (mIsLocalReceiver){
					LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mProxy);
				}else{
					mActivity.unregisterReceiver(mProxy);
				}
				
				mDelegate = null;
				mActivity = null;
				
				if(mToDeliverys != null){
					if(mToDeliverys.size() > 0){
						Collection<Broadcast> broadcasts = mToDeliverys.values();
					    Iterator<Broadcast> iterator = broadcasts.iterator();

						while(iterator.hasNext()){
						
							Broadcast broadcast = iterator.next(); 
							if(broadcast != null){
								
								EventButlerImpl.notifyEventMonitor(broadcast.mIntent, EventButlerImpl.EVENT_CLEAR);
								iterator.remove();
							}else{
								iterator.remove();
							}
						}
					}
					mToDeliverys.clear();
				}
				
				mFilter = null;
				
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
	
	class Broadcast{
		public Context mContext;
		public Intent mIntent;
		
		public Broadcast(Context context, Intent intent){
			mContext = context;
			mIntent = intent;
		}
	}

	class ReceiverProxy extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// EVENT_START is reported for every received intent, even when the app receiver is
			// already gone and nothing else follows.
			EventButlerImpl.notifyEventMonitor(intent, EventButlerImpl.EVENT_START);
			
			synchronized (this) {
				if(mDelegate == null){
					return ;
				}
				// Adds the app receiver's class name under the com.alibaba.doraemon.RECEIVER
				// extra, which monitors see in every later stage for this intent.
				intent.putExtra("com.alibaba.doraemon.RECEIVER", mDelegate.getClass().getName());
				if (mIsStoped){
					if(intent != null && intent.getAction() != null){
						mToDeliverys.put(intent.getAction(), new Broadcast(context, intent));
					}else{
						mToDeliverys.put(DEFAULT_ACTION, new Broadcast(context, intent));
					}
				} else{
					EventButlerImpl.notifyEventMonitor(intent, EventButlerImpl.EVENT_BEFORE);
					
					mDelegate.onReceive(context, intent);
					
					EventButlerImpl.notifyEventMonitor(intent, EventButlerImpl.EVENT_AFTER);
				}
			}
		}
	}
}
