package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 元素处理接口,使用模板模式处理元素解析
 */
public interface IElementHandler {

    /**
     * 单元格内容(单元格标签:C元素)
     */
    String C_ELEMENT = "c";

    /**
     * 单元格内容
     */
    String V_ELEMENT = "v";

    /**
     * Row元素
     */
    String ROW_ELEMENT = "row";

    /**
     * 内联字符串t元素
     */
    String T_ELEMENT = "t";

    /**
     * 合并单元格
     */
    String M_ELEMENT = "mergeCell";

    /**
     * 单元格位置属性
     */
    String R_ATTR = "r";

    /**
     * 单元格风格信息
     */
    String S_ATTR = "s";

    /**
     * t属性(c元素属性)
     */
    String T_ATTR = "t";

    /**
     * 当遇到此标签开始时被触发
     *
     * @param attributes 属性
     * @param context    解析Excel07上下文环境
     * @throws SAXException
     */
    void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException;

    /**
     * 当遇到此标签结束时被触发
     *
     * @param context excel07上下文环境
     * @throws SAXException
     */
    void handleEnd(Excel07SaxReaderContext context) throws SAXException;

    /**
     * 处理当前标签的内容，如果含有子标签，该方法将被忽略
     *
     * @param content 内容
     * @param context excel07上下文环境
     * @throws SAXException
     */
    void handleElementContent(String content, Excel07SaxReaderContext context) throws SAXException;

    /**
     * 元素标签
     */
    String getElementFlag();

}
