/*
 * Holds the schema id of a reference extension and converts it to and from an XML element named
 * Extend. That element has a version attribute and a Schema child. fromXml rejects any element
 * whose version differs from the one toXml writes, so both sides depend on the same constant.
 */
package com.dornemex.abi.workbench.model;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.exception.PersistentRefExtParseException;

public class QingReferenceExt
{
    /**
     * toXml writes this value, and checkVersion requires an exact match. Changing it makes
     * elements saved with the old value fail to load.
     */
    private static final String VERSION = "20240401";

    private String schemaId;

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public IXmlElement toXml()
    {
        IXmlElement root = XmlUtil.createNode("Extend");
        root.setAttribute("version", VERSION);

        IXmlElement schemaNode = XmlUtil.createNode("Schema");
        XmlUtil.writeAttrWhenExist(schemaNode, "schemaId", schemaId);
        root.addChild(schemaNode);

        return root;
    }

    public void fromXml(IXmlElement root) throws AbstractException
    {
        // The version is checked before anything is read, so a mismatched element leaves schemaId
        // untouched.
        checkVersion(root);

        IXmlElement schemaNode = XmlUtil.getChild(root, "Schema");
        // When there is no Schema child, the current schemaId is kept rather than cleared.
        if (schemaNode != null) {
            schemaId = XmlUtil.readAttrWhenExist(schemaNode, "schemaId");
        }
    }

    private void checkVersion(IXmlElement root) throws PersistentRefExtParseException
    {
        String version;
        try {
            // A missing version attribute is rethrown as PersistentRefExtParseException with the
            // utility's exception as its cause.
            version = XmlUtil.readAttrNotNull(root, "version");
        }
        catch (XmlUtil.NullException e) {
            throw new PersistentRefExtParseException(e);
        }

        if (!version.equals(VERSION)) {
            throw new PersistentRefExtParseException("Invalid version: " + version);
        }
    }
}
