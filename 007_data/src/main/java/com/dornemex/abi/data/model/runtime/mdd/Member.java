/*
 * Immutable member of a cube level: unique name, name and caption. TreeOp names which members,
 * relative to a given one, a lookup should cover.
 */
package com.dornemex.abi.data.model.runtime.mdd;

/**
 * 多维立方体中某一级别的成员
 */
public class Member {

  /**
   * 取成员时相对于指定成员的树形范围
   */
  public enum TreeOp {
    CHILDREN, SIBLINGS, PARENT, SELF, DESCENDANTS, ANCESTORS
  }

  private final String uniqueName;
  private final String name;
  private final String caption;

  public Member(String uniqueName, String name, String caption) {
    this.uniqueName = uniqueName;
    this.name = name;
    this.caption = caption;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public String getName() {
    return name;
  }

  public String getCaption() {
    return caption;
  }
}
