/*
 * Repairs a design entity against its live counterpart in a way chosen by the scene given at
 * construction. In the data-modeling and preview scenes, the work goes to the data source domain
 * and deletion is never requested. In the extract scene, the illegal-property check runs first,
 * and the parent and sub-view repairs run only when the entity is to be kept.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.Entity;

public class FixEntityWithLiveRuntimeProcess {
	private FixEntityIllegalPropertyRuntimeProcess fixEntityIllegalPropertyProcess;
	private FixEntityParildRuntimeProcess fixEntityParildProcess;
	private FixEntitySubViewRuntimeProcess fixEntitySubViewProcess;

	private BoxFixScene scene;

	public FixEntityWithLiveRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;
		this.fixEntityIllegalPropertyProcess = 
				new FixEntityIllegalPropertyRuntimeProcess();
		this.fixEntityParildProcess = new FixEntityParildRuntimeProcess();
		this.fixEntitySubViewProcess = new FixEntitySubViewRuntimeProcess();
	}
	
	public boolean process(AbstractDataSourceDomain sourceDomain,
							Entity dmEntity,
							Entity liveEntity){
		
		// With no live entity there is nothing to compare against, so nothing is changed and
		// deletion is not requested.
		if( ( liveEntity == null) ) { 
			return false;
		}
		if (scene == BoxFixScene.datamodeling 
				|| scene == BoxFixScene.preview){
			sourceDomain.fixLocalEntityPropertyFromLive(
					dmEntity, liveEntity, false);
			return false;
		}else if( scene == BoxFixScene.extract ) {
			boolean isDeleteEntity = fixEntityIllegalPropertyProcess.process(
					sourceDomain,dmEntity,liveEntity);
			if (!isDeleteEntity) {
				fixEntityParildProcess.process(dmEntity, liveEntity);
				// The sub-view repair runs last, so it prunes view items against the property list
				// as the two earlier steps left it.
				fixEntitySubViewProcess.process(dmEntity, liveEntity);
			}
			return isDeleteEntity;
			 
		}
		
		// Any other scene, such as analysis, makes no change.
		return false;
	}
}
