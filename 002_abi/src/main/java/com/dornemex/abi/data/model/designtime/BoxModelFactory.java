/*
 * Converts a Box to and from stored bytes through its XML form: toBytes serializes the element
 * tree from model.toXml, and toModel parses a root element and lets a fresh Box fill itself from
 * it.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Box与存储字节之间的转换，由BoxSerializationUtil按类名调用。模型以Box的XML保存。
 */
public class BoxModelFactory {

    private BoxModelFactory() {
    }

    /**
     * @param model 要保存的模型
     * @param boxStream 模型原来的内容，可为null
     * @param table2DataSourceMapStream 库中已保存的内容，可为null
     * @return 模型的XML字节
     */
    public static byte[] toBytes(Box model, InputStream boxStream, InputStream table2DataSourceMapStream) {
        return XmlUtil.toByteArray(model.toXml());
    }

    /**
     * @return 读出的模型；stream为null时返回null
     */
    public static Box toModel(InputStream stream, boolean isRemoveUnknownSourceNames)
            throws ModelParseException, XmlParsingException, IOException {
        if (stream == null) {
            return null;
        }
        // Parsing runs before the Box exists, so an exception from loadRootElement or fromXml
        // leaves the caller with no model at all.
        IXmlElement element = XmlUtil.loadRootElement(stream);
        Box box = new Box();
        box.fromXml(element, isRemoveUnknownSourceNames);
        return box;
    }
}
