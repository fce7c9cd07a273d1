/*
 * Gathers the text of a v element into a new builder per element and, at the end, sets it as the
 * original value of the current cell created by the enclosing c handler.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;

/**
 * v标签，v代表value，里面的内容就是单元格的原始值
 *
 */
public class VElementHandler extends ElementHandlerAdapter {

    private StringBuilder content;

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        // A new builder per element drops any text from the previous value.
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
        return V_ELEMENT;
    }
}
