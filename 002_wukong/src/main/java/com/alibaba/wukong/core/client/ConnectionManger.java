/*
 * Keeps one connection pool per domain for the whole process, each created on first request with
 * the current pool size as its maximum. Connections flagged bad are parked in a timeout cache for
 * five seconds. When an entry expires, its handler passes the connection to its pool's
 * returnBadConn, which closes it and frees a slot. Good connections go straight back to their
 * pool.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.wukong.core.cache.TimeoutCache;
import com.alibaba.wukong.core.cache.TimeoutHandler;

import java.util.HashMap;
import java.util.Map;

public class ConnectionManger {
	private Map<String,ConnectionPool> mPoolMap;
	private TimeoutCache<Integer,ClientConnection>mBadConnecions;
	private static final int CONN_EXCEPTION_CACHE_TIMEOUT = 5*1000; 
	private static final int CONN_CACHE_SIZE = 1024;
	/**
	 * Read only when a pool is created, so setPoolSize affects only pools made after the call.
	 */
	private int mPoolSize = 2;

	private static ConnectionManger mInstance = null;

	/**
	 * Lazy creation is synchronized, so two first calls at once share one instance.
	 */
	public static synchronized ConnectionManger getInstance() {
		if (null == mInstance) {
			mInstance = new ConnectionManger();
		}
		return mInstance;
	}

	private ConnectionManger() {
		mPoolMap = new HashMap<String, ConnectionPool>();
		
		TimeoutHandler timeoutListener = new TimeoutHandler<Integer, ClientConnection>() { 
			@Override
			public void timeout(Integer connId, ClientConnection conn, long inTime) {
				returnBadConn(conn);
			}
		};

		mBadConnecions = new TimeoutCache<Integer, ClientConnection>("BadConnecions",CONN_CACHE_SIZE,CONN_EXCEPTION_CACHE_TIMEOUT,timeoutListener);
	}
	
	

	public synchronized void setPoolSize(int size){
		mPoolSize = size;
	}
	
	public synchronized void deleteBadnConn(ClientConnection conn){
		if ( conn != null){
			// Keyed by connection id; the connection is not closed here, only after the
			// five-second timeout fires.
			mBadConnecions.put(conn.getConnectId(),conn);
		}
	}
	
	public ClientConnection getConnection(String domain,int timeout,int type) {
		ConnectionPool  pool;
		synchronized(mPoolMap){
			pool = mPoolMap.get(domain);
			if ( null == pool ) {
				pool = new ConnectionPool(domain,timeout, type,mPoolSize);
				mPoolMap.put(domain,pool);
			}
		}
		// wait for a free connection outside the map's lock, so that returnConn can get in
		return pool.getConnection();
	}
	
	public synchronized void returnConn(ClientConnection conn){
		synchronized(mPoolMap){
			ConnectionPool pool = mPoolMap.get(conn.getWebDomain());
			if ( pool != null ) {
				pool.returnConn(conn);
			} else {
				// With no pool for the domain, the connection is only logged and dropped.
				System.out.println("ConnectionManger returnConn "+conn.getWebDomain());
			}
		}
	}
	
	public synchronized void returnBadConn(ClientConnection conn){
		synchronized(mPoolMap){
			ConnectionPool pool = mPoolMap.get(conn.getWebDomain());
			if ( pool != null ) {
				pool.returnBadConn(conn);
			} 
		}
	}
}
