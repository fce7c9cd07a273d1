/*
 * Thrown without a message when a timed push configuration is missing, with code 4300109.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class TimedPushNotFound extends LappException {

	private static final long serialVersionUID = 7785309285478256286L;
	
	public TimedPushNotFound() {
		super(ErrorCode.PUSH_CONFIG_NOT_FOUND);
	}

}
