/*
 * Configuration of a variable aggregator node, bound from JSON; it has getters only, so values
 * come from deserialization or the defaults here.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_aggregator;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;

import java.util.ArrayList;
import java.util.List;

public class VariableAggregatorNodeData extends BaseNodeData {

  private String type = "variable-aggregator";

  @JsonProperty("output_type")
  private String outputType;

  /**
   * Selectors tried in order in ungrouped mode; the first one that resolves in the variable pool
   * becomes the single output.
   */
  private List<List<String>> variables = new ArrayList<>();

  /**
   * When this is null or has groups disabled, the node ignores the groups and uses the variables
   * field above.
   */
  @JsonProperty("advanced_settings")
  private AdvancedSettings advancedSettings;

  VariableAggregatorNodeData() {
    super();
  }

  public String getType() {
    return this.type;
  }

  public String getOutputType() {
    return this.outputType;
  }

  public List<List<String>> getVariables() {
    return this.variables;
  }

  public AdvancedSettings getAdvancedSettings() {
    return this.advancedSettings;
  }

}
