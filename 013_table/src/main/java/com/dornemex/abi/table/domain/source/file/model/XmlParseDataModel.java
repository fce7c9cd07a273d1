/*
 * Reads an XML file with a SAX parser, building a fresh parser for each query and swapping only
 * the handler: row count, table paths, column names, column types or first rows. The column
 * index-to-name map is parsed once into a field, and the count, type and row queries fill it first
 * when it is still null. The static helpers compare the handler's stack of open element names
 * against the configured xPath to tell a record-wrapping element from a field inside a record.
 * Every parse failure leaves as a FileSourceFileParseException, and a SAX syntax error also
 * carries a localized line and column.
 */
package com.dornemex.abi.table.domain.source.file.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.data.domain.source.file.handler.XmlColIndexNameHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlColTypeHandler;
import com.dornemex.abi.data.domain.source.file.handler.XmlTableNamesHandler;
import com.dornemex.abi.table.domain.source.file.handler.XmlTopNRowHandler;
import com.dornemex.abi.table.domain.source.file.handler.XmlTotalRowCountHandler;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseDataModel extends AbstractFileModel {

    /**
     * Element names from the root down, matched position by position against the handler's level
     * list in compareXPath.
     */
    private String[] xPath;

    private FileSource fileSource;

    /**
     * Stays null until getColIndexNameMap runs; each call to that method reparses the file and
     * replaces this value.
     */
    private Map<Integer, String> colIndexNameMap;

    /**
     * The same instance is handed to XmlColTypeHandler on every getColTypeMap call and then
     * returned; nothing here clears it between calls.
     */
    private Map<String, Set<String>> colTypeMap = new HashMap<String, Set<String>>(16);

    /**
     * Starts empty and is returned by getResultContent; topNRow returns its handler's own result
     * rather than this field.
     */
    private ResultContent resultContent = new ResultContent();

    /**
     * Sets only the path, so xPath and fileSource stay null; getTableNames and getColType are the
     * only queries that read neither.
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
     * 获得记录总行数.
     */
    @Override
    public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
        // The row-count handler needs the column map, so it is parsed first in a separate pass
        // over the file.
        if (this.colIndexNameMap == null) {
            getColIndexNameMap();
        }
        XmlTotalRowCountHandler xmlTotalRowCountHandler = new XmlTotalRowCountHandler(params, xPath, colIndexNameMap, this);
        doParse(xmlTotalRowCountHandler);
        return xmlTotalRowCountHandler.getRowCount();
    }

    @Override
    public List<String> getTableNames() throws AbstractSourceException {
        XmlTableNamesHandler xmlTableNamesHandler = new XmlTableNamesHandler();
        doParse(xmlTableNamesHandler);
        // Copies the handler's path set into a list, so the order is whatever order the set
        // iterates in.
        List<String> tableNames = new ArrayList<String>(xmlTableNamesHandler.getPathSet());
        return tableNames;
    }

    @Override
    public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
        XmlColIndexNameHandler xmlColIndexNameHandler = new XmlColIndexNameHandler(xPath);
        doParse(xmlColIndexNameHandler);
        this.colIndexNameMap = xmlColIndexNameHandler.getColIndexNameMap();
        return colIndexNameMap;
    }

    @Override
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        if (this.colIndexNameMap == null) {
            getColIndexNameMap();
        }
        // Runs after the column map exists; the handler gets that map and writes into colTypeMap,
        // which is returned once parsing ends.
        doParse(new XmlColTypeHandler(xPath, fileSource.getDefineTypeRowCount(), colIndexNameMap, colTypeMap));
        return colTypeMap;
    }

    @Override
    public String getColType(int colIndex) throws AbstractSourceException {
        // Returns null for every index without reading the file.
        return null;
    }

    @Override
    public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {
        if (this.colIndexNameMap == null) {
            getColIndexNameMap();
        }
        XmlTopNRowHandler xmlTopNRowHandler = new XmlTopNRowHandler(params, progressProcessor, xPath, colIndexNameMap, this);
        doParse(xmlTopNRowHandler);
        return xmlTopNRowHandler.getResultContent();
    }

    /**
     * Builds a new factory per call, and the features must be set before newSAXParser because they
     * only apply to parsers created afterwards. A feature this parser does not support makes
     * setFeature throw ParserConfigurationException, which ends in the first catch.
     */
    private void doParse(DefaultHandler handler) throws AbstractSourceException {
        InputStream fileInputStream = null;
        try {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            //xxe漏洞处理
            saxFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With this feature on, any DOCTYPE in the file raises a SAXParseException, which
            // takes the translated-message branch below.
            saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = saxFactory.newSAXParser();
            // The stream is opened only after the parser was built, so a configuration failure
            // never opens the file.
            fileInputStream = getFileInputStream(this.getPath());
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

    private String getTranslateMessage(String message, int lineNumber, int columnNumber) {
        String translateMessage = Messages.getMLS("saxParseError", "xml文件处理失败，第%d行，位置%d。",
                Messages.ProjectName.ABI_DATA_TABLE);
        //完善异常信息显示，帮助用户了解异常的位置信息。
        translateMessage = String.format(translateMessage, lineNumber, columnNumber);
        // These matches rely on the parser's English message text; other wording gets no hint.
        if (StringUtils.isNotBlank(message) && message.contains("The markup in the document following the root element must be well-formed")) {
            translateMessage += Messages.getMLS("rootElementError", "有多个根元素。", Messages.ProjectName.ABI_DATA_TABLE);
        }
        if (StringUtils.isNotBlank(message) && message.contains("XML document structures must start and end within the same entity")) {
            translateMessage += Messages.getMLS("sameEntityError", "元素未封闭。", Messages.ProjectName.ABI_DATA_TABLE);
        }
        if (StringUtils.isNotBlank(message) && message.contains("Invalid byte 1 of 1-byte UTF-8 sequence")) {
            translateMessage += Messages.getMLS("encodeError", "未指定正确字符编码。", Messages.ProjectName.ABI_DATA_TABLE);
        }
        if (StringUtils.isNotBlank(message) && message.contains("A pseudo attribute name is expected")) {
            translateMessage += Messages.getMLS("attributeError", "属性名不完整。", Messages.ProjectName.ABI_DATA_TABLE);
        }
        if (StringUtils.isNotBlank(message) && message.contains("The processing instruction must begin with the name of the target")) {
            translateMessage += Messages.getMLS("beginNameError", "文件开头不正确。", Messages.ProjectName.ABI_DATA_TABLE);
        }
        return translateMessage;
    }


    /**
     * Scans every entry without stopping early, so when several keys share the value the last one
     * in iteration order wins; returns null if none match. value must not be null because equals
     * is called on it.
     */
    public static Integer getKey(Map<Integer, String> map, String value) {
        Integer key = null;
        //Map,HashMap并没有实现Iteratable接口.不能用于增强for循环.
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                key = entry.getKey();
            }
        }
        return key;
    }

    /**
     * Example with xPath {root, rows}: the level list [root, rows] is the wrapping tag, and [root,
     * rows, row] makes needReadRecord true.
     */
    public static boolean isRecordWrapTag(List<String> levelList, String[] xPath) {
        return levelList.size() == xPath.length && compareXPath(levelList, xPath);
    }

    public static boolean needReadRecord(List<String> levelList, String[] xPath) {
        return levelList.size() == xPath.length + 1 && compareXPath(levelList, xPath);
    }

    /**
     * Checks only the first xPath.length levels and would index past a shorter list; both callers
     * test the size first and rely on && short-circuiting. An empty xPath matches any list.
     */
    public static boolean compareXPath(List<String> levelList, String[] xPath) {
        for (int i = 0; i < xPath.length; i++) {
            if (!xPath[i].equals(levelList.get(i))) {
                return false;
            }
        }
        return true;
    }
}
