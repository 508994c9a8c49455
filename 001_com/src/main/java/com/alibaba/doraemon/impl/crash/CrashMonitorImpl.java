/*
 * Collects crash handlers and runs them when a thread dies of an uncaught exception. The first
 * non-null registration installs this object as the process-wide default handler and remembers the
 * previous one. On a crash, each registered handler runs in registration order, then the previous
 * default handler, all under the list's lock.
 */
package com.alibaba.doraemon.impl.crash;

import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

public class CrashMonitorImpl implements CrashMonitor, UncaughtExceptionHandler {

	/**
	 * Static, so every instance shares one handler list and its lock.
	 */
	private static final List<CrashHandler> mCrashHandlers = new ArrayList<CrashHandler>();

	private UncaughtExceptionHandler mDefultExceptionHandler;
	
	private boolean mInited = false;

	protected CrashMonitorImpl() {
	}
	
	@Override
	public void registerCrashHandler(CrashHandler crashHandler) {
		if (crashHandler == null) {
			return;
		}

		synchronized (mCrashHandlers) {
			
			if(!mInited){
				mDefultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
				//设置当前异常捕获对象为系统默认
				Thread.setDefaultUncaughtExceptionHandler(this);
				mInited = true;
			}
			
			mCrashHandlers.add(crashHandler);
		}
	}

	@Override
	public void unregisterCrashHandler(CrashHandler crashHandler) {
		if (crashHandler == null) {
			return;
		}

		synchronized (mCrashHandlers) {
			mCrashHandlers.remove(crashHandler);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		synchronized (mCrashHandlers) {
			// A handler that throws ends this loop, so later handlers and the previous default
			// handler are skipped.
			for (CrashHandler crashHandler : mCrashHandlers) {
				
				crashHandler.onCaughtCrash(t,e);
			}
			//使用系统的默认异常处理类
			if(null != mDefultExceptionHandler){
				mDefultExceptionHandler.uncaughtException(t, e);
			}
		}
	}
}
