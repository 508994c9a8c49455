/*
 * Keeps the current IP addresses of one domain in a timeout cache keyed by the address itself.
 * Each entry expires after thirty seconds, and the expiry handler resolves the domain again and
 * stores the result, so the cache refreshes itself. getIp picks a random cached address and
 * resolves directly only when the cache is empty.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.wukong.core.cache.TimeoutCache;
import com.alibaba.wukong.core.cache.TimeoutHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DnsResolve {

	private static final int DNS_CACHE_SIZE = 1024;
	private static final int DNS_CACHE_TIMEOUT = 30* 1000;
	
	private TimeoutCache<String, String> mDnsCache;
	private String mWebDomain;

	public DnsResolve(String domain) {
		mWebDomain = domain;
		TimeoutHandler timeoutListener = new TimeoutHandler<String,String>() {
			@Override
			public void timeout(String key, String ip, long inTime) {
				mDnsCache.remove(key);
				
				String newIp = resolve();
				mDnsCache.put(newIp, newIp);
			}
		};
		mDnsCache = new TimeoutCache<String, String>("DnsCache",DNS_CACHE_SIZE, DNS_CACHE_TIMEOUT, timeoutListener);
		
		String ip = resolve();
		if ( ip != null ) mDnsCache.put(ip, ip);
	}
		
	private String resolve() {
		// A literal IPv4 address, or any string with a colon, is returned unchanged without a
		// lookup; a failed lookup yields null.
		if (!isIP(mWebDomain) && mWebDomain.indexOf(":") == -1) {
				InetAddress address = null;
				try {
					address = InetAddress.getByName(mWebDomain);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					System.out.println("获取失败");
				}
				if (address != null) {
					return address.getHostAddress();
				}
		} else {
			return mWebDomain;
		}
		return null;
	}
	
	public String getIp() {
		String ip = mDnsCache.randomGet();
		
		if ( null == ip) {	
			ip = resolve();
			mDnsCache.put(ip, ip);
		}	
		return ip;
	}
	
	private boolean isIP(String addr) {
		if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
			return false;
		}

		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

		Pattern pat = Pattern.compile(rexp);

		Matcher mat = pat.matcher(addr);

		// the whole string must be the address, so a host name holding a dotted quad is resolved
		return mat.matches();

	}

}
