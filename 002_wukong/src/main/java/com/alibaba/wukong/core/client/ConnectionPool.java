/*
 * Holds reusable client connections for one domain. Idle connections sit in a timeout cache.
 * getConnection takes a random idle one, opens a new one while the opened count is below the
 * maximum, or else waits and retries. returnConn puts a connection back and wakes one waiter,
 * while returnBadConn closes it, lowers the count and wakes a waiter. Idle entries older than
 * sixty seconds are passed to returnBadConn by the cache's handler, and every change to the cache
 * and count happens under mConnectObj.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.wukong.core.cache.TimeoutCache;
import com.alibaba.wukong.core.cache.TimeoutHandler;

public class ConnectionPool {

	private static final int CONN_CACHE_SIZE = 1024;
	private static final int CONN_NORMAL_CACHE_TIMEOUT = 60 * 1000;
	private int MAX_POOL_SIZE = 5;
	private int MIN_POOL_SIZE = 2;

	private TimeoutCache<Integer, ClientConnection> mNormalConnections;
	/**
	 * Counts connections opened by getConnection and not yet returned as bad; it caps new ones at
	 * MAX_POOL_SIZE.
	 */
	private Integer mCurConnNum;
	private Object mConnectObj = new Object();

	private DnsResolve mDnsUtil;
	private String mWebDomain;
	private int mTimeout;
	private int mConnType;

	public ConnectionPool(String domain, int timeout, int type, int poolSize) {
		mWebDomain = domain;
		mCurConnNum = 0;
		mTimeout = timeout;
		mConnType = type;

		MAX_POOL_SIZE = poolSize;

		TimeoutHandler timeoutListener = new TimeoutHandler<Integer, ClientConnection>() {
			@Override
			public void timeout(Integer connId, ClientConnection conn, long inTime) {
				returnBadConn(conn);
			}
		};

		mNormalConnections = new TimeoutCache<Integer, ClientConnection>(
				"NormalConnections", CONN_CACHE_SIZE,
				CONN_NORMAL_CACHE_TIMEOUT, timeoutListener);

		mDnsUtil = new DnsResolve(mWebDomain);

		// Opens MIN_POOL_SIZE connections up front; one that fails to init is dropped without
		// notice.
		for (int i = 0; i < MIN_POOL_SIZE; ++i) {
			ClientConnection conn;
			String ipAddrStr = mDnsUtil.getIp();
			conn = new ClientConnection(mWebDomain, ipAddrStr, mConnType,
					mTimeout);
			try {
				conn.init();
				mNormalConnections.put(conn.getConnectId(), conn);
			} catch (Exception ex) {
			}
		}
	}

	public ClientConnection getConnection() {
		while (true) {
			synchronized (mConnectObj) {
				ClientConnection conn = mNormalConnections.randomFetch();
				if (conn != null) {
					return conn;
				} else if (mCurConnNum < MAX_POOL_SIZE) {
					conn = new ClientConnection(mWebDomain, mDnsUtil.getIp(),
							mConnType, mTimeout);
					try {
						conn.init();
						++mCurConnNum;
						return conn;
					} catch (Exception e1) {
						conn.closeConnection();
					}
				}
				try {
					// The timed wait rechecks every 100 ms even if no notify arrives.
					mConnectObj.wait(100);
				} catch (InterruptedException e) {
					// the caller is cancelled: keep its interrupt and stop waiting
					Thread.currentThread().interrupt();
					throw new IllegalStateException("interrupted while waiting for a connection");
				}
			}
		}
	}

	public void returnConn(ClientConnection conn) {
		synchronized (mConnectObj) {
			mNormalConnections.put(conn.getConnectId(), conn);
			mConnectObj.notify();
		}
	}

	public void returnBadConn(ClientConnection conn) {
		synchronized (mConnectObj) {
			conn.closeConnection();
			--mCurConnNum;
			mConnectObj.notify();
		}
	}
}
