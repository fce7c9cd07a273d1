/*
 * Passes the alias of every property in the entity through NameUtil.getPureName, sharing one map
 * across all of them in list order. Null aliases are skipped and stay null.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.NameUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FixDuplicateAliasProcess {

  public void process(Entity dmEntity) {
    List<Property> properties = dmEntity.getProperties();
    // alias修复
    Map<String, Integer> aliasRepeatTimeMap = new HashMap<String, Integer>();
    for (Property property : properties) {
      String alias = property.getAlias();
      if (alias == null) {
        continue;
      }
      property.setAlias(NameUtil.getPureName(alias, aliasRepeatTimeMap));
    }
  }
}
