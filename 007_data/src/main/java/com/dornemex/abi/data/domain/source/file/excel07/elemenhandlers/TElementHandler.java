/*
 * Collects the text of an inline-string t element, which may arrive in several content chunks. On
 * the element's end it stores that text as the current cell's original value. A single builder is
 * reused and cleared at each start.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 处理c元素内的t元素
 */
public class TElementHandler extends ElementHandlerAdapter {

    private StringBuilder inlineStrValueBuilder = new StringBuilder();

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        // Clearing at each start keeps text from an earlier t element out of this cell's value.
        inlineStrValueBuilder.setLength(0);
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        context.getCurrentCell().setOriginalValue(inlineStrValueBuilder.toString());
    }

    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) {
        inlineStrValueBuilder.append(content);
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.T_ELEMENT;
    }

}
