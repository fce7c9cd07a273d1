/*
 * Maps each duration type to its mode class; the constant name serves both as the stored XML type
 * and as the JSON type name, so renaming a constant changes what is written and what is accepted.
 */
package com.dornemex.abi.dashboard.model.slideshow;

public enum DurationType {

	ByFixedTime(DurationByFixedTime.class),
	ByData(DurationByData.class);
	
	private Class<? extends AbstractDurationMode> _class;
	
	private DurationType(Class<? extends AbstractDurationMode> clazz) {
		_class = clazz;
	}
	
	public Class<? extends AbstractDurationMode> getDurationModeClass() {
		return this._class;
	}
	
	public String toPersistance() {
		return this.name();
	}
	
	public static DurationType fromPersistance(String name) {
		try {
			// Unknown or null names return null here, whereas fromJsonTypeName lets valueOf throw.
			return DurationType.valueOf(name);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public String toJsonTypeName() {
		return this.name();
	}
	
	public static DurationType fromJsonTypeName(String name) {
		return DurationType.valueOf(name);
	}
}
