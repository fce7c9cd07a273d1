/*
 * Carries one brief result: either an error code with a message, or a display text with a preview
 * matrix of string rows.
 */
package com.dornemex.abi.core.brief;

import java.util.List;

/**
 * 输出结果
 */
public class BriefOutput {

	public BriefOutput() {
	}

	public BriefOutput(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * 是否出错
	 */
	public boolean isError() {
		// Only a non-null code marks an error, so the no-argument constructor yields a success.
		return errorCode != null;
	}

	/**
	 * 错误编码
	 */
	private Integer errorCode;

	/**
	 * 错误描述
	 */
	private String errorMessage;

	/**
	 * 最具概括力的展示数据
	 */
	private String display;

	/**
	 * 结构化预览数据
	 */
	private List<List<String>> previewMatrix;

	public void setPreviewMatrix(List<List<String>> previewMatrix) {
		this.previewMatrix = previewMatrix;
	}

	public void setDisplayText(String text) {
		this.display = text;
	}
}
