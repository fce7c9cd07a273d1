/*
 * Converts an analysis model between serialized XML bytes and an in-memory ModelBook. Byte-array
 * input is wrapped in a stream and handled by the stream overload. That overload parses the root
 * element and lets a new ModelBook fill itself from it. The reverse direction asks the book for
 * its XML tree and serializes that tree to bytes.
 */
package com.dornemex.abi.chart.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ChartModelUtil
{
    /**
     * 将byte数组形式的分析对象模型解析为内存数据模型
     * 
     * @param content byte数组形式的分析对象模型
     * @return 内存数据模型
     * @throws PersistentModelParseException 模型解析异常
     * @throws PersistentModelTooModernException 版本太新
     */
    public static ModelBook byteToSchemaModel(byte[] content) throws PersistentModelParseException, PersistentModelTooModernException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        return byteToSchemaModel(bais);
    }

    /**
     * 将分析对象模型的字节流解析为内存数据模型
     * 
     * @param inputStream 分析对象模型的字节流
     * @return 内存数据模型
     * @throws PersistentModelParseException 模型解析异常
     * @throws PersistentModelTooModernException 版本太新
     */
    public static ModelBook byteToSchemaModel(InputStream inputStream) throws PersistentModelParseException, PersistentModelTooModernException
    {
        ModelBook modelBook = new ModelBook();

        IXmlElement xmlNode;
        try
        {
            xmlNode = XmlUtil.loadRootElement(inputStream);
        }
        catch (Exception e)
        {
            // Any failure while loading the XML, whether from IO or malformed content, is rethrown
            // as a PersistentModelParseException with the original as its cause.
            throw new PersistentModelParseException(e);
        }

        // This call is outside the try block, so anything fromXml throws reaches the caller
        // unwrapped.
        modelBook.fromXml(xmlNode);
        return modelBook;
    }

    /**
     * 将内存数据模型转换为byte数组
     * 
     * @param modelBook 内存数据模型
     * @return byte数组
     */
    public static byte[] schemaModelToXmlByte(ModelBook modelBook)
    {
        IXmlElement xml = modelBook.toXml();
        return XmlUtil.toByteArray(xml);
    }
}
