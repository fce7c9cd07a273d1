/*
 * Driven by a SAX parse. Field elements accepted by needReadRecord fill row by element name. The
 * closing tag of a record element then turns row into output through the file source domain's
 * filterRow and getOutputData. In preview mode, rows collect in resultContent until topN are held;
 * otherwise each row goes to the data writer, and the progress processor may stop the read. Once
 * finished is set, text, fields and records are ignored, but the element stack is still kept in
 * step.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.abi.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取xml数据表的记录，经filterRow筛选、行列转换后：预览时收集前topN行，取数时写入数据写入器
 */
public class XmlTopNRowHandler extends DefaultHandler {

	private final RunningTimeParams params;

	private final ProgressProcessor progressProcessor;

	private final String[] xPath;

	private final AbstractFileModel model;

	private final List<String> levelList = new ArrayList<>();

	private final StringBuilder text = new StringBuilder();

	/**
	 * Field name to trimmed text for the current record; a repeated field name keeps only its last
	 * value.
	 */
	private final Map<String, String> row = new HashMap<>(16);

	private final ResultContent resultContent = new ResultContent();

	/**
	 * Counts every record closed while not finished, including records filterRow drops, starting
	 * at 1, and is passed to filterRow as the record number.
	 */
	private int recordCount;

	/**
	 * 预览已满或已达取数上限后，其余记录不再处理
	 */
	private boolean finished;

	public XmlTopNRowHandler(RunningTimeParams params, ProgressProcessor progressProcessor, String[] xPath,
			Map<Integer, String> colIndexNameMap, AbstractFileModel model) {
		this.params = params;
		this.progressProcessor = progressProcessor;
		this.xPath = xPath;
		this.model = model;
	}

	public ResultContent getResultContent() {
		return resultContent;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		levelList.add(qName);
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is not collected once finished, but the opening and closing handlers still reset it
		// and keep the stack balanced.
		if (!finished && XmlParseDataModel.needReadRecord(levelList, xPath)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!finished) {
			if (XmlParseDataModel.needReadRecord(levelList, xPath)) {
				// Values are taken at the field's closing tag, trimmed; an empty element is stored
				// as well.
				row.put(qName, text.toString().trim());
			} else if (XmlParseDataModel.isRecordWrapTag(levelList, xPath)) {
				recordCount++;
				// Cleared even when handling throws, so no values from this record reach the next
				// one, and the thread's cached row from ThreadCache is emptied too.
				try {
					handleRecord();
				} finally {
					row.clear();
					ThreadCache.getRow().clear();
				}
			}
		}
		// Reset after every closing tag so the next element starts with empty text.
		text.setLength(0);
		levelList.remove(levelList.size() - 1);
	}

	private void handleRecord() throws SAXException {
		// A record that arrives after the preview is full sets finished without calling filterRow;
		// with topN 10, the eleventh record ends record handling.
		if (params.isPreview() && resultContent.getPreviewResult().size() >= params.getTopN()) {
			finished = true;
			return;
		}
		List<Map<String, Object>> filterRowList = model.getFileSourceDomain().filterRow(recordCount, row,
				params.getRuntimeFilter(), params.getRuntimeEntity(), resultContent);
		// A null or empty list means the record was filtered out; it has still been counted.
		if (CollectionUtils.isEmpty(filterRowList)) {
			return;
		}
		for (Map<String, Object> filterRow : filterRowList) {
			Object[] objects = AbstractDataSourceDomain.getOutputData(filterRow, params.getRuntimeEntity(), params.isPreview());
			if (progressProcessor != null) {
				// Called for each output row before the preview check, so a row turned away
				// because the preview is full is still counted.
				progressProcessor.dealOneRow();
			}
			if (params.isPreview()) {
				// One record can expand to several rows, so the limit is checked for each; rows
				// past topN are dropped.
				if (resultContent.getPreviewResult().size() >= params.getTopN()) {
					finished = true;
					return;
				}
				resultContent.addPreviewResult(objects);
			} else {
				try {
					params.getDataSourceWriter().writeData(objects);
				} catch (DataSourcePersistenceException e) {
					// endElement may throw only SAXException, so checked exceptions are wrapped in
					// SAXException subtypes for the caller of the parse to unwrap.
					throw new DataSourceExceptionSAXException(e);
				} catch (InterruptedException e) {
					throw new InterruptedSAXException(e);
				}
				if (progressProcessor != null) {
					progressProcessor.writeOneRow();
					// The limit is checked only after a write, so the row that reaches it is kept;
					// the rest of this record's rows and all later records are skipped.
					if (progressProcessor.isDataLimit()) {
						finished = true;
						return;
					}
				}
			}
		}
	}
}
