/*
 * Declares two constants only, Indispensable and RootRepresented, with no behaviour.
 */
package com.dornemex.abi.core.model.meta;

public enum DimensionNecessity {
	Indispensable, RootRepresented
}
