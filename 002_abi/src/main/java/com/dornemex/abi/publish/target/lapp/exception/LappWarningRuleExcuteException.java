/*
 * Warning-rule execution failure whose message and error code both come from the caller.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class LappWarningRuleExcuteException extends LappException {

	private static final long serialVersionUID = 7785309285478256322L;
	
	public LappWarningRuleExcuteException(String mls, int errcode) {
		super(mls,errcode);
	}

}
