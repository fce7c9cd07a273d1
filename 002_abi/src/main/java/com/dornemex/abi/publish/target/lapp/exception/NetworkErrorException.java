/*
 * Network failure with a caller-supplied message, always tagged NETWORK_ERROR (4300110).
 */
package com.dornemex.abi.publish.target.lapp.exception;

/**
 * 
 * 网络错误异常
 *
 */
public class NetworkErrorException extends LappException{

	private static final long serialVersionUID = 1L;

	public NetworkErrorException(String msg) {
		super(msg, ErrorCode.NETWORK_ERROR);
	}

}
