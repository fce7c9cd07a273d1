/*
 * Contract for adjusting an entity's filter items from its parent entity's filter.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Entity;

import java.util.Map;

/**
 * 承接父实体时对过滤条件的处理
 */
public interface IParentEntityFilterProcessor {

	/**
	 * Receives the scene, the source entity and the map of entities.
	 */
	void fixFilterItemWithParentFilter(BoxFixScene fixScene, Entity sourceEntity, Map<String, AbstractEntity> entitysMap);
}
