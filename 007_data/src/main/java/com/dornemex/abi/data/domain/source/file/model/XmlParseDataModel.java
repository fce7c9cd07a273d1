/*
 * Reads an XML file with a SAX parser to answer the file-source queries: table names, the column
 * index-to-name map, column types, total row count and the first rows. Every public query runs
 * doParse once, which opens a fresh stream on the path and feeds the whole document to a handler,
 * then reads that handler's result. The column map is cached in colIndexNameMap, and the count,
 * type and top-N queries build it first when it is absent, which costs one extra parse. The static
 * helpers compare an element path, a list of names from the root, against xPath to find the
 * element that wraps the records and its record children.
 */
package com.dornemex.abi.data.domain.source.file.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.domain.source.file.handler.XmlColIndexNameHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlColTypeHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlTableNamesHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlTopNRowHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlTotalRowCountHandler;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml文件解析<br>
 */
public class XmlParseDataModel extends AbstractFileModel {
	/**
	 * Element names from the root down to the element that wraps the records; passed to every
	 * handler except the table-name one.
	 */
	private String[] xPath;
	private FileSource fileSource;
	/**
	 * Column index to column name, filled by getColIndexNameMap and reused by later queries until
	 * it is recomputed.
	 */
	private Map<Integer, String> colIndexNameMap;
	/**
	 * One map instance for the life of the model; getColTypeMap hands this same instance to each
	 * type handler and returns it.
	 */
	private Map<String, Set<String>> colTypeMap = new HashMap<>(16);
	private ResultContent resultContent = new ResultContent();

	/**
	 * Sets only the path; xPath and fileSource stay null, and getTableNames is the one query here
	 * that reads neither.
	 */
	public XmlParseDataModel(String path) {
		super(path);
	}

	public XmlParseDataModel(String path, String[] xPath, FileSource fileSource) {
		super(path);
		this.xPath = xPath;
		this.fileSource = fileSource;
	}

	public ResultContent getResultContent() {
		return resultContent;
	}

