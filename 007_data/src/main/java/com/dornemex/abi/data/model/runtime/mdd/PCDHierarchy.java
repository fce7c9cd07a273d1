/*
 * Models a parent-child hierarchy stored in three columns, each described by a PCDProperty: a
 * unique id, a parent id and a display value. toDM writes the hierarchy into a design-time Entity.
 * Each column becomes a string Property grouped under the hierarchy's converted name. A Parild
 * names the id, parent-id and display or sort fields, and the added field names become view items
 * on either the given sub-view or the entity. toDM dereferences all three PCDProperty fields, so
 * they must be set before it runs.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCDHierarchy implements IHierarchy {

  private String id;
  private String name;
  private String number;
  private String displayName;
  // 非空
  private boolean isNecessary;
  // 唯一id，非空
  private PCDProperty idProperty;
  // 父级id
  private PCDProperty parentIdProperty;
  // 名称属性
  private PCDProperty displayProperty;

  public PCDHierarchy() {
  }

  /**
   * number comes before name in the argument list, so a caller that passes them in
   * field-declaration order would swap the two.
   */
  public PCDHierarchy(String id, String number, String name, String displayName, PCDProperty idProperty,
      PCDProperty parentIdProperty, PCDProperty displayProperty, boolean isNecessary) {
    this.id = id;
    this.number = number;
    this.name = name;
    this.displayName = displayName;
    this.idProperty = idProperty;
    this.parentIdProperty = parentIdProperty;
    this.displayProperty = displayProperty;
    this.isNecessary = isNecessary;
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

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public boolean isNecessary() {
    return isNecessary;
  }

  public void setNecessary(boolean necessary) {
    isNecessary = necessary;
  }

  public PCDProperty getIdProperty() {
    return idProperty;
  }

  public void setIdProperty(PCDProperty idProperty) {
    this.idProperty = idProperty;
  }

  public PCDProperty getParentIdProperty() {
    return parentIdProperty;
  }

  public void setParentIdProperty(PCDProperty parentIdProperty) {
    this.parentIdProperty = parentIdProperty;
  }

  public PCDProperty getDisplayProperty() {
    return displayProperty;
  }

  public void setDisplayProperty(PCDProperty displayProperty) {
    this.displayProperty = displayProperty;
  }

  /**
   * Requires a non-null idProperty, parentIdProperty and displayProperty, and a non-null
   * entity.getProperties() list. When a sub-view is given, it also requires the sub-view's
   * view-item list to be non-null.
   */
  @Override
  public void toDM(Entity entity, EntitySubView entitySubView) {
    // Only the hierarchy name is converted, with a fresh map. The result is the group of all three
    // properties and also the Parild name.
    String pcdName = NameUtil.getPureName(name, new HashMap<String, Integer>());

    // Holds the names actually added to the entity, in the order id, parent id, display. The same
    // list later drives the view items.
    List<String> fieldKeys = new ArrayList<String>(3);

    Property pcdIdProperty = idProperty.toDM();
    pcdIdProperty.setGroup(pcdName);
    entity.getProperties().add(pcdIdProperty);
    fieldKeys.add(pcdIdProperty.getName());

    // The parent-id property is added even if its name equals the id property's name. Only the
    // display column below is checked for a clash.
    Property pcdPIdProperty = parentIdProperty.toDM();
    pcdPIdProperty.setGroup(pcdName);
    entity.getProperties().add(pcdPIdProperty);
    fieldKeys.add(pcdPIdProperty.getName());

    Property pcdNameProperty = displayProperty.toDM();
    pcdNameProperty.setGroup(pcdName);

    // 名称属性与已有字段重名时不重复添加
    if (!fieldKeys.contains(pcdNameProperty.getName())) {
      entity.getProperties().add(pcdNameProperty);
      fieldKeys.add(pcdNameProperty.getName());
    }

    // Even when the display property was skipped as a clash, its name still becomes the default
    // display and sort field, so both point at the column already added. For example, if the
    // display column has the same number as the id column, both fields refer to the id column.
    Parild parild = new Parild();
    // The necessity comes from isNecessary: true gives Indispensable and false gives
    // RootRepresented.
    parild.setNecessary(isNecessary ? Parild.Necessary.Indispensable : Parild.Necessary.RootRepresented);
    parild.setName(pcdName);
    // The associate name is the hierarchy number, while the Parild name comes from the hierarchy
    // name.
    parild.setAssociateName(number);
    parild.setAlias(displayName);
    parild.setIdField(pcdIdProperty.getName());
    parild.setParentIdField(pcdPIdProperty.getName());

    parild.setDefaultDisplayField(pcdNameProperty.getName());
    parild.setSortAccordingField(pcdNameProperty.getName());

    // The Parild list is created here when it is absent. The property list above gets no such
    // check.
    if (entity.getParilds() == null) {
      entity.setParilds(new ArrayList<Parild>());
    }
    entity.getParilds().add(parild);
    
    // With a sub-view, the fields go only to the sub-view and the entity's own view items stay
    // untouched. Without one, the entity's view-item list is created if needed and filled.
    if (entitySubView != null) {
      for (String fieldKey : fieldKeys) {
        entitySubView.getViewItems().add(new DMGroupItemView(fieldKey));
      }
    } else {
      if (entity.getViewItems() == null) {
        entity.setViewItems(new ArrayList<>());
      }
      for (String fieldKey : fieldKeys) {
        entity.getViewItems().add(new DMGroupItemView(fieldKey));
      }
    }
  }

  /**
   * toDM reads only number and displayName. id and name are held for the getters.
   */
  public static class PCDProperty {
    private String id;
    private String name;
    private String number;
    private String displayName;

    public PCDProperty(String id, String number, String name, String displayName) {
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

    /**
     * Unlike Level.toDM, the Property name is derived from number rather than name, and number
     * also serves as the associate name.
     */
    public Property toDM() {
      Property property = new Property();

      // 传入新的HashMap，不与其他名称去重
      Map<String, Integer> aliasRepeatTimeMap = new HashMap<String, Integer>();
      property.setName(NameUtil.getPureName(number, aliasRepeatTimeMap));
      property.setAssociateName(number);
      property.setAlias(displayName);
      property.setDataType(DesigningDataType.STRING);
      property.setAppointedDataType(DesigningDataType.STRING);
      return property;
    }
  }
}
