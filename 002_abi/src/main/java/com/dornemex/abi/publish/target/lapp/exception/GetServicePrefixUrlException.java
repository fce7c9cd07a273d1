/*
 * Signals failure to get a service URL; it extends PublishException directly, not LappException,
 * and defaults to code 4300105.
 */
package com.dornemex.abi.publish.target.lapp.exception;

import com.dornemex.abi.publish.exception.PublishException;

public class GetServicePrefixUrlException extends PublishException{

	private static final long serialVersionUID = -2755086439642026656L;
	
	public GetServicePrefixUrlException(String message){
		super(message,ErrorCode.FAILED_TO_GET_SERVICE_URL);
	}
	
	/**
	 * Lets the caller choose both message and code.
	 */
	public GetServicePrefixUrlException(String mls,int errcode) {
		super(mls,errcode);
	}

}
