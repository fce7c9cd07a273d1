/*
 * Applies source-specific fixes to an entity's extension data and then to its tree properties. It
 * skips both when no designtime data object is given or the scene is analysis.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.runtime.process.ITreePropertyProcessor;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

import java.util.Map;

public class STFixEntityExtensionProcess {
	private BoxFixScene boxFixScene;
	
	public STFixEntityExtensionProcess(BoxFixScene boxFixScene) {
		this.boxFixScene=boxFixScene;
	}
	
	
	public void process(UserContext userContext, AbstractDataSourceDomain sourceDomain,AbstractSource source,
			Entity dmEntity,Map<String,? extends AbstractEntity> entitysMap,DesigntimeDataObject designtimeDataObject) {
		// Both guards return before any domain call, so in these cases the entity is left as it
		// is.
		if(designtimeDataObject==null)return;
		if(boxFixScene==BoxFixScene.analysis)return;
		sourceDomain.fixEntityExtension(userContext, dmEntity, designtimeDataObject);
		
		// 特殊处理树的属性
		ITreePropertyProcessor treePropertyProcessor = sourceDomain.createTreePropertyProcessor();
		// The domain may return no tree processor; then only the tree fix is skipped, since the
		// extension fix above has already run.
		if(null != treePropertyProcessor) {
			treePropertyProcessor.fixTreeProperty(this.boxFixScene, dmEntity);
		}
		
	}

}
