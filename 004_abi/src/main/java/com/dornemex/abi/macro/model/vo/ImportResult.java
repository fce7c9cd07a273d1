/*
 * Collects the outcome of a macro import. Succeeded and conflicting UIDs are appended in call
 * order to lists that start empty. The allSuccess flag stays false until it is set explicitly,
 * because nothing here derives it from the lists.
 */
package com.dornemex.abi.macro.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {
	/** 是否全部导入成功*/
	private boolean allSuccess = false;

	/** 导入成功的宏UID*/
	private List<String> successUids = new ArrayList<>();

	/** Uid冲突列表*/
	private List<String> conflictUids = new ArrayList<>();

	public List<String> getConflictUids() {
		return conflictUids;
	}

	public void addSuccessUid(String uid) {
		this.successUids.add(uid);
	}

	public List<String> getSuccessUids() {
		return successUids;
	}

	public void addConflictUid(String uid) {
		this.conflictUids.add(uid);
	}

	public void setAllSuccess(boolean allSuccess) {
		this.allSuccess = allSuccess;
	}

	public boolean isAllSuccess() {
		return allSuccess;
	}
}
