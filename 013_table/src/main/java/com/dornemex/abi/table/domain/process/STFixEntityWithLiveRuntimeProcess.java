/*
 * Applies fixes that depend on the entity read live from the source, chosen by the fix scene, and
 * reports whether the modeling entity should be deleted. Without a live entity it does nothing,
 * and only the extract scene can ask for deletion.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.runtime.process.FixEntityParildRuntimeProcess;
import com.dornemex.abi.data.model.runtime.process.FixEntitySubViewRuntimeProcess;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

/**
 * 物理表存在才会进入的process
 */
public class STFixEntityWithLiveRuntimeProcess {
	private STFixEntityIllegalPropertyRuntimeProcess fixEntityIllegalPropertyProcess;
	private FixEntityParildRuntimeProcess fixEntityParildProcess;
	private FixEntitySubViewRuntimeProcess fixEntitySubViewProcess;
	private BoxFixScene scene;

	public STFixEntityWithLiveRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;
		this.fixEntityIllegalPropertyProcess = new STFixEntityIllegalPropertyRuntimeProcess();
		this.fixEntityParildProcess = new FixEntityParildRuntimeProcess();
		this.fixEntitySubViewProcess = new FixEntitySubViewRuntimeProcess();
	}

	/**
	 * @return 实体是否需要删除
	 */
	public boolean process(AbstractDataSourceDomain sourceDomain, Entity dmEntity, Entity liveEntity) {
		// With no live entity there is nothing to compare, so the entity is kept.
		if (liveEntity == null) {
			return false;
		}
		// In data-modeling and preview, properties are copied from the live entity with the flag
		// set to false, and the entity is never deleted.
		if (this.scene == BoxFixScene.datamodeling || this.scene == BoxFixScene.preview) {
			sourceDomain.fixLocalEntityPropertyFromLive(dmEntity, liveEntity, false);
			return false;
		}
		if (this.scene == BoxFixScene.extract) {
			boolean isDeleteEntity = this.fixEntityIllegalPropertyProcess.process(sourceDomain, dmEntity, liveEntity);
			// The Parild and sub-view fixes run only on entities that survive the illegal-property
			// check.
			if (!isDeleteEntity) {
				this.fixEntityParildProcess.process(dmEntity, liveEntity);
				this.fixEntitySubViewProcess.process(dmEntity, liveEntity);
			}
			return isDeleteEntity;
		}
		// Any other scene leaves the entity unchanged.
		return false;
	}
}
