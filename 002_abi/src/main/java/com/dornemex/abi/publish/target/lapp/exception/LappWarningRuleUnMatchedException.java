/*
 * Thrown without a message when no warning rule matches, carrying only code 4300112.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class LappWarningRuleUnMatchedException extends LappException {

	private static final long serialVersionUID = 7785309285478256306L;
	
	public LappWarningRuleUnMatchedException() {
		super(ErrorCode.LAPP_WARNINGRULE_UNMATCHED);
	}

}
