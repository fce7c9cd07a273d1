/*
 * Collects the text of a cell's v element across content callbacks. At the element's end it stores
 * the text as the current cell's original value. Since v is nested in c, this happens before
 * CElementHandler resolves the value.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;

/**
 * 处理c元素内的v元素
 */
public class VElementHandler extends ElementHandlerAdapter {

    /**
     * v元素内容
     */
    private StringBuilder content;

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        // A new builder per element means no text carries over from the previous cell.
        content = new StringBuilder();
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        context.getCurrentCell().setOriginalValue(content.toString());
    }

    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) {
        this.content.append(content);
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.V_ELEMENT;
    }

}
