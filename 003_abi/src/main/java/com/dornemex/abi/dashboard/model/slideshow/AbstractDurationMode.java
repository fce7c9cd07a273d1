/*
 * Base for slideshow duration modes kept in XML. toXml writes the enum name as the type attribute
 * and then the subclass data; createFromXml reads that type, builds the matching class through its
 * no-argument constructor and lets it read the rest.
 */
package com.dornemex.abi.dashboard.model.slideshow;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

public abstract class AbstractDurationMode {

	/**
	 * Runs during base construction, before subclass fields are set, so getType must return a
	 * constant.
	 */
	private String type = getType().toJsonTypeName();
	
	protected abstract DurationType getType();
	
	protected abstract void toXmlMore(IXmlElement node);
	
	protected abstract void fromXmlMore(IXmlElement node) throws PersistentModelParseException;

	public final void toXml(IXmlElement node) {
		XmlUtil.writeAttrNotNull(node, "type", getType().toPersistance());
		
		toXmlMore(node);
	}
	
	public final void fromXml(IXmlElement node) throws PersistentModelParseException {
		fromXmlMore(node);
	}
	
	public static AbstractDurationMode createFromXml(IXmlElement node) throws PersistentModelParseException {
		String type;
		try {
			type = XmlUtil.readAttrNotNull(node, "type");
		} catch (XmlUtil.NullException ex) {
			throw PersistentModelParseException.createParseError(ex);
		}
		
		DurationType durationType = DurationType.fromPersistance(type);
		// An unknown type name yields null, while a missing type attribute is a parse error.
		if (durationType == null)
			return null;
		
		Class<? extends AbstractDurationMode> clazz = durationType.getDurationModeClass();
		AbstractDurationMode durationMode;
		try {
			durationMode = clazz.newInstance();
		} catch (InstantiationException ex) {
			throw PersistentModelParseException.createParseError(ex);
		} catch (IllegalAccessException ex) {
			throw PersistentModelParseException.createParseError(ex);
		}
		durationMode.fromXml(node);
		return durationMode;
	}
}
