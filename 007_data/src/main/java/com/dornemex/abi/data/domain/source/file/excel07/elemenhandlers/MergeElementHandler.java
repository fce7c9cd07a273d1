/*
 * Records each mergeCell element's ref range, such as "A1:C2", in the context. CElementHandler
 * later looks ranges up there by row and column, so it can copy a merged region's first value into
 * its other cells.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 合并单元格
 */
public class MergeElementHandler extends ElementHandlerAdapter{

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        String ref = attributes.getValue("ref");
        context.putNewMergeCell(MergeCellRange.parse(ref));
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.M_ELEMENT;
    }

}
