/*
 * Contract for per-element handlers called during SAX parsing of a sheet: start gets the element's
 * attributes, content receives its text, end completes it, and getElementFlag names the element a
 * handler serves; handlers share state through the reader context.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * IElementHandler
 *
 */
public interface IElementHandler {
    String C_ELEMENT = "c";
    String V_ELEMENT = "v";
    String ROW_ELEMENT = "row";
    String T_ELEMENT = "t";
    String M_ELEMENT = "mergeCell";
    String R_ATTR = "r";
    String S_ATTR = "s";
    String T_ATTR = "t";

    /**
     * 处理元素开始
     */
    void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException;

    /**
     * 处理元素结束
     */
    void handleEnd(Excel07SaxReaderContext context) throws SAXException;

    /**
     * Character data may arrive in several pieces for one element, so handlers append rather than
     * replace.
     */
    void handleElementContent(String content, Excel07SaxReaderContext context) throws SAXException;

    String getElementFlag();
}
