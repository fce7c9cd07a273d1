/*
 * Applies the source domain's primary key filter fix only when the scene given at construction is
 * preview or extract; any other scene leaves the entity untouched.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.Entity;

/**
 * 在预览和抽取场景下修复实体的主键过滤项
 */
public class FixEntityPkFilterProcess {

	private BoxFixScene fixScene;

	public FixEntityPkFilterProcess(BoxFixScene fixScene) {
		this.fixScene = fixScene;
	}

	public void process(Entity entity, AbstractDataSourceDomain sourceDomain) {
		if (fixScene == BoxFixScene.preview || fixScene == BoxFixScene.extract) {
			sourceDomain.fixEntityPkFilterItem(entity);
		}
	}
}
