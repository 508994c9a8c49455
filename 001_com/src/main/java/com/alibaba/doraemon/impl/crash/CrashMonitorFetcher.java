/*
 * Supplies a crash monitor: init creates one CrashMonitorImpl on its first call and keeps it after
 * that, and getArtifact returns null before init.
 */
package com.alibaba.doraemon.impl.crash;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class CrashMonitorFetcher implements ArtifactFetcher{
	
	private CrashMonitorImpl mCrashMonitor;
	
	@Override
	public Object getArtifact() {
		return mCrashMonitor;
	}

	@Override
	public void init(Context context) {
		if(mCrashMonitor == null)
			mCrashMonitor = new CrashMonitorImpl();
	}
}
