/*
 * Groups merged directory trees under one app type string.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合的目录树数据
 * 
 */
public class DirectoryGroupVo {
	private String appType;
	private List<DirectoryMergeVo> directoryMergeVos;

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public List<DirectoryMergeVo> getDirectoryMergeVos() {
		return directoryMergeVos;
	}

	public void setDirectoryMergeVos(List<DirectoryMergeVo> directoryMergeVos) {
		this.directoryMergeVos = directoryMergeVos;
	}
	
	/**
	 * Creates the list with capacity 10 on first use, so callers can add without calling the
	 * setter first; a list passed to the setter is appended to directly.
	 */
	public void addDirectory(DirectoryMergeVo dmv) {
		if(this.directoryMergeVos == null) {
			this.directoryMergeVos = new ArrayList<>(10);
		}
		this.directoryMergeVos.add(dmv);
	}
	
	

}
