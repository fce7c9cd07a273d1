/*
 * Keeps a stack of open element names. When needReadRecord accepts the current stack for xPath,
 * the element's name becomes a column with the next free index. Each distinct name is numbered
 * once: if b, a, a and c pass in that order, they get 0, 1 and 2.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.model.XmlParseDataModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取xml数据表的列：记录元素（xPath指定）下的子元素名，按首次出现的顺序编号
 */
public class XmlColIndexNameHandler extends DefaultHandler {

	private final String[] xPath;

	private final List<String> levelList = new ArrayList<>();

	private final Map<Integer, String> colIndexNameMap = new LinkedHashMap<>();

	public XmlColIndexNameHandler(String[] xPath) {
		this.xPath = xPath;
	}

	public Map<Integer, String> getColIndexNameMap() {
		return colIndexNameMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		levelList.add(qName);
		// containsValue scans every value, so each check takes time proportional to the number of
		// columns found so far.
		if (XmlParseDataModel.needReadRecord(levelList, xPath) && !colIndexNameMap.containsValue(qName)) {
			colIndexNameMap.put(colIndexNameMap.size(), qName);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Pops the name that startElement pushed; SAX pairs start and end events, so the stack
		// stays in step with the document.
		levelList.remove(levelList.size() - 1);
	}
}
