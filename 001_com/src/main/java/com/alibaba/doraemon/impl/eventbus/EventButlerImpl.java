/*
 * Wraps app callbacks, broadcast receivers and handler callbacks so that their events follow an
 * activity's lifecycle, and each wrapper holds events while the activity is stopped. The wrappers
 * report each event's stages to the monitors registered here through notifyEventMonitor, using the
 * four stage constants.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.eventbus.EventButler;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventButlerImpl implements EventButler {
	
	/**
	 * Stage codes for notifyEventMonitor: START when an event is posted or received, BEFORE and
	 * AFTER around running it, and CLEAR when a held event is discarded on destroy.
	 */
	public static final int EVENT_START = 1;
	public static final int EVENT_BEFORE = 2;
	public static final int EVENT_AFTER = 3;
	public static final int EVENT_CLEAR = 4;

	/**
	 * The returned proxy implements only interface_clazz and is loaded through appCallback's class
	 * loader, so that loader must see the interface; a null appCallback throws
	 * NullPointerException.
	 */
	@Override
	public <T> T newCallback(Object appCallback, Class<T> interface_clazz, Activity activity) {
		
		// 构造一个动态代理， 以后以这个代理返回给应用调用
		return (T) Proxy.newProxyInstance(appCallback.getClass().getClassLoader(), // 通过应用的回调拿到一个有效的classLoader
				new Class<?>[] { interface_clazz }, // 动态代理的接口
				new CallbackMaid(appCallback, activity));
	}
	
	/**
	 * Registration happens inside start, through the activity itself; the local variant differs
	 * only in using LocalBroadcastManager.
	 */
	@Override
	public void registerReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter) {
        //生命周期管理
		new ReceiverMaid(activity, appReceiver, filter, false).start();
	}
	
	@Override
	public void registerLocalReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter) {
		//生命周期管理
		new ReceiverMaid(activity, appReceiver, filter, true).start();
	}
	@Override
	public Handler newHandler(Handler.Callback appCallback, Activity activity, Looper looper) {
        //生命周期管理
		return new HandlerMaid(activity, appCallback, looper).toHandler();
	}
	
	/**
	 * Static and shared by all instances; the copy-on-write list lets monitors be added or removed
	 * while a notification walks its snapshot.
	 */
	private static List<EventMonitorTask> sEventMonitors = new CopyOnWriteArrayList<EventMonitorTask>();
	
	@Override
	public void registerEventMonitor(EventMonitorTask monitorTask) {
		sEventMonitors.add(monitorTask);
	}
	
	@Override
	public void unregisterEventMonitor(EventMonitorTask monitorTask) {
		sEventMonitors.remove(monitorTask);
	}	
	
	static void notifyEventMonitor(Object object, int stage) {
		// Monitors are notified newest first, from a snapshot, so one removed meanwhile cannot
		// move the indexes. Unknown stage values notify nobody.
		Object[] monitors = sEventMonitors.toArray();
		for(int i = monitors.length - 1; i >= 0; i--){
			
			EventMonitorTask monitorTask = (EventMonitorTask) monitors[i];
			
			if(stage == EventButlerImpl.EVENT_BEFORE){
				monitorTask.onBeforeEventExecute(object);
				
			}else if(stage == EventButlerImpl.EVENT_AFTER){
				monitorTask.onAfterEventExecute(object);
				
			}else if(stage == EventButlerImpl.EVENT_START){
				monitorTask.onEventStart(object);
				
			}else if(stage == EventButlerImpl.EVENT_CLEAR){
				monitorTask.onEventClear(object);
			}
		}
	}
}
