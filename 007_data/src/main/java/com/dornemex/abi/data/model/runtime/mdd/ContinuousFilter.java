/*
 * Holds a named range filter with untyped floor and ceiling bounds and a flag for whether null
 * values count as matches. It only stores these values and checks none of them.
 */
package com.dornemex.abi.data.model.runtime.mdd;

public class ContinuousFilter extends AbstractFilter {

  private boolean isContainNull;

  private Object floor;

  private Object ceiling;



  public ContinuousFilter(String name) {
    super(name);
  }

  public boolean isContainNull() {
    return isContainNull;
  }

  public void setContainNull(boolean isContainNull) {
    this.isContainNull = isContainNull;
  }

  public Object getCeiling() {
    return ceiling;
  }

  public void setCeiling(Object ceiling) {
    this.ceiling = ceiling;
  }

  public Object getFloor() {
    return floor;
  }

  public void setFloor(Object floor) {
    this.floor = floor;
  }

}
