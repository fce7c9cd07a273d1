/*
 * Represents one hierarchy of ordered levels and writes it into a design-time Entity. toDM adds
 * one property per level. With two or more levels it also adds three string columns for id, parent
 * id and display name, plus a parent-child definition on the entity, and groups all of these under
 * the hierarchy's pure name. Every added property is listed either in the given subview or, when
 * that is null, in the entity's own view items.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.data.model.designtime.DMGroupItemView;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntitySubView;
import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Hierarchy implements IHierarchy {

  private final String id;
  private final String number;
  private final String name;
  private final String displayName;
  private List<Level> levels = new ArrayList<>();

  public Hierarchy(String id, String number, String name, String displayName) {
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

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public List<Level> getLevels() {
    return Collections.unmodifiableList(levels);
  }

  public void addLevel(Level level) {
    levels.add(level);
  }

  public void addAllLevel(List<Level> levels) {
    this.levels.addAll(levels);
  }


  @Override
  public void toDM(Entity entity, EntitySubView entitySubView) {
    List<Property> properties = entity.getProperties();
    // An empty hierarchy adds nothing to the entity.
    if (!levels.isEmpty()) {
      Parild parild = null;
      String pcdName = NameUtil.getPureName(name, new HashMap<>());
      // A single level needs no parent-child structure: parild stays null, and the level property
      // keeps whatever group level.toDM gave it.
      if (levels.size() > 1) {
        // Column names come from suffixing the raw name, so a hierarchy named Region gets the
        // associate names Region_PCDID, Region_PCDPID and Region_PCDNAME; the property names are
        // the pure forms of these.
        Property pcdIdProperty = createPCDProperty(name + "_PCDID", displayName + "_PCDID");
        pcdIdProperty.setGroup(pcdName);
        properties.add(pcdIdProperty);

        Property pcdPIdProperty = createPCDProperty(name + "_PCDPID", displayName + "_PCDPID");
        pcdPIdProperty.setGroup(pcdName);
        properties.add(pcdPIdProperty);

        Property pcdNameProperty = createPCDProperty(name + "_PCDNAME", displayName + "_PCDNAME");
        pcdNameProperty.setGroup(pcdName);
        properties.add(pcdNameProperty);

        // The parent-child definition points to the three columns by their property names, with
        // the name column as the default display field. It is appended to the entity's list, which
        // is created if absent.
        parild = new Parild();
        parild.setNecessary(Parild.Necessary.RootRepresented);
        parild.setName(pcdName);
        parild.setAssociateName(name);
        parild.setAlias(displayName);
        parild.setIdField(pcdIdProperty.getName());
        parild.setParentIdField(pcdPIdProperty.getName());
        parild.setDefaultDisplayField(pcdNameProperty.getName());
        if (entity.getParilds() == null) {
          entity.setParilds(new ArrayList<>());
        }
        entity.getParilds().add(parild);

        // The three helper columns are listed before any level column, in the order id, parent id,
        // name.
        if(entitySubView != null) {
          entitySubView.getViewItems().add(new DMGroupItemView(pcdIdProperty.getName()));
          entitySubView.getViewItems().add(new DMGroupItemView(pcdPIdProperty.getName()));
          entitySubView.getViewItems().add(new DMGroupItemView(pcdNameProperty.getName()));
        } else {
          if(entity.getViewItems() == null) {
            entity.setViewItems(new ArrayList<>());
          }
          entity.getViewItems().add(new DMGroupItemView(pcdIdProperty.getName()));
          entity.getViewItems().add(new DMGroupItemView(pcdPIdProperty.getName()));
          entity.getViewItems().add(new DMGroupItemView(pcdNameProperty.getName()));
        }


      }

      // Levels are added in list order after the helper columns, and when a parild exists each
      // level also joins the hierarchy's group.
      for (Level level : levels) {
        Property property = level.toDM();
        properties.add(property);
        if(parild != null) {
          property.setGroup(pcdName);
        }
        if(entitySubView != null) {
          entitySubView.getViewItems().add(new DMGroupItemView(property.getName()));
        } else {
          if(entity.getViewItems() == null) {
            entity.setViewItems(new ArrayList<>());
          }
          entity.getViewItems().add(new DMGroupItemView(property.getName()));
        }
      }
    }
  }

  /**
   * Helper columns are always strings, both as data type and as appointed type. The associate name
   * keeps the raw schema name, while the property name is its pure form.
   */
  private static Property createPCDProperty(String schemaName, String schemaAlias) {
    Property property = new Property();
    property.setName(NameUtil.getPureName(schemaName, new HashMap<>()));
    property.setAssociateName(schemaName);
    property.setAlias(schemaAlias);
    property.setDataType(DesigningDataType.STRING);
    property.setAppointedDataType(DesigningDataType.STRING);
    return property;
  }

}
