/*
 * A read-only runtime view of a Parild: each getter delegates to the wrapped object, so it always
 * reflects that object's current values.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.data.model.designtime.Parild;

public class RuntimeParild {
	private Parild parild;
	
	/**
	 * Holds the given reference; a null Parild makes every getter throw NullPointerException.
	 */
	public RuntimeParild(Parild parild){
		this.parild = parild;
	}
	public String getName() {
		return parild.getName();
	}
	public String getAssociateName() {
		return parild.getAssociateName();
	}
	public String getAlias() {
		return parild.getAlias();
	}
	public String getIdField() {
		return parild.getIdField();
	}
	public String getParentIdField() {
		return parild.getParentIdField();
	}
	public String getDefaultDisplayField() {
		return parild.getDefaultDisplayField();
	}
}
