package com.alibaba.doraemon.impl.eventbus;

/**
 * 事件监控任务
 *
 */
public abstract class EventMonitorTask {
	
    /**
     * Never read.
     */
    private boolean isCancel;

    public EventMonitorTask(){
    	
    }
    
    /**
     * 当事件被投递时
     * @param object 事件对象：Message/Intent
     */
    public abstract void onEventStart(Object object);

    /**
     * 当事件开始执行时
     * @param object 事件对象：Message/Intent
     */
    public abstract void onBeforeEventExecute(Object object);
    
    /**
     * 当事件执行完成时
     * @param object 事件对象：Message/Intent
     */
    public abstract void onAfterEventExecute(Object object);
    
    /**
     * 当事件被清理时
     * @param object 事件对象：Message/Intent
     */
    public abstract void onEventClear(Object object);
}
