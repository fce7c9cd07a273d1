/*
 * Package-private base for header cells whose hashCode and equals throw, so each subclass must
 * override both before its cells are hashed or compared.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.core.model.exhibition.longer.IHeadCell;

abstract class AbstractHeadCell extends AbstractComparableObject implements IHeadCell {
	@Override
	public int hashCode() {
		throw new RuntimeException("Override me.");
	}

	@Override
	public boolean equals(Object obj) {
		throw new RuntimeException("Override me.");
	}
}
