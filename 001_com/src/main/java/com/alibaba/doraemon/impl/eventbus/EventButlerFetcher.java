/*
 * Supplies the event butler: each init call builds a fresh EventButlerImpl that replaces any
 * earlier one, and getArtifact returns null before init.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.eventbus.EventButler;

public class EventButlerFetcher implements ArtifactFetcher{
	
	private EventButler mEventButler;
	
	@Override
	public Object getArtifact() {
		return mEventButler;
	}

	@Override
	public void init(Context context) {
		mEventButler = new EventButlerImpl();
	}
}
