/*
 * Dispatches entity fixing by entity type and remembers each result by entity name for one run.
 * SINGLE entities go to FixEntityProcess and COMMON_UNION entities to FixUnionEntityProcess. Each
 * fixer receives this object and the same maps, so it can fix related entities through process. A
 * true result means the entity should be deleted.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.EntityType;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.HashMap;
import java.util.Map;

public class FixAbstractEntityProcess {
  private Map<EntityType, EntityFixProcessable> entityFixerMap = new HashMap<EntityType, EntityFixProcessable>();

  public FixAbstractEntityProcess(UserContext userContext, Box box, BoxFixScene scene) {
    entityFixerMap.put(EntityType.SINGLE, new FixEntityProcess(userContext, box, scene));
    entityFixerMap.put(EntityType.COMMON_UNION, new FixUnionEntityProcess(userContext, box, scene));
  }

  public boolean process(AbstractEntity entity,
      Map<String, AbstractSource> sourcesMap,
      Map<String, AbstractEntity> entitysMap) {

    // Starts a fresh run: the new empty maps mean no earlier results are reused.
    return process(entity, sourcesMap, new HashMap<String, DesigntimeDataObject>(),
        entitysMap, new HashMap<String, Boolean>());
  }

  public boolean process(AbstractEntity abstractEntity, Map<String, AbstractSource> sourcesMap,
                         Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap,
                         Map<String, Boolean> hasFixEntity) {
    // A null entity counts as one to delete.
    if (abstractEntity == null) {
      return true;
    }

    // 本次执行过程已经修复过
    String entityName = abstractEntity.getName();
    Boolean fixEntity = hasFixEntity.get(entityName);
    if (fixEntity != null) {
      return fixEntity; // 已经处理过了，无需重复
    }

    // Only SINGLE and COMMON_UNION are registered, so the entity must have one of those two types.
    EntityFixProcessable entityFixer = entityFixerMap.get(abstractEntity.getEntityType());

    boolean isDeleteEntity = entityFixer.process(this, abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);

    // The result is stored only after the fixer returns. A recursive call that reaches the same
    // entity during its own fix therefore finds no entry and runs the fixer again.
    hasFixEntity.put(entityName, isDeleteEntity);

    return isDeleteEntity;
  }
}