	/**
	 * @param params 数据模拟参数
	 * @return 总行数
	 * @throws AbstractSourceException 异常
	 */
	@Override
	public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
		// Column names must be known before counting, so they are parsed first when not yet
		// cached.
		if (colIndexNameMap == null) {
			getColIndexNameMap();
		}
		XmlTotalRowCountHandler xmlTotalRowCountHandler = new XmlTotalRowCountHandler(
				params, xPath, colIndexNameMap, this);
		// Parses the whole file; the count is read from the handler only after parsing ends.
		doParse(xmlTotalRowCountHandler);
		return xmlTotalRowCountHandler.getRowCount();
	}

	/**
	 * @return 表名
	 * @throws AbstractSourceException 异常
	 */
	@Override
	public List<String> getTableNames() throws AbstractSourceException {
		XmlTableNamesHandler xmlTableNamesHandler = new XmlTableNamesHandler();
		doParse(xmlTableNamesHandler);
		// Copies the handler's path set into a list, whose order is the set's iteration order.
		List<String> tableNames = new ArrayList<>(xmlTableNamesHandler.getPathSet());
		return tableNames;
	}

	/**
	 * @return 列索引名称Map
	 * @throws AbstractSourceException 异常
	 */
	@Override
	public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
		// Always reparses, so calling this replaces any cached map with the columns the file has
		// now.
		XmlColIndexNameHandler xmlColIndexNameHandler = new XmlColIndexNameHandler(xPath);
		doParse(xmlColIndexNameHandler);
		colIndexNameMap = xmlColIndexNameHandler.getColIndexNameMap();
		return colIndexNameMap;
	}

	/**
	 * @return 列类型Map(Key为类型,Value为列索引列表)
	 * @throws AbstractSourceException 异常
	 */
	@Override
	public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
		if (colIndexNameMap == null) {
			getColIndexNameMap();
		}
		// The handler gets the type-defining row count from fileSource together with the cached
		// column map and the shared colTypeMap.
		doParse(new XmlColTypeHandler(xPath, fileSource.getDefineTypeRowCount(), colIndexNameMap, colTypeMap));
		return colTypeMap;
	}

	/**
	 * @param colIndex 列索引
	 * @return 列类型
	 * @throws AbstractSourceException 异常
	 */
	@Override
	public String getColType(int colIndex) throws AbstractSourceException {
		return null;
	}

	/**
	 * 获取前N行
	 * @param params 数据模拟参数
	 * @param progressProcessor 进度处理类
	 * @return 结果
	 * @throws AbstractSourceException 异常
	 * @throws DataSourcePersistenceException 异常
	 */
	@Override
	public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException {
		if (colIndexNameMap == null) {
			getColIndexNameMap();
		}
		// Besides the column map, the handler receives the progress processor and this model.
		XmlTopNRowHandler xmlTopNRowHandler = new XmlTopNRowHandler(
				params, progressProcessor, xPath, colIndexNameMap, this);
		doParse(xmlTopNRowHandler);
		return xmlTopNRowHandler.getResultContent();
	}

	/**
	 * Opens a new stream on the path for each call and parses it to the end with the given
	 * handler, closing the stream in finally whether or not parsing fails. Parser configuration,
	 * I/O and SAX errors all become FileSourceFileParseException; for a SAXParseException the
	 * message is built from its line and column.
	 */
	private void doParse(DefaultHandler handler) throws AbstractSourceException {
		InputStream fileInputStream = null;
		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// With DOCTYPE declarations disallowed, any input that contains one fails with a
			// SAXParseException; external entities and external DTD loading are switched off as
			// well.
			saxFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = saxFactory.newSAXParser();
			fileInputStream = getFileInputStream(getPath());
			parser.parse(fileInputStream, handler);
		} catch (ParserConfigurationException e) {
			throw new FileSourceFileParseException(e);
		} catch (SAXParseException e) {
			String msg = getTranslateMessage(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
			throw new FileSourceFileParseException(msg, e);
		} catch (SAXException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			CloseUtil.close(fileInputStream);
		}
	}

	/**
	 * Builds a localized message from the parse position, then appends a localized hint for each
	 * known parser phrase that the raw message contains, so several hints can be appended. A blank
	 * or null message gets no hint.
	 */
	private String getTranslateMessage(String message, int lineNumber, int columnNumber) {
		String translateMessage = Messages.getMLS("saxParseError",
				"xml文件处理失败，第%d行，位置%d。", Messages.ProjectName.ABI_DATA);
		translateMessage = String.format(translateMessage, lineNumber, columnNumber);
		if (StringUtils.isNotBlank(message)
				&& message.contains("The markup in the document following the root element must be well-formed")) {
			translateMessage += Messages.getMLS("rootElementError",
					"有多个根元素。", Messages.ProjectName.ABI_DATA);
		}
		if (StringUtils.isNotBlank(message)
				&& message.contains("XML document structures must start and end within the same entity")) {
			translateMessage += Messages.getMLS("sameEntityError",
					"元素未封闭。", Messages.ProjectName.ABI_DATA);
		}
		if (StringUtils.isNotBlank(message)
				&& message.contains("Invalid byte 1 of 1-byte UTF-8 sequence")) {
			translateMessage += Messages.getMLS("encodeError",
					"未指定正确字符编码。", Messages.ProjectName.ABI_DATA);
		}
		if (StringUtils.isNotBlank(message)
				&& message.contains("A pseudo attribute name is expected")) {
			translateMessage += Messages.getMLS("attributeError",
					"属性名不完整。", Messages.ProjectName.ABI_DATA);
		}
		if (StringUtils.isNotBlank(message)
				&& message.contains("The processing instruction must begin with the name of the target")) {
			translateMessage += Messages.getMLS("beginNameError",
					"文件开头不正确。", Messages.ProjectName.ABI_DATA);
		}
		return translateMessage;
	}

	/**
	 * @param map map
	 * @param value value
	 * @return key
	 */
	public static Integer getKey(Map<Integer, String> map, String value) {
		// Scans every entry, so with duplicate values the last match in iteration order is
		// returned, and null means no entry holds the value. value must not be null, because
		// equals is called on it.
		Integer key = null;
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				key = entry.getKey();
			}
		}
		return key;
	}

	/**
	 * @param levelList levelList
	 * @param xPath xPath
	 * @return bool
	 */
	public static boolean isRecordWrapTag(List<String> levelList, String[] xPath) {
		// True at the element that wraps the records: the depth equals xPath length and every name
		// matches, for example [root, rows] for xPath [root, rows].
		return levelList.size() == xPath.length && compareXPath(levelList, xPath);
	}

	/**
	 * @param levelList levelList
	 * @param xPath xPath
	 * @return bool
	 */
	public static boolean needReadRecord(List<String> levelList, String[] xPath) {
		// True one level below that wrapper, at a record element such as [root, rows, row] for
		// xPath [root, rows].
		return levelList.size() == xPath.length + 1 && compareXPath(levelList, xPath);
	}

	/**
	 * @param levelList levelList
	 * @param xPath xPath
	 * @return bool
	 */
	public static boolean compareXPath(List<String> levelList, String[] xPath) {
		// Checks only the first xPath.length names, so levelList must hold at least that many; the
		// callers' size checks ensure this. An empty xPath matches any list.
		for (int i = 0; i < xPath.length; i++) {
			if (!xPath[i].equals(levelList.get(i))) {
				return false;
			}
		}
		return true;
	}
}
