/*
 * Holds the outcome of one warning-rule run. It carries either an error code and message, or the
 * hit count with the warning flag derived from it, the post-script text and, in preview, the hit
 * rows.
 */
package com.dornemex.abi.core.brief;

import java.util.List;

/**
 * 预警规则的执行结果
 */
public class WarningRule {

	public WarningRule() {
	}

	public WarningRule(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * 是否出错，只有出错时才有错误编码
	 */
	public boolean isError() {
		return errorCode != null;
	}

	private Integer errorCode;

	private String errorMessage;

	/**
	 * 是否触发预警（有行命中条件）
	 */
	private boolean warning;

	/**
	 * 命中条件的行数
	 */
	private int hitRowsCount;

	/**
	 * 后处理脚本的结果
	 */
	private String display;

	/**
	 * 命中的行（仅预览时）
	 */
	private List<List<String>> previewMatrix;

	void setHitRowsCount(int hitRowsCount) {
		this.hitRowsCount = hitRowsCount;
		// The flag is set only here, in step with the count, so zero hits always leaves warning
		// false.
		this.warning = hitRowsCount > 0;
	}

	void setDisplayText(String display) {
		this.display = display;
	}

	void setPreviewMatrix(List<List<String>> previewMatrix) {
		this.previewMatrix = previewMatrix;
	}
}
