/*
 * Gives every IElementHandler callback an empty body, so a concrete handler overrides only the
 * start, end or content steps its element needs and the rest do nothing.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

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
