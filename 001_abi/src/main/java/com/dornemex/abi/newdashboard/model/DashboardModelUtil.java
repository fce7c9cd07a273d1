/*
 * Turns serialized model XML, given as bytes or a stream, into a new ModelBook filled by its own
 * fromXml.
 */
package com.dornemex.abi.newdashboard.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DashboardModelUtil {

    public static ModelBook byteToSchemaModel(byte[] content) throws PersistentModelParseException, PersistentModelTooModernException{
        // A null array makes the ByteArrayInputStream constructor throw NullPointerException,
        // before any parse exception can be raised.
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        return byteToSchemaModel(bais);
    }

    /**
     * The stream is read but never closed here, so the caller still owns it.
     */
    public static ModelBook byteToSchemaModel(InputStream stream) throws PersistentModelParseException, PersistentModelTooModernException{
        ModelBook modelBook = new ModelBook();
        IXmlElement xmlNode = null;
        try {
            xmlNode = XmlUtil.loadRootElement(stream);
        } catch (Exception e) {
            // Any failure while loading the root element is rethrown as
            // PersistentModelParseException, keeping the original as its cause.
            throw new PersistentModelParseException(e);
        }
        // Runs outside the try, so errors raised by fromXml reach the caller unwrapped.
        modelBook.fromXml(xmlNode);
        return modelBook;
    }
}
