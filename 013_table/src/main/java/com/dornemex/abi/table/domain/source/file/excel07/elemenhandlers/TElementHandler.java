/*
 * Collects inline text of a t element: the start clears the builder, content pieces are appended,
 * and the end stores the joined text as the current cell's original value.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * t标签，内联文本类型的数据
 *
 */
public class TElementHandler extends ElementHandlerAdapter {

    /**
     * Reused across elements; clearing it in handleStart keeps one cell's text out of the next.
     */
    private StringBuilder inlineStrValueBuilder = new StringBuilder();

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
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
        return T_ELEMENT;
    }
}
