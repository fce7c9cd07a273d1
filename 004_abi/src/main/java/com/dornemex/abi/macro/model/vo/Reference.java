/*
 * Wraps one count, refTimeInTotal, which is zero under the no-argument constructor and can be
 * replaced through the setter.
 */
package com.dornemex.abi.macro.model.vo;

public class Reference {

	private int refTimeInTotal;

	public Reference(){
	}
	
	public Reference(int refTimeInTotal) {
		this.refTimeInTotal = refTimeInTotal;
	}

	public int getRefTimeInTotal() {
		return refTimeInTotal;
	}

	public void setRefTimeInTotal(int refTimeInTotal) {
		this.refTimeInTotal = refTimeInTotal;
	}

}
