/*
 * Wraps an InputStreamRequest in a request object that moves through the states Composing,
 * Waiting, Triggered, Started, RequestFinsh and Completed, driven by the shared Volley queue.
 * start hands the request to the queue, which later calls execute, trigger, launch and deliver on
 * its own threads. launch picks a network or local-file dispatcher from the URL scheme. The inner
 * request's listeners turn results into a Response that is passed to the queue and then posted to
 * the ResponseReceiver. Pause, resume and cancel act either per request or per named group, and
 * static methods fan statistics out to a listener list shared by every request.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.RequestStatisticsListener;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.threadpool.Thread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Setters write straight into the wrapped InputStreamRequest and return this so they can be
 * chained; the methods the queue threads call are synchronized on the instance.
 */
public abstract class RequestClient implements Request {

	/**
	 * Shared by all instances and guarded by locking on the list itself in register, unregister
	 * and every notify method.
	 */
	static List<RequestStatisticsListener> sStatisticsListeners = new ArrayList<RequestStatisticsListener>();

	/**
	 * Kept in the order groups were added; the group-wide calls below act only on the last entry.
	 */
	private List<String> mGroups = new ArrayList<String>();

	/**
	 * Keyed by int; getTag returns null for a key that was never set.
	 */
	private final SparseArray<Object> mTags = new SparseArray<Object>();

	private RequestState mState = RequestState.Composing;

	protected Response mResponse = null;

	private InputStreamRequest mRequest = null;

	private ResponseReceiver mReceiver = null;

	private Priority mPrority;

	private boolean mIsPaused = false;

	/**
	 * When true, launch and trigger go ahead even while the request is paused.
	 */
	private boolean mBinded2SomeReq = false;

	private boolean mIsCancel;

	private boolean mIsHugeDownload = false;

	private String mPerfTag = "";

	private Thread mRunThread;

	private Thread mTriggerThread;

	private Thread mDeliverThread;

	private Thread mStartThread;

	/**
	 * Created on first pause; the request itself pauses only once every group it belongs to is in
	 * this list.
	 */
	private List<String> mPausedGroup;

	private boolean mIsReadCacheOnly = false;

	enum RequestState {
		/**
		 * getState returns the ordinal, so this order is visible outside: Composing is 0 and
		 * Completed is 5.
		 */
		Composing, Waiting, Triggered, Started, RequestFinsh, Completed
	}

	@Override
	public synchronized void start() {
		// Only a request still in Composing is queued; once Waiting is set, later calls return
		// here.
		if (mState != RequestState.Composing) {
			return;
		}

		Volley.instance(null).queue().execute(this);

		// A null or empty URL is reported through the delivery, and the method returns before the
		// receiver hears of the start.
		if (TextUtils.isEmpty(mRequest.getUrl())) {
			Volley.instance(null).delivery().postError(mRequest, new VolleyError("request url is null !"));
			return;
		}

		if (mReceiver != null) {
			mReceiver.onRequestStarted(this);
		}

		mState = RequestState.Waiting;
	}

	/**
	 * The queue records its executing thread here so that cancel can stop it.
	 */
	protected synchronized void execute(Thread thread) {
		mStartThread = thread;
	}

