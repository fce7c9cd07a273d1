/*
 * Repairs an entity's primary-key filter item through its source domain, but only in the preview
 * or extract scene; other scenes leave the entity as it is.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

/**
 * 在预览和抽取场景下修复实体的主键过滤项
 * 
 *
 */
public class STFixEntityPkFilterProcess {

	private BoxFixScene fixScene;

	/**
	 * 构造方法
	 * 
	 * @param fixScene
	 */
	public STFixEntityPkFilterProcess(BoxFixScene fixScene) {
		this.fixScene = fixScene;
	}

	public void process(Entity entity, AbstractDataSourceDomain sourceDomain) {
		if (fixScene == BoxFixScene.preview || fixScene == BoxFixScene.extract) {
			sourceDomain.fixEntityPkFilterItem(entity);
		}
	}

}
