/*
 * Gives each IElementHandler callback an empty body, so a concrete handler overrides only the
 * start, content or end events it needs. getElementFlag is left for each subclass to supply.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 抽象元素内容处理适配器
 */
public abstract class ElementHandlerAdapter implements IElementHandler {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {

    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) throws SAXException {

    }

    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) throws SAXException {

    }

}
