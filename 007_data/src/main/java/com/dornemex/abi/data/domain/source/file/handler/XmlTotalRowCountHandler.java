/*
 * Counts the records of one XML table as a SAX handler. levelList tracks the path of open
 * elements, and each close of the record wrap tag (checked against xPath) counts one record. With
 * no runtime filter and no column-to-row properties, the handler only counts. Otherwise it gathers
 * the text of each field element inside the record into row, passes the row to filterRow, and adds
 * the number of rows returned. rowCount is final only after the parser has delivered the last
 * endElement.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 统计xml数据表的记录数；有筛选或行列转换时按filterRow返回的行计数
 */
public class XmlTotalRowCountHandler extends DefaultHandler {

	private final RunningTimeParams params;

	private final String[] xPath;

	private final AbstractFileModel model;

	private final List<String> levelList = new ArrayList<>();

	private final StringBuilder text = new StringBuilder();

	private final Map<String, String> row = new HashMap<>(16);

	private final ResultContent resultContent = new ResultContent();

	private final boolean countOnly;

	private int recordCount;

	private int rowCount;

	public XmlTotalRowCountHandler(RunningTimeParams params, String[] xPath, Map<Integer, String> colIndexNameMap,
			AbstractFileModel model) {
		this.params = params;
		this.xPath = xPath;
		this.model = model;
		// countOnly is true only when there is no runtime filter and no column-to-row setting. In
		// that case text and row are never filled.
		this.countOnly = params.getRuntimeFilter() == null && !hasColumnToRow(params.getRuntimeEntity());
	}

	private static boolean hasColumnToRow(RuntimeEntity runtimeEntity) {
		EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
		// The extract context's column-to-row properties are checked first. The original entity's
		// are used when the context is null or has none.
		if (entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
			return true;
		}
		return CollectionUtils.isNotEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties());
	}

	public int getRowCount() {
		return rowCount;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		levelList.add(qName);
		// Clearing on every start keeps a parent's leading text from merging into the child's
		// value.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!countOnly && XmlParseDataModel.needReadRecord(levelList, xPath)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!countOnly && XmlParseDataModel.needReadRecord(levelList, xPath)) {
			// A field inside a record is stored trimmed under its tag name. A repeated tag in the
			// same record overwrites the earlier value.
			row.put(qName, text.toString().trim());
		} else if (XmlParseDataModel.isRecordWrapTag(levelList, xPath)) {
			// recordCount is the 1-based sequence number passed to filterRow, and it counts every
			// record, even when filterRow drops it.
			recordCount++;
			if (countOnly) {
				rowCount++;
			} else {
				try {
					List<Map<String, Object>> filterRowList = model.getFileSourceDomain().filterRow(recordCount, row,
							params.getRuntimeFilter(), params.getRuntimeEntity(), resultContent);
					if (CollectionUtils.isNotEmpty(filterRowList)) {
						// One record can give several rows or none. For example, a record turned
						// into three rows adds 3, and a filtered-out record adds 0.
						rowCount += filterRowList.size();
					}
				} finally {
					// Both row and the thread row cache are cleared even if filterRow throws, so
					// the next record never inherits these values.
					row.clear();
					ThreadCache.getRow().clear();
				}
			}
		}
		text.setLength(0);
		// The element is popped last, so needReadRecord and isRecordWrapTag above still see the
		// path including it.
		levelList.remove(levelList.size() - 1);
	}
}
