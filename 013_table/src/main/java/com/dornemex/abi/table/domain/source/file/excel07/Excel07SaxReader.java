/*
 * Routes SAX events from a sheet's XML to element handlers chosen by tag name, all sharing one
 * Excel07SaxReaderContext. newRowDatasReader installs the C, T, V and Row element handlers and
 * seeds the context with merged ranges; newMergeCellReader installs only the Merge and Row element
 * handlers. startElement picks the handler for a tag and keeps it for the character data that
 * follows, while endElement looks its handler up again by tag name. Tags with no handler are
 * skipped.
 */
package com.dornemex.abi.table.domain.source.file.excel07;

import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.CElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.ElementHandlerAdapter;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.IElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.MergeElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.RowElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.TElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers.VElementHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * excel解析类
 */
public class Excel07SaxReader extends DefaultHandler {
    /**
     * Shared state that every handler reads and writes during one parse; getContext exposes it
     * once parsing ends.
     */
    private Excel07SaxReaderContext context;
    /**
     * One handler per element flag; if two handlers report the same flag, the later one in the
     * list replaces the earlier.
     */
    private Map<String, IElementHandler> elementHandlerMap = new HashMap<>();
    /**
     * Handler of the most recently started element, or null if that tag has none. It is not
     * cleared in endElement, so text between a known element's end tag and the next start tag also
     * reaches it.
     */
    private IElementHandler currentElementHandler;

    /**
     * 构建解析器对象（仅读取行记录时使用）
     * 
     * @param mergeCellRanges 指定数据区域的合并单元格
     * @param rowDataHandler 对行记录进行处理的回调类
     */
    public static Excel07SaxReader newRowDatasReader(List<MergeCellRange> mergeCellRanges, IRowDataHandler rowDataHandler) {
        Excel07SaxReaderContext context = new Excel07SaxReaderContext();
        context.setRowDataHandler(rowDataHandler);
        context.setMergeCellRanges(mergeCellRanges);
        Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
        contentSaxHandler.setElementHandlers(Arrays.asList(new CElementHandler(), new TElementHandler(),
            new VElementHandler(), new RowElementHandler()));
        return contentSaxHandler;
    }

    /**
     * 构建解析器对象（仅读取合并单元格时使用）
     * 
     * @param rowDataHandler 对合并单元格处理的回调类
     */
    public static Excel07SaxReader newMergeCellReader(IRowDataHandler rowDataHandler) {
        Excel07SaxReaderContext context = new Excel07SaxReaderContext();
        context.setRowDataHandler(rowDataHandler);
        Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
        contentSaxHandler.setElementHandlers(Arrays.asList(new MergeElementHandler(), new RowElementHandler()));
        return contentSaxHandler;
    }

    /**
     * 构建SAX Reader对象
     */
    private Excel07SaxReader(Excel07SaxReaderContext context) {
        this.context = context;
    }

    /**
     * 装载元素处理器
     */
    private void setElementHandlers(List<ElementHandlerAdapter> elementHandlers) {
        for (IElementHandler elementHandler : elementHandlers) {
            elementHandlerMap.put(elementHandler.getElementFlag(), elementHandler);
        }
    }

    /**
     * @see DefaultHandler#startElement(String, String, String, Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A tag without a handler sets this to null, so its character data does not reach the
        // previous handler.
        currentElementHandler = elementHandlerMap.get(qName);
        if (null != currentElementHandler) {
            currentElementHandler.handleStart(attributes, context);
        }
    }

    /**
     * 获取内容元素信息
     *
     * @see DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (null != currentElementHandler) {
            // SAX may split one text node across several calls, so a handler can receive its
            // content in pieces.
            String content = new String(ch, start, length);
            currentElementHandler.handleElementContent(content, context);
        }
    }

    /**
     * xml解析元素结束处理 记录一个cell或一行数据
     *
     * @see DefaultHandler#endElement(String, String, String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Looked up by qName rather than taken from currentElementHandler, because a nested child
        // element may have replaced the current handler by the time its parent ends.
        IElementHandler elementHandler = elementHandlerMap.get(qName);
        if (elementHandler != null) {
            elementHandler.handleEnd(context);
        }
    }

    /**
     * 获取上下文对象
     */
    public Excel07SaxReaderContext getContext() {
        return context;
    }

}
