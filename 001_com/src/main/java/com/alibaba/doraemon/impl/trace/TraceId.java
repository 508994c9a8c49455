/*
 * Keeps a per-thread trace ID and a shared map from trace IDs to TraceIdReference objects,
 * creating references on demand. getTraceIdRef resolves an explicit ID first, then the calling
 * thread's ID. If both are empty, it creates a new ID with generateTraceId and binds it to the
 * thread. New IDs join a prefix, the current time and a wrapping sequence counter, with each
 * number Base62-encoded.
 */
package com.alibaba.doraemon.impl.trace;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.Base62;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * traceId(追踪id),是用于追踪多线程之间的相互联系
 * 使用sTraceIdRefs Map缓存traceId对应的引用对象
 */
public class TraceId {

    private static final String TAG = "TraceId";

    /**
     * 当前线程的traceId
     */
    public static final ThreadLocal<String> sTraceId = new ThreadLocal<String>();

    /**
     * A synchronized map; this class adds entries but never removes them.
     */
    protected static Map<String,TraceIdReference> sTraceIdRefs = Collections.synchronizedMap(new HashMap<String,TraceIdReference>());

    //traceid序列号
    private static Integer sSequenceId = 0;

    /**
     * 获取traceId的引用准备traceId的操作,所有traceId操作前都要先获取引用
     * 如果传递了traceid，则代表外部已经有对应的traceId，因此需要直接获取引用
     * @param traceId 外部传递的traceid
     * @param businessId 生成新traceId时使用的前缀
     * @return TraceIdReference对象
     */
    public synchronized static TraceIdReference getTraceIdRef(String traceId,String businessId){
        // With an empty explicit ID, falls back to the thread's ID. If that is also empty, creates
        // a new ID and stores it in both the thread-local and the map.
        if(TextUtils.isEmpty(traceId)) {
            //如果threadlocal里面被意外清理，需要重新设置。
            traceId = TraceId.sTraceId.get();
            if(TextUtils.isEmpty(traceId)){
                //原则不应该进入
                traceId = generateTraceId(businessId);
                TraceId.setThreadTraceId(traceId);
                TraceIdReference  ref = new TraceIdReference(traceId);
                sTraceIdRefs.put(traceId,ref);
                return ref;
            }else{
                //原则不应该进入
                TraceIdReference ref = sTraceIdRefs.get(traceId);
                if(ref == null){
                    DoraemonLog.e(TAG,"an thread has traceid,but cache loss it");
                    ref = new TraceIdReference(traceId);
                    sTraceIdRefs.put(traceId,ref);
                }
                return ref;
            }
        } else {
            // An explicit ID is registered the first time it is seen and does not change the
            // calling thread's ID.
            TraceIdReference ref = sTraceIdRefs.get(traceId);
            if(ref == null){
                ref = new TraceIdReference(traceId);
                sTraceIdRefs.put(traceId,ref);
            }
            return ref;
        }
    }


    /**
     * 生成格式化的TraceId,规则：前缀+当前系统时间+自增的系列化值
     * @param prefix traceId前缀
     * @return 生成的traceId
     */
    private static String generateTraceId(String prefix) {
        int id = 0;
        synchronized (sSequenceId) {
            // The counter yields 1 through 3844; the call after it reaches 3844 resets it to 0 and
            // returns 1 again.
            if (sSequenceId >= 3844) {
                sSequenceId = 0;
            }
            id = ++sSequenceId;
        }

        // The parts are joined with no separator; e.g. the prefix "biz" is followed directly by
        // the encoded millisecond time and then the encoded counter.
        return prefix + Base62.encode(System.currentTimeMillis()) + Base62.encode(id);
    }

    public static String getThreadTraceId() {
        return sTraceId.get();
    }

    public static void setThreadTraceId(String traceId) {
        sTraceId.set(traceId);
    }


}
