/*
 * Collects what one parse produces: preview rows, messages and a row counter. Excel03Model returns
 * its handler as this type. The getters return read-only views of the live lists, so rows and
 * messages added later still show. The counter is raised separately from the preview list, so it
 * can exceed the number of preview rows.
 */
package com.dornemex.abi.table.domain.source.file.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 解析结果
 */
public class ResultContent {

	private List<String> messages;

	private List<Object[]> previewResult;
	
	private int totalRowCount = 0;
	
	public int getTotalRowCount() {
		return totalRowCount;
	}

	public ResultContent() {
		this.messages = new ArrayList<>();
		this.previewResult = new ArrayList<>();
	}
	
	public void increaseRowCount(){
		totalRowCount++;
	}

	public List<Object[]> getPreviewResult() {
		return Collections.unmodifiableList(previewResult);
	}

	public void addPreviewResult(Object[] row) {
		this.previewResult.add(row);
	}

	protected int getPreviewResultSize(){
		return this.previewResult.size();
	}
	public List<String> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	public void addMessage(String message) {
		this.messages.add(message);
	}


}
