package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.Map;

/**
 * Fixing strategy for one entity type. The caller process is passed in so dependent entities can
 * go back through it and share the hasFixEntity cache.
 */
public interface EntityFixProcessable<T extends AbstractEntity> {
  /**
   * @param fixAbstractEntityProcess 调用方的实体修复过程
   * @param entity 当前处理的实体
   * @param sourcesMap 全局sourcesMap 内存匹配
   * @param designtimeDataObjectMap 全局designtimeDataObjectMap 内存匹配
   * @param entitysMap 全局entitysMap 内存匹配
   * @param hasFixEntity 记录已处理实体的结果，避免重复处理
   * @return 是否删除实体
   */
  boolean process(FixAbstractEntityProcess fixAbstractEntityProcess, T entity, Map<String, AbstractSource> sourcesMap,
      Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity);
}
