/*
 * Base for the timing-push source handlers: it keeps the shared TimingPushPrepareDataContext given
 * at construction, and subclasses read its executor, user and transaction settings through the
 * protected field.
 */
package com.dornemex.abi.preparedata.handler.timingpush.source.impl;

import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.handler.timingpush.source.ITimingPushSourcePrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

/**
 * 定时推送数据源取数处理的基类，仪表板和主题的取数处理都继承此类。
 */
public abstract class AbstractTimingPushSourcePrepareDataHandler implements
		ITimingPushSourcePrepareDataHandler {

	protected TimingPushPrepareDataContext prepareContext;

	public AbstractTimingPushSourcePrepareDataHandler(TimingPushPrepareDataContext prepareContext) {
		this.prepareContext = prepareContext;
	}
	
	/**
	 * Returns the same context object, typed only as the general IPrepareDataContext interface.
	 */
	protected IPrepareDataContext getPrepareContext(){
		return this.prepareContext;
	}
}
