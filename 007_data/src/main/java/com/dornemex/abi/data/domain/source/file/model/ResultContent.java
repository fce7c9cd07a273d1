/*
 * Holds the result of a topNRow call: messages, preview rows as object arrays, and a row count
 * kept apart from the number of preview rows. The getters return read-only views, so changes go
 * only through the add methods.
 */
package com.dornemex.abi.data.domain.source.file.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName ResultContent
 * @Description 数据类，topNRow方法执行的预览数据及相关信息
 *
 */
public class ResultContent {

	private List<String> messages = new ArrayList<>();
	
	private List<Object[]> previewResult = new ArrayList<>();
	
	private int totalRowCount = 0;

	/**
	 * @return the totalRowCount
	 */
	public int getTotalRowCount() {
		return totalRowCount;
	}
	
	/**
	 * Counts one row per call, independently of addPreviewResult, so the count can exceed the
	 * number of preview rows.
	 */
	public void increaseRowCount() {
		totalRowCount = totalRowCount + 1;
	}

	/**
	 * @return the previewResult
	 */
	public List<Object[]> getPreviewResult() {
		return Collections.unmodifiableList(previewResult);
	}
	
	
	public void addPreviewResult(Object[] row) {
		previewResult.add(row);
	}
	
	protected int getPreviewResultSize(){
		return previewResult.size();
	}
	
	/**
	 * @return the messages
	 */
	public List<String> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	
	public void addMessage(String message) {
		messages.add(message);
	}
	
}
