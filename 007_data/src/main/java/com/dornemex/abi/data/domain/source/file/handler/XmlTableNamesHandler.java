/*
 * Keeps two parallel stacks: element names, and whether each open element has had a child. When an
 * element without children closes, its parent's path is recorded. So
 * <root><rows><row><a>1</a></row></rows></root> adds root/rows/row, and later records with the
 * same path add nothing to the set.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 收集xml文件中的数据表路径：一个元素若有只含文本的子元素，则它是一条记录，
 * 从根元素到它的元素名以"/"连接即为表名，如 root/rows/row
 */
public class XmlTableNamesHandler extends DefaultHandler {

	private final List<String> levelList = new ArrayList<>();

	private final List<Boolean> hasChildList = new ArrayList<>();

	private final Set<String> pathSet = new LinkedHashSet<>();

	public Set<String> getPathSet() {
		return pathSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Opening any element marks the enclosing one as having children.
		if (!hasChildList.isEmpty()) {
			hasChildList.set(hasChildList.size() - 1, Boolean.TRUE);
		}
		levelList.add(qName);
		hasChildList.add(Boolean.FALSE);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		int last = levelList.size() - 1;
		// last > 0 skips a root with no children, since it has no parent path.
		if (!hasChildList.get(last) && last > 0) {
			pathSet.add(String.join("/", levelList.subList(0, last)));
		}
		levelList.remove(last);
		hasChildList.remove(last);
	}
}
