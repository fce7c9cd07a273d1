/*
 * Contract for a named hierarchy with a display name that writes its properties into an Entity,
 * listing them in the given subview or on the entity itself when the subview is null.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntitySubView;

public interface IHierarchy {
  String getName();

  String getDisplayName();

  void toDM(Entity entity, EntitySubView entitySubView);
}
