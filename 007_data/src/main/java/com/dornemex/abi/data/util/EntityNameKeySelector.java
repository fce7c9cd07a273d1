/*
 * Supplies each entity's name as its map key, so entities sharing a name share a key.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.util.MapUtils;

/**
 * 以实体名称作为映射表的键
 */
public class EntityNameKeySelector implements MapUtils.IMapKeySelector<AbstractEntity> {

  @Override
  public String getKey(final AbstractEntity entity) {
    return entity.getName();
  }
}
