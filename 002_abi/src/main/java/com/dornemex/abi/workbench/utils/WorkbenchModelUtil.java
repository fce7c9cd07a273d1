/*
 * Parses persisted XML, given as bytes or a stream, into model objects. Each method loads the root
 * element with XmlUtil and passes it to the fromXml of a new ModelBook or QingReferenceExt. Any
 * failure while loading is wrapped in PersistentModelParseException.
 */
package com.dornemex.abi.workbench.utils;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.workbench.model.QingReferenceExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WorkbenchModelUtil {

	/**
	 * byte[] --> ModelBook
	 */
	public static ModelBook byteToSchemaModel(byte[] content) throws PersistentModelParseException, PersistentModelTooModernException {
		// The array is wrapped without copying and parsed through the stream overload.
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		return byteToSchemaModel(bais);
	}

	/**
	 * InputStream --> ModelBook
	 */
	public static ModelBook byteToSchemaModel(InputStream stream) throws PersistentModelParseException, PersistentModelTooModernException {
		// The stream is not closed here, so the caller keeps ownership of it.
		ModelBook modelBook = new ModelBook();
		IXmlElement xmlNode;
		try {
			xmlNode = XmlUtil.loadRootElement(stream);
		} catch (Exception e) {
			throw new PersistentModelParseException(e);
		}
		// Only XML loading is wrapped; exceptions from fromXml, including the declared
		// PersistentModelTooModernException, propagate as thrown.
		modelBook.fromXml(xmlNode);
		return modelBook;
	}

	/**
	 * byte[] --> QingReferenceExt
	 */
	public static QingReferenceExt byteToReferenceExt(byte[] content) throws AbstractException {
		// Repeats the stream-parsing steps inline instead of sharing the ModelBook path, with the
		// same load-failure wrapping.
		ByteArrayInputStream stream = new ByteArrayInputStream(content);
		QingReferenceExt ext = new QingReferenceExt();
		IXmlElement xmlNode;
		try {
			xmlNode = XmlUtil.loadRootElement(stream);
		} catch (Exception e) {
			throw new PersistentModelParseException(e);
		}
		ext.fromXml(xmlNode);
		return ext;
	}
}
