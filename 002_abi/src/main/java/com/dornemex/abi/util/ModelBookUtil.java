/*
 * Converts ModelBook objects to and from XML, taking it from a byte array or from a file, and
 * normalizes them after loading. Both loaders parse the XML root element, fill a new ModelBook
 * from it and then run fixHistoryErrorMetaTable, so every book returned has had its meta tables
 * normalized. A further helper reads the chart type of the first page when that page holds a
 * square model.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.core.model.meta.view.MetaTableSubView;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

public class ModelBookUtil {

	/**
	 * The bytes must hold an XML document whose root element ModelBook.fromXml accepts; parse and
	 * model errors propagate as the declared checked exceptions.
	 */
	public static ModelBook fromByte(byte[] content) 
			throws PersistentModelParseException, PersistentModelTooModernException, XmlParsingException, IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		IXmlElement xmlNode = XmlUtil.loadRootElement(bais);
		ModelBook modelBook = new ModelBook();
		modelBook.fromXml(xmlNode);
		fixHistoryErrorMetaTable(modelBook);
		return modelBook;
	}

	/**
	 * The reverse of fromByte, but it serializes the book exactly as it is, without normalizing
	 * anything.
	 */
	public static byte[] toByte(ModelBook modelBook) {
		IXmlElement xml = modelBook.toXml();
		return XmlUtil.toByteArray(xml);
	}

	/**
	 * Loads the root element first and closes the file stream before building the model, so the
	 * file is not held open during fromXml.
	 */
	public static ModelBook fromFile(AbstractFileType qingFileType, String fileName) 
			throws PersistentModelParseException, PersistentModelTooModernException, IOException, XmlParsingException {
		IXmlElement contentElement = null;
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(qingFileType, fileName);
		InputStream inputStream = null;
		try {
			inputStream = fileVisitor.getInputStream();
			contentElement = XmlUtil.loadRootElement(inputStream);
		} finally {
			// Closing happens in finally, so the stream is released even when XML loading throws.
			CloseUtil.close(inputStream);
		}
		
		ModelBook modelBook = new ModelBook();
		modelBook.fromXml(contentElement);
		fixHistoryErrorMetaTable(modelBook);
		return modelBook;
	}

	/**
	 * 没有子视图的表清空其视图项
	 */
	public static void fixHistoryErrorMetaTable(ModelBook modelBook) {
	    // A book without meta is left unchanged.
	    Meta meta = modelBook.getMeta();
	    if (null == meta) {
	        return;
	    }
		List<MetaTable> metaTables = meta.getTables();
		// Every table whose sub-view list is null or empty loses its view items; for example, a
		// table with no sub-views and three view items ends with view items set to null, while
		// tables that have sub-views keep theirs.
		for (MetaTable metaTable : metaTables) {
			List<MetaTableSubView> subViews = metaTable.getSubViews();
			if(subViews == null || subViews.isEmpty()) {
				metaTable.setViewItems(null);
			}
		}
	}

    public static SquareChartType getSquareChartType(ModelBook modelBook) {
        // A null book, null page list, empty page list or null model on the first page each give a
        // null chartModel; later pages are never examined.
        IQingModel chartModel = Optional.ofNullable(modelBook).map(ModelBook::getPages)
                .map(pages -> CollectionUtils.isNotEmpty(pages) ? pages.get(0) : null).map(ModelBook.ModelPage::getModel)
                .orElse(null);
        // Returns the chart type only for a square model and gives null for any other model kind.
        if (null != chartModel && chartModel instanceof SquareModel) {
            return ((SquareModel) chartModel).getChartModel().getChartType();
        }
        return null;
    }

}
