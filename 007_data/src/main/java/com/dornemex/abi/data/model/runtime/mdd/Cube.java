/*
 * Models a multidimensional cube of dimensions and measures and converts it into a design-time
 * Entity. Callers fill it through setters and the add methods, while the getters expose the lists
 * read-only. toDM maps the cube id to the entity's associate name, lets each dimension add its own
 * properties, and then adds each measure as a property listed under a measures subview.
 * getDimension and getMeasure search linearly by id or number.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.model.designtime.DMGroupItemView;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntitySubView;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Cube {
  private String id;
  private String number;
  private String name;
  private String displayName;
  private List<Dimension> dimensions = new ArrayList<>();
  private List<Measure> measures = new ArrayList<>();

  public Cube() {
  }

  public Cube(String name, String displayName) {
    this.name = name;
    this.displayName = displayName;
  }


  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * The read-only view wraps the live list, so later add calls show through it; changes must go
   * through the add methods.
   */
  public final List<Dimension> getDimensions() {
    return Collections.unmodifiableList(dimensions);
  }

  public final void addDimension(Dimension dimension) {
    dimensions.add(dimension);
  }

  public final void addAllDimension(List<Dimension> dimensions) {
    this.dimensions.addAll(dimensions);
  }

  public final List<Measure> getMeasures() {
    return Collections.unmodifiableList(measures);
  }

  public final void addMeasure(Measure measure) {
    measures.add(measure);
  }

  public final void addAllMeasure(List<Measure> measures) {
    this.measures.addAll(measures);
  }

  /**
   * Returns the name of the first dimension, in insertion order, that has the hierarchy, or null
   * when none does.
   */
  public String getDimensionNameByHierarchyName(String hierarchyName) {
    for (Dimension dimension : dimensions) {
      if (dimension.hasHierarchy(hierarchyName)) {
        return dimension.getName();
      }
    }
    return null;
  }

  public Entity toDM() {
    Entity entity = new Entity();
    entity.setDirectModel(true);
    entity.setName(NameUtil.getPureName(getName(), new HashMap<>()));
    entity.setAssociateName(getId());
    entity.setAlias(getDisplayName());
    List<Property> properties = entity.getProperties();

    // Dimensions write into the entity themselves and run before measures, so dimension properties
    // come first in the properties list.
    if (!dimensions.isEmpty()) {
      for (Dimension dimension : dimensions) {
        dimension.toDM(entity);
      }
    }

    // The measures subview is created only when at least one measure exists, and the subViews list
    // is created only when absent, so any existing subviews are kept.
    if (!measures.isEmpty()) {
      EntitySubView entitySubView = new EntitySubView();
      entitySubView.setName("measures");
      entitySubView.setAlias(Messages.getMLS("measures", "度量", Messages.ProjectName.ABI_DATA));
      entitySubView.setViewItems(new ArrayList<>());
      if (entity.getSubViews() == null) {
        entity.setSubViews(new ArrayList<>());
      }
      entity.getSubViews().add(entitySubView);


      for (Measure measure : measures) {
        // Each measure's property goes into the entity's properties and, by its name, into the
        // measures subview.
        Property property = measure.toDM();
        properties.add(property);
        if (entitySubView != null) {
          entitySubView.getViewItems().add(new DMGroupItemView(property.getName()));
        } else {
          if (entity.getViewItems() == null) {
            entity.setViewItems(new ArrayList<>());
          }
          entity.getViewItems().add(new DMGroupItemView(property.getName()));
        }
      }
    }

    return entity;
  }


  /**
   * Each dimension is tested on id, then on number, and the first match in insertion order wins.
   * equals is called on the dimension's id and number, so both must be non-null.
   */
  public Dimension getDimension(String key) {
    for (Dimension dimension : dimensions) {
      if (dimension.getId().equals(key) || dimension.getNumber().equals(key)) {
        return dimension;
      }
    }
    return null;
  }

  /**
   * Same lookup as getDimension: the first measure whose id or number equals the key, or null when
   * none matches.
   */
  public Measure getMeasure(String key) {
    for (Measure measure : measures) {
      if (measure.getId().equals(key) || measure.getNumber().equals(key)) {
        return measure;
      }
    }
    return null;
  }
}
