/*
 * Raised when the OOS configuration is missing; it takes no arguments and always uses a fixed
 * message and code 4300111.
 */
package com.dornemex.abi.publish.target.lapp.exception;

/**
 * 
 * OOS配置没有找到
 *
 */
public class OOSConfigNotFoundException extends LappException{
	
	private static final long serialVersionUID = 4002662720049557270L;

	public OOSConfigNotFoundException(){
		//TODO国际化
		super("SSO config not found.",ErrorCode.OOS_CONFIG_NOT_FOUND);
	}
	
}
