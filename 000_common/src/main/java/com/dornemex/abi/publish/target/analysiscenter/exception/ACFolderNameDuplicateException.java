/*
 * Raised for a duplicate folder name. It always carries the FOLDER_NAME_DUPLICATE code and
 * overrides isExpectedStatus.
 */
package com.dornemex.abi.publish.target.analysiscenter.exception;

/**
 * 分析中心同一层级下的文件夹重名
 */
public class ACFolderNameDuplicateException extends AnalysisCenterException {

	private static final long serialVersionUID = 2217016385563218470L;

	/**
	 * Takes no cause or message, so the error code alone identifies the failure.
	 */
	public ACFolderNameDuplicateException() {
		super(ErrorCode.FOLDER_NAME_DUPLICATE);
	}

	/**
	 * A duplicate name is reported as an expected status.
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
