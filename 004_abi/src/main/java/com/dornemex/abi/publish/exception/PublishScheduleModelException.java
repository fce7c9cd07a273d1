/*
 * Schedule-model error that always uses code PUBLISH_SCHEDULEMODEL (2301003); the second
 * constructor also keeps the underlying cause.
 */
package com.dornemex.abi.publish.exception;

public class PublishScheduleModelException extends PublishException {

	private static final long serialVersionUID = 895287044351667949L;

	public PublishScheduleModelException() {
		super(ErrorCode.PUBLISH_SCHEDULEMODEL);
	}

	public PublishScheduleModelException(Throwable t) {
		super(t,ErrorCode.PUBLISH_SCHEDULEMODEL);
	}

}
