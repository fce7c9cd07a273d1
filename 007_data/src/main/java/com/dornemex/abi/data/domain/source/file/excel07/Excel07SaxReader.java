/*
 * Turns SAX events from a sheet's XML into calls on element handlers picked by tag name. All
 * handlers share one Excel07SaxReaderContext, which carries the row handler, the merge ranges and
 * the current row. One factory builds a row-data reader seeded with known merge ranges; the other
 * builds a reader that collects merge cells. After parsing, getContext gives callers the state the
 * handlers filled in.
 */
package com.dornemex.abi.data.domain.source.file.excel07;

import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.CElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.ElementHandlerAdapter;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.IElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.MergeElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.RowElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.TElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers.VElementHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * excel07 SAX 解析
 *
 */
public class Excel07SaxReader extends DefaultHandler {

    /**
     * Shared by every handler of this reader. Each factory call creates a new one, so two readers
     * never share state.
     */
    private Excel07SaxReaderContext context;

    /**
     * Keyed by each handler's element flag, which is matched against the SAX qName.
     */
    private Map<String, IElementHandler> elementHandlerMap = new HashMap<>();

    /**
     * The handler of the most recently started element, or null when that element has no handler.
     */
    private IElementHandler currentElementHandler;

    /**
     * 创建一个用于读取行数据的 {@link Excel07SaxReader}
     * 
     * @param mergeCellRanges 合并单元格的信息
     * @param rowDataHandler 行数据处理器
     */
    public static Excel07SaxReader newRowDatasReader(List<MergeCellRange> mergeCellRanges,
            IRowDataHandler rowDataHandler) {
        Excel07SaxReaderContext context = new Excel07SaxReaderContext();
        context.setRowDataHandler(rowDataHandler);
        context.setMergeCellRanges(mergeCellRanges);
        Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
        // Registration order matters only when two handlers report the same flag; the later one
        // then replaces the earlier.
        contentSaxHandler.setElementHandlers(Arrays.asList(new ElementHandlerAdapter[]{new CElementHandler(),
                new TElementHandler(), new VElementHandler(), new RowElementHandler()}));
        return contentSaxHandler;
    }


    /**
     * 创建一个用于读合并单元格信息的 {@link Excel07SaxReader}
     * 
     * @param rowDataHandler 行数据处理器
     */
    public static Excel07SaxReader newMergeCellReader(IRowDataHandler rowDataHandler) {
        Excel07SaxReaderContext context = new Excel07SaxReaderContext();
        context.setRowDataHandler(rowDataHandler);
        Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
        contentSaxHandler.setElementHandlers(Arrays.asList(new ElementHandlerAdapter[]{new MergeElementHandler(),
                new RowElementHandler()}));
        return contentSaxHandler;
    }

    private Excel07SaxReader(Excel07SaxReaderContext context) {
        this.context = context;
    }


    /**
     * Keys each handler by getElementFlag; when a flag repeats, the last handler is kept.
     */
    private void setElementHandlers(List<ElementHandlerAdapter> elementHandlers) {
        for (IElementHandler elementHandler : elementHandlers) {
            elementHandlerMap.put(elementHandler.getElementFlag(), elementHandler);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reassigned on every start tag, even to null, so text inside unhandled elements is
        // ignored.
        currentElementHandler = elementHandlerMap.get(qName);
        if (null != currentElementHandler) {
            currentElementHandler.handleStart(attributes, context);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node over several calls, so a handler can receive its content in
        // pieces. The field is not cleared at end tags, so text after a handled element's end and
        // before the next start tag still reaches that handler.
        if (null != currentElementHandler) {
            String content = new String(ch, start, length);
            currentElementHandler.handleElementContent(content, context);
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Looked up by the closing tag's own qName rather than through currentElementHandler,
        // because nested start tags may have replaced that field by now.
        IElementHandler elementHandler = elementHandlerMap.get(qName);
        if (elementHandler != null) {
            elementHandler.handleEnd(context);
        }
    }


    /**
     * 上下文
     */
    public Excel07SaxReaderContext getContext() {
        return context;
    }
}
