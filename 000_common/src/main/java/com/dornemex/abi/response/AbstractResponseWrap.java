/*
 * Common serializable base for response wrappers, with no members of its own.
 */
package com.dornemex.abi.response;

import java.io.Serializable;

public abstract class AbstractResponseWrap implements IResponseWrap,
		Serializable {
	private static final long serialVersionUID = -8241019948959782097L;
}
