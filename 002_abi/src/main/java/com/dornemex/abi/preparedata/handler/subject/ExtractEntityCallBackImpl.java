/*
 * Collects the results of asynchronous tasks that update a model's data tables during extraction.
 * Non-empty warnings are appended to a shared buffer. The first failure is kept in a shared
 * reference and marks the current request context as interrupted. Each finished task counts the
 * shared latch down, so a waiting thread can resume.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.thread.ListenableFutureCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 抽取时，更新模型内数据表格的异步模式回调实现
 */
public class ExtractEntityCallBackImpl implements
		ListenableFutureCallback<String> {
	
	private StringBuffer warmingMessage;
	
	private CountDownLatch latch;
	
	private AtomicReference<Throwable> exceptionMessage;
	
	public ExtractEntityCallBackImpl(CountDownLatch latch, StringBuffer warmingMessage, AtomicReference<Throwable> exceptionMessage){
		this.warmingMessage = warmingMessage;
		this.latch = latch;
		this.exceptionMessage=exceptionMessage;
	}

	@Override
	public void onSuccess(String warming) {
		if (warming != null && warming.length() > 0){
			this.warmingMessage.append(warming);
		}
	}

	public void onException(Throwable t) {

		ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
		if (serverRequestInvokeContext != null) {
			serverRequestInvokeContext.setInterrupt(true);
		}
		
		// compareAndSet from null keeps only the first throwable; later failures are dropped.
		this.exceptionMessage.compareAndSet(null, t);
	}

	public void onDone() {
		latch.countDown();
	}

}
