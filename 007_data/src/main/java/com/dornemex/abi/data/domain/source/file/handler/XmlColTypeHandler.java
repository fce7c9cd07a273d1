/*
 * Pre-fills a type set for each known column. It then counts records as their wrap tags open and,
 * while the count is within the limit, collects the text of each accepted element. At the closing
 * tag it adds the type name that DataTypeUtils gives for that text. The colTypeMap passed in is
 * filled in place; any sets it already holds are kept and added to.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.abi.data.util.DataTypeUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 按前defineTypeRowCount条记录（不大于0时为全部记录）的非空值推断每列的类型，
 * 结果按列名放入colTypeMap，每列至少有一个（可能为空的）类型集合
 */
public class XmlColTypeHandler extends DefaultHandler {

	private final String[] xPath;

	private final int defineTypeRowCount;

	private final Map<String, Set<String>> colTypeMap;

	private final List<String> levelList = new ArrayList<>();

	private final StringBuilder text = new StringBuilder();

	private int recordCount;

	public XmlColTypeHandler(String[] xPath, int defineTypeRowCount, Map<Integer, String> colIndexNameMap,
			Map<String, Set<String>> colTypeMap) {
		this.xPath = xPath;
		this.defineTypeRowCount = defineTypeRowCount;
		this.colTypeMap = colTypeMap;
		// Existing sets are kept, so types found by an earlier pass over the same map remain.
		for (String colName : colIndexNameMap.values()) {
			if (!colTypeMap.containsKey(colName)) {
				colTypeMap.put(colName, new HashSet<>());
			}
		}
	}

	private boolean isTypeRecord() {
		// The count already includes the record being read, so with a limit of 3 the records
		// counted 1, 2 and 3 are typed and the fourth is not.
		return defineTypeRowCount <= 0 || recordCount <= defineTypeRowCount;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		levelList.add(qName);
		if (XmlParseDataModel.isRecordWrapTag(levelList, xPath)) {
			recordCount++;
		}
		// Cleared at every opening tag so a child's text never includes parent text read before
		// it.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (XmlParseDataModel.needReadRecord(levelList, xPath) && isTypeRecord()) {
			// characters may arrive in several chunks for one element, so the text is appended
			// here and read only in endElement.
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (XmlParseDataModel.needReadRecord(levelList, xPath) && isTypeRecord()) {
			String value = text.toString().trim();
			// Blank values add no type, so a column that is empty in every typed record keeps an
			// empty set.
			if (StringUtils.isNotBlank(value)) {
				Set<String> types = colTypeMap.get(qName);
				// A name that was not numbered by the column pass still gets a set here.
				if (types == null) {
					types = new HashSet<>();
					colTypeMap.put(qName, types);
				}
				types.add(DataTypeUtils.getDataTypeClassName(value));
			}
		}
		// Cleared after every closing tag, whether or not the text was used.
		text.setLength(0);
		levelList.remove(levelList.size() - 1);
	}
}
