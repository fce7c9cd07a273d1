/*
 * Immutable cube measure with id, number, name and display name. Each toDM call builds a new
 * NUMBER design-time property from it.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.NameUtil;

import java.util.HashMap;

/**
 * 立方体的度量，toDM转为数字类型的设计时属性
 */
public class Measure {

  private final String id;
  private final String number;
  private final String name;
  private final String displayName;

  public Measure(String id, String number, String name, String displayName) {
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

  public Property toDM() {
    Property property = new Property();
    // 传入新的HashMap，不与其他名称去重
    property.setName(NameUtil.getPureName(name, new HashMap<String, Integer>()));
    // The raw name is kept as the associate name while the property name is its pure form. Both
    // the data type and the appointed data type are fixed to NUMBER.
    property.setAssociateName(name);
    property.setAlias(displayName);
    property.setDataType(DesigningDataType.NUMBER);
    property.setAppointedDataType(DesigningDataType.NUMBER);
    return property;
  }
}
