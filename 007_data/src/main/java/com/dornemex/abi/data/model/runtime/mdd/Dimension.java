/*
 * Holds a cube dimension's final identifiers and its ordered hierarchies, and writes them into a
 * design-time entity. Hierarchies only grow through addHierarchy and are exposed read-only. toDM
 * creates one sub view named after the dimension and adds it to the entity, creating the sub view
 * list if missing. Each hierarchy then writes itself into the entity and that sub view, in
 * insertion order.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntitySubView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 立方体的维度，由若干层次组成；toDM把每个层次写入实体，并放在以维度命名的子视图下
 */
public class Dimension {

  private final String id;
  private final String number;
  private final String name;
  private final String displayName;
  private List<IHierarchy> hierarchies = new ArrayList<>();

  public Dimension(String id, String number, String name, String displayName) {
    this.id = id;
    this.number = number;
    this.name = name;
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public String getNumber() {
    return number;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<IHierarchy> getHierarchies() {
    // This is a read-only view over the live list, so hierarchies added later show through it.
    return Collections.unmodifiableList(hierarchies);
  }

  public void addHierarchy(IHierarchy hierarchy) {
    hierarchies.add(hierarchy);
  }

  public boolean hasHierarchy(String hierarchyName) {
    for (IHierarchy hierarchy : hierarchies) {
      // The match is an exact, case-sensitive equals on the name; the first hit returns.
      if (hierarchy.getName().equals(hierarchyName)) {
        return true;
      }
    }
    return false;
  }

  public void toDM(Entity entity) {
    EntitySubView entitySubView = new EntitySubView();
    entitySubView.setName(name);
    entitySubView.setAlias(displayName);
    entitySubView.setViewItems(new ArrayList<>());
    // toDM does not check existing sub views, so calling it twice adds a second sub view with the
    // same name.
    if (entity.getSubViews() == null) {
      entity.setSubViews(new ArrayList<>());
    }
    entity.getSubViews().add(entitySubView);
    for (IHierarchy hierarchy : hierarchies) {
      hierarchy.toDM(entity, entitySubView);
    }
  }
}
