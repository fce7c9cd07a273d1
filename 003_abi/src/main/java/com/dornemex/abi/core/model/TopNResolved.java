/*
 * Holds a dimension's full meta name, a list of member strings and an empty flag; the no-argument
 * constructor leaves every field unset.
 */
package com.dornemex.abi.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopNResolved{
  private String dimensionMetaFullName;
  private List<String> members;
  private boolean empty;
  public TopNResolved(){
  }
  public TopNResolved(String dimensionMetaFullName,List<String> members, boolean empty) {
    this.dimensionMetaFullName=dimensionMetaFullName;
    // The constructor copies the members, and turns null into an immutable empty list, so later
    // changes to the caller's list don't show here. setMembers, by contrast, stores the list it is
    // given.
    this.members=members==null?Collections.<String>emptyList():new ArrayList<String>(members);
    this.empty=empty;
  }
  public String getDimensionMetaFullName() {
    return dimensionMetaFullName;
  }
  public void setDimensionMetaFullName(String dimensionMetaFullName) {
    this.dimensionMetaFullName = dimensionMetaFullName;
  }
  public List<String> getMembers() {
    return members;
  }
  public void setMembers(List<String> members) {
    this.members = members;
  }
  public boolean isEmpty() {
    return empty;
  }
  public void setEmpty(boolean empty) {
    this.empty = empty;
  }
}
