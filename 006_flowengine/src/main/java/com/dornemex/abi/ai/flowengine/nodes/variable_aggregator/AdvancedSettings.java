/*
 * Holds the grouped mode of the variable aggregator, read from JSON. When group_enabled is true,
 * VariableAggregatorNode walks each group's selectors in order and stores the first value found
 * under that group's name.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_aggregator;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AdvancedSettings {

  @JsonProperty("group_enabled")
  private boolean groupEnabled;

  private List<Group> groups = new ArrayList<>();

  @Getter
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Group{

    @JsonProperty("output_type")
    private String outputType;

    /**
     * Each inner list is one selector; the aggregator drops its first element to build the input
     * key.
     */
    private List<List<String>> variables = new ArrayList<>();

    @JsonProperty("group_name")
    private String groupName;

  }

}
