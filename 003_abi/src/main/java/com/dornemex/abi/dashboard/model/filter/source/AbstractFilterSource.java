/*
 * Base for where a filter gets its list of choices, built the same way as the default-selection
 * base. toXml writes the FilterSourceType name as "type" and then the subclass data on the same
 * node. createFromXml reads "type", picks the class from FilterSourceType, creates it reflectively
 * and calls fromXml, returning null for an unknown type.
 */
package com.dornemex.abi.dashboard.model.filter.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

public abstract class AbstractFilterSource {

    /**
     * Filled in during construction by the subclass's getType, before the subclass's fields exist,
     * so getType must return a constant.
     */
    private String         type = getType().toJsonTypeName();

    protected abstract FilterSourceType getType();
    
    protected abstract void toXmlMore(IXmlElement node);

    protected abstract void fromXmlMore(IXmlElement node)
            throws PersistentModelParseException;

    public final void toXml(IXmlElement node) {
        // Subclasses share this node, so none may write its own "type" attribute.
        XmlUtil.writeAttrNotNull(node, "type", getType().toPersistance());
        toXmlMore(node);
    }

    public final void fromXml(IXmlElement node) throws PersistentModelParseException {
        fromXmlMore(node);
    }

    public static AbstractFilterSource createFromXml(IXmlElement node)
            throws PersistentModelParseException {
        String type;
        try {
            type = XmlUtil.readAttrNotNull(node, "type");
        } catch (XmlUtil.NullException ex) {
            throw PersistentModelParseException.createParseError(ex);
        }

        FilterSourceType filterType = FilterSourceType.fromPersistance(type);
        if (filterType == null)
            return null;

        Class<? extends AbstractFilterSource> clazz = filterType.getFilterSourceClass();
        AbstractFilterSource filterSource;
        try {
            filterSource = clazz.newInstance();
        } catch (InstantiationException ex) {
            throw PersistentModelParseException.createParseError(ex);
        } catch (IllegalAccessException ex) {
            throw PersistentModelParseException.createParseError(ex);
        }
        filterSource.fromXml(node);
        return filterSource;
    }

}
