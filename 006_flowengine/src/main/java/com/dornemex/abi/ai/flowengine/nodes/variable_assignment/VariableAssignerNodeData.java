/*
 * Configuration for the variable assigner: a version string that defaults to "2", and the ordered
 * list of operation items that VariableAssignerNode applies.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;

import java.util.List;

public class VariableAssignerNodeData extends BaseNodeData {
  private String version = "2";
  /**
   * Has no default, so it stays null unless set; the node then fails its run when it iterates the
   * items.
   */
  private List<VariableOperationItem> items;

  public VariableAssignerNodeData() {}

  public VariableAssignerNodeData(String version, List<VariableOperationItem> items) {
    this.version = version;
    this.items = items;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public void setVersion(String version) {
    this.version = version;
  }

  public List<VariableOperationItem> getItems() {
    return items;
  }

  public void setItems(List<VariableOperationItem> items) {
    this.items = items;
  }

}
