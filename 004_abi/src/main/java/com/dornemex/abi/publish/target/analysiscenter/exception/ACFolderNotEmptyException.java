/*
 * Signals that an analysis center folder still holds content. It carries the FOLDER_NOT_EMPTY code
 * and reports itself as an expected status.
 */
package com.dornemex.abi.publish.target.analysiscenter.exception;

/**
 * 分析中心的文件夹下仍有内容，不能删除
 */
public class ACFolderNotEmptyException extends AnalysisCenterException {

	private static final long serialVersionUID = -3518270951346208853L;

	public ACFolderNotEmptyException() {
		super(ErrorCode.FOLDER_NOT_EMPTY);
	}

	/**
	 * A non-empty folder is reported as an expected status.
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
