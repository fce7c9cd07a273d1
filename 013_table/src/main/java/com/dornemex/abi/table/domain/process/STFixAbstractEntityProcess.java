/*
 * Runs the single-entity repair at most once per entity name in one pass and caches whether each
 * entity is to be deleted. The short overload starts a pass with empty maps. The long one passes
 * itself and the shared maps to STFixEntityProcess, which gets the same cache and designtime
 * object map.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 修复实体，并按实体名缓存每个实体的修复结果
 */
public class STFixAbstractEntityProcess {
	
	private STFixEntityProcess singleEntityProcess;
	
	public STFixAbstractEntityProcess(UserContext userContext, SourceTableBox box, BoxFixScene scene){
		singleEntityProcess = new STFixEntityProcess(userContext, box, scene);
	}

	public boolean process(AbstractEntity entity, Map<String, AbstractSource> sourcesMap, Map<String, AbstractEntity> entitysMap) {
		// Fresh maps per call mean the cache lasts only for this top-level call.
		return process(entity, sourcesMap, new HashMap<String, DesigntimeDataObject>(), entitysMap, new HashMap<String, Boolean>());
	}
	
	public boolean process(AbstractEntity abstractEntity, Map<String, AbstractSource> sourcesMap,
			Map<String, DesigntimeDataObject> designtimeDataObjectMap,Map<String, AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity) {
		// A null entity gives true and is not cached.
		if(abstractEntity==null)return true;
		String entityName=abstractEntity.getName();
		Boolean fixEntity = hasFixEntity.get(entityName);
		// An entity already handled under this name returns its stored result, even when that
		// result is false.
		if(fixEntity!=null)return fixEntity.booleanValue();
		boolean isDeleteEntity=this.singleEntityProcess.process(this, (Entity)abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
		// The result is stored only after the single-entity call returns, so a repeat of the same
		// name during that call is not answered from the cache.
		hasFixEntity.put(entityName, Boolean.valueOf(isDeleteEntity));
		return isDeleteEntity;
	}
	
}