	protected synchronized void launch(Thread thread) {
		// Saved before the pause check so that resume can call launch again with the same thread.
		mRunThread = thread;
		if (mIsCancel || (mIsPaused && !mBinded2SomeReq)) {
			return;
		}
		thread.start(new Runnable() {
			@Override
			public void run() {
				Volley volley = Volley.instance(null);
				String url = mRequest.getUrl();
				if (!TextUtils.isEmpty(url)) {
					String lowerUrl = url.toLowerCase();
					if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
						new NetworkDispatcher(mRequest, RequestClient.this, volley.network(), volley.cache(), volley.delivery()).run();
					} else if (lowerUrl.startsWith("file://") || lowerUrl.startsWith("/")) {
						new LocalFileDispatcher(mRequest, volley.delivery()).run();
					} else {
						volley.delivery().postError(mRequest, new VolleyError("scheme is not support !"));
					}
				} else {
					volley.delivery().postError(mRequest, new VolleyError("request url is null !"));
				}
			}
		});
		// Set as soon as the runnable is handed to the thread, not when dispatch ends.
		mState = RequestState.Started;
	}

	protected synchronized void trigger(Thread thread) {
		// Saved even when paused so that resume can re-run this step from Waiting.
		mTriggerThread = thread;
		if (mIsCancel || (mIsPaused && !mBinded2SomeReq)) {
			return;
		}
		mTriggerThread.start(new Runnable() {

			@Override
			public void run() {
				Volley.instance(null).queue().launch(RequestClient.this);
			}
		});
		mState = RequestState.Triggered;
	}

	/**
	 * The response must be stored before deliver, because the posted runnable reads mResponse.
	 */
	protected void deliverWithResponse(Thread thread, Response response) {
		mResponse = response;
		deliver(thread);
	}

	protected synchronized void deliver(Thread thread) {
		mDeliverThread = thread;
		// Unlike launch and trigger, a pause blocks delivery even when the request is bound to
		// another request.
		if (mIsPaused || mIsCancel) {
			return;
		}
		mDeliverThread.start(new Runnable() {

			@Override
			public void run() {
				Volley instance = Volley.instance(null);
				instance.delivery().postResponse(mRequest, new Runnable() {

					@Override
					public void run() {
						// The body stream is closed in finally, even if the receiver throws, so a
						// receiver must read the body inside onRequestFinsh.
						try {
							if (null != mReceiver && !isCanceled()) {
								mReceiver.onRequestFinsh(RequestClient.this, mResponse);
							}
						} finally {
							if (null != mResponse) {
								RequestInputStream stream = mResponse.getResponseBody();
								if (null != stream) {
									try {
										stream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});
				// The queue is told delivery is done right after the runnable is posted.
				instance.queue().deliverFinsh(RequestClient.this);
			}
		});
		mState = RequestState.Completed;
	}

	/**
	 * Binding resumes the step that was held back, which then runs despite any pause because
	 * launch and trigger ignore mIsPaused while bound.
	 */
	protected void bind2Request(boolean binded) {
		mBinded2SomeReq = binded;
		if (binded) {
			resume();
		}
	}

	/**
	 * The constructor wires both listeners of the inner request so that success and failure each
	 * end in sendResponse.
	 */
	protected RequestClient() {
		mRequest = new InputStreamRequest();
		mRequest.setRequest(this);
		mRequest.setTag(mPerfTag);
		mRequest.setErrorListener(new VolleyResponse.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				// A failure becomes a Response with the error's status code, or 0 when there was
				// no network response, and with null headers and body and a length of 0.
				Response res = new Response() {

					@Override
					public boolean isSuccess() {
						return false;
					}

					@Override
					public String getErrorDescription() {
						return error.getLocalizedMessage();
					}

					@Override
					public int getStatusCode() {
						return error.networkResponse == null ? 0 : error.networkResponse.statusCode;
					}

					@Override
					public Map<String, String> getResponseHeaders() {
						return null;
					}

					@Override
					public String getResponseHeader(String name) {
						return null;
					}

					@Override
					public RequestInputStream getResponseBody() {
						return null;
					}

					@Override
					public long dataLength() {
						return 0;
					}
				};
				sendResponse(res);
			}
		});
		mRequest.setListener(new VolleyResponse.Listener<RequestInputStream>() {

			@Override
			public void onResponse(final int statusCode, final RequestInputStream response, final long length, final Map<String, String> headers) {
				Response res = new Response() {

					@Override
					public boolean isSuccess() {
						return true;
					}

					@Override
					public String getErrorDescription() {
						return null;
					}

					@Override
					public int getStatusCode() {
						return statusCode;
					}

					@Override
					public Map<String, String> getResponseHeaders() {
						return headers;
					}

					@Override
					public String getResponseHeader(String name) {
						// Looks the name up exactly as given and returns null when there are no
						// headers or the name is absent.
						return null == headers ? null : (headers.containsKey(name) ? headers.get(name) : null);
					}

					@Override
					public RequestInputStream getResponseBody() {
						return response;
					}

					@Override
					public long dataLength() {
						return length;
					}

				};
				sendResponse(res);
			}

			@Override
			public void onProgressChange(long totalSize, long downloadSize) {
				// Progress goes straight to the receiver with no cancel or pause check.
				if (mReceiver != null) {
					mReceiver.onProgressChange(RequestClient.this, totalSize, downloadSize);
				}
			}
		});
	}

	/**
	 * Not synchronized; it records the result and lets the queue decide when deliver runs.
	 */
	private void sendResponse(Response response) {
		mState = RequestState.RequestFinsh;
		mResponse = response;
		Volley.instance(null).queue().onRequestFinished(this);
	}

	@Override
	public synchronized boolean cancel(boolean isInterruptHttpConn) {
		if (mIsCancel) {
			return true;
		}
		mIsCancel = true;
		if (null != mStartThread) {
			mStartThread.cancel(isInterruptHttpConn);
		}
		if (null != mTriggerThread) {
			mTriggerThread.cancel(isInterruptHttpConn);
		}
		if (null != mDeliverThread) {
			mDeliverThread.cancel(isInterruptHttpConn);
		}
		if (null != mRunThread) {
			mRunThread.cancel(isInterruptHttpConn);
		}
		Volley.instance(null).queue().cancelRequest(this);
		// Only an interrupting cancel also cancels the inner request.
		if (isInterruptHttpConn) {
			mRequest.cancel();
		}
		return true;
	}

	@Override
	public boolean isCanceled() {
		return mIsCancel;
	}

	@Override
	public Request setRequestUrl(String url) {
		mRequest.setUrl(url);
		return this;
	}

	@Override
	public Request setRequestParam(String key, String value) {
		mRequest.addRequestParams(key, value);
		return this;
	}

	@Override
	public Request setRequestParams(Map<String, String> params) {
		mRequest.addReqeustParams(params);
		return this;
	}

	@Override
	public Request setRequestBody(byte[] body) {
		mRequest.setRequestBody(body);
		return this;
	}

	@Override
	public Request setRequestPolicy(RetryPolicy policy) {
		mRequest.setRetryPolicy(policy);
		return this;
	}

	@Override
	public boolean isCacheable() {
		return mRequest.shouldCache();
	}

	@Override
	public Request setCacheable(boolean willCache) {
		mRequest.setShouldCache(willCache);
		return this;
	}

	public void setMethod(int method) {
		mRequest.setMethod(method);
	}

	@Override
	public Request setPriority(Priority prority) {
		mPrority = prority;
		return this;
	}

	@Override
	public Request setTag(int key, Object tag) {
		mTags.put(key, tag);
		return this;
	}

	@Override
	public Object getTag(int key) {
		return mTags.get(key, null);
	}

	@Override
	public void addReqest2Group(String group) {
		// Group membership is frozen once the request is canceled or has a result.
		if (mIsCancel || mState == RequestState.Completed || mState == RequestState.RequestFinsh) {
			return;
		}
		if (!mGroups.contains(group)) {
			mGroups.add(group);
			// While Composing only the local list changes; after start, the queue's group index is
			// updated as well.
			if (mState != RequestState.Composing) {
				Volley.instance(null).queue().addRequest2Group(this, group);
			}
		}
	}

	protected List<String> getGroups() {
		return mGroups;
	}

	@Override
	public void removeReqFromGroup(String group) {
		if (mIsCancel || mState == RequestState.Completed || mState == RequestState.RequestFinsh) {
			return;
		}
		if (mGroups.remove(group) && mState != RequestState.Composing) {
			Volley.instance(null).queue().removeRequestFromGroup(this, group);
		}
		// A group that is left is also dropped from the paused list, so the counts in
		// pauseReqInGroup stay comparable.
		if (null != mPausedGroup) {
			mPausedGroup.remove(group);
		}
	}

	/**
	 * With groups [a, b], pausing a makes the paused list size 1, which is not 2, so nothing
	 * happens; pausing b as well makes it 2 and the request pauses.
	 */
	protected void pauseReqInGroup(String group) {
		if (!mGroups.contains(group)) {
			return;
		}
		if (null == mPausedGroup) {
			mPausedGroup = new ArrayList<String>();
		}
		if (!mPausedGroup.contains(group)) {
			mPausedGroup.add(group);
			if (mGroups.size() == mPausedGroup.size()) {
				pauseRequset();
			}
		}
	}

	/**
	 * Returns true only when the last group is removed and the request is canceled; in [a, b],
	 * canceling a returns false and the request keeps running for b.
	 */
	protected boolean cancelReqInGroup(String group, boolean isInterruptHttpConn) {
		if (!mGroups.remove(group)) {
			return false;
		}
		if (mGroups.size() == 0) {
			cancel(isInterruptHttpConn);
			return true;
		}
		return false;
	}

	/**
	 * Resuming any one group resumes the whole request, even if other groups are still paused.
	 */
	protected void resumeReqInGroup(String group) {
		if (!mGroups.contains(group)) {
			return;
		}
		if (null == mPausedGroup) {
			return;
		}
		mPausedGroup.remove(group);
		resumeRequest();
	}

	@Override
	public void cancelGroupRequest(boolean isInterruptHttpConn) {
		// A request in no group has no group to act on.
		if (mGroups.isEmpty()) {
			return;
		}
		// Only the most recently added group is affected; earlier groups are left alone.
		Volley.instance(null).queue().cancelRequestsInGroup(mGroups.get(mGroups.size() - 1), isInterruptHttpConn);
	}

	@Override
	public void pauseGroupRequset() {
		if (mGroups.isEmpty()) {
			return;
		}
		Volley.instance(null).queue().pauseRequestInGroup(mGroups.get(mGroups.size() - 1));
	}

	@Override
	public void resumeGroupRequest() {
		if (mGroups.isEmpty()) {
			return;
		}
		Volley.instance(null).queue().resumeRequestsInGroup(mGroups.get(mGroups.size() - 1));
	}

	@Override
	public void setUrlRewriter(UrlRewriter urlRewriter) {
		// Sets the rewriter on the shared Volley instance, not just on this request.
		Volley.instance(null).setUrlRewriter(urlRewriter);
	}

	@Override
	public synchronized void pauseRequset() {
		mIsPaused = true;
	}

	@Override
	public synchronized void resumeRequest() {
		// Nothing to do for a canceled request or one that is not paused.
		if (mIsCancel || !mIsPaused) {
			return;
		}
		mIsPaused = false;
		resume();
	}

	/**
	 * Re-runs the step that the pause held back, using the thread saved by that step; Composing,
	 * Started and Completed need nothing.
	 */
	public void resume() {
		switch (mState) {
		case Triggered:
			// The request was triggered, but launch returned before starting the dispatch, so it
			// runs again on the saved thread.
			if (mRunThread != null) {
				launch(mRunThread);
			}
			break;
		case Waiting:
			if (mTriggerThread != null) {
				trigger(mTriggerThread);
				break;
			}
			// without a trigger thread, fall through to delivery
		case RequestFinsh:
			// Delivery runs only if the queue has already called deliver and saved its thread.
			if (mDeliverThread != null) {
				deliver(mDeliverThread);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Request markHugeDownload() {
		mIsHugeDownload = true;
		return this;
	}

	@Override
	public boolean isHugeDownload() {
		return mIsHugeDownload;
	}

	@Override
	public Request setPerfTag(String tag) {
		mPerfTag = tag;
		// Keeps the inner request's tag in step with the perf tag.
		if (null != mRequest) {
			mRequest.setTag(mPerfTag);
		}
		return this;
	}

	@Override
	public String getCacheKey() {
		return mRequest.getCacheKey();
	}

	@Override
	public Request setReadCacheOnly(boolean isReadCacheOnly) {
		// Ignored once the request has left Composing.
		if (mState == RequestState.Composing) {
			mIsReadCacheOnly = isReadCacheOnly;
		}
		return this;
	}

	@Override
	public boolean isReadCacheOnly() {
		return mIsReadCacheOnly;
	}

	@Override
	public Request setCacheKey(String key) {
		mRequest.setCacheKey(key);
		return this;
	}

	@Override
	public Request setResponseReceiver(ResponseReceiver receiver) {
		mReceiver = receiver;
		return this;
	}

	@Override
	public String getRequestUrl() {
		return mRequest.getUrl();
	}

	@Override
	public Request setCacheClient(CacheClient client) {
		mRequest.setCacheClient(client);
		return this;
	}

	@Override
	public Priority getPriority() {
		return mPrority;
	}

	@Override
	public void registerStatisticsListener(RequestStatisticsListener listener) {
		// A null listener is ignored rather than added.
		if (null != listener) {
			synchronized (sStatisticsListeners) {
				sStatisticsListeners.add(listener);
			}
		}
	}

	@Override
	public void unregisterStatisticsListener(RequestStatisticsListener listener) {
		synchronized (sStatisticsListeners) {
			sStatisticsListeners.remove(listener);
		}
	}

	/**
	 * Returns the RequestState ordinal, from 0 for Composing to 5 for Completed.
	 */
	public int getState() {
		return mState.ordinal();
	}

	/**
	 * Listeners are called while the list lock is held, so a callback must not register or
	 * unregister, because the list is being iterated.
	 */
	public static void notifyTrafficState(long txDataLen, long rxDataLen, String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onRequestTraffic(txDataLen, rxDataLen, url, tag);
				}
			}
		}
	}

	/**
	 * Reports a successful result's data length and time to each listener, under the same lock as
	 * the other notify methods.
	 */
	public static void notifyResultSuccess(long resultDataLen, long time, String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onRequestSuccess(resultDataLen, time, url, tag);
				}
			}
		}
	}

	/**
	 * Passes the HTTP error code, duration and error message to each listener.
	 */
	public static void notifyResultFailed(long httpErrCode, long duration, String url, String perfTag, String errMsg) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onRequestFailed(httpErrCode, duration, url, perfTag, errMsg);
				}
			}
		}
	}

	/**
	 * Reports a cache hit to each listener, under the list lock.
	 */
	public static void notifyHitCacheSuccess(String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onHitCacheSuccess(url, tag);
				}
			}
		}
	}

	/**
	 * Reports a cache miss or failed cache read to each listener.
	 */
	public static void notifyHitCacheFailed(String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onHitCacheFailed(url, tag);
				}
			}
		}
	}

	/**
	 * Signals the start of a request to each listener, keyed by URL and tag.
	 */
	public static void notifyRequestStart(String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onRequestStart(url, tag);
				}
			}
		}
	}

	/**
	 * Signals the end of a request, the partner of notifyRequestStart, to each listener.
	 */
	public static void notifyRequestEnd(String url, String tag) {
		synchronized (sStatisticsListeners) {
			if (sStatisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : sStatisticsListeners) {
					listener.onRequestEnd(url, tag);
				}
			}
		}
	}

}
