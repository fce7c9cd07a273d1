/*
 * Records each mergeCell element: its ref attribute is parsed into a MergeCellRange and stored in
 * the reader context, where the cell handler looks ranges up by row and column.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 合并单元格处理
 *
 */
public class MergeElementHandler extends ElementHandlerAdapter {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        String ref = attributes.getValue("ref");
        context.putNewMergeCell(MergeCellRange.parse(ref));
    }

    @Override
    public String getElementFlag() {
        return M_ELEMENT;
    }
}
