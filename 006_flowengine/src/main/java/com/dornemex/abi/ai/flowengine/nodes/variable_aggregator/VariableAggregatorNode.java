package com.dornemex.abi.ai.flowengine.nodes.variable_aggregator;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableAggregatorNode extends BaseNode<VariableAggregatorNodeData> {

  /**
   * Initializes the variable aggregator node with the given parameters.
   *
   * @param id                the ID of the node.
   * @param config            the configuration of the node.
   * @param graphInitParams   the initialization parameters of the graph.
   * @param graph             the graph instance.
   * @param graphRuntimeState the runtime state of the graph.
   * @param previousNodeId    the ID of the previous node, may be null.
   * @param threadPoolId      the thread pool ID, may be null.
   */
  public VariableAggregatorNode(String id, Map<String, Object> config,
      GraphInitParams graphInitParams,
      Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
    super(NodeType.VARIABLE_AGGREGATOR, VariableAggregatorNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
        previousNodeId, threadPoolId);
  }

  @Override
  public NodeType getNodeType() {
    return NodeType.VARIABLE_AGGREGATOR;
  }

  @Override
  protected NodeRunResult _run(GraphRunContext graphRunContext) {
    Map<String, Object> outputs = new HashMap<>();
    Map<String, Object> inputs = new HashMap<>();

    VariableAggregatorNodeData nodeData = getNodeData();
    AdvancedSettings advancedSettings = nodeData.getAdvancedSettings();
    // Without settings, or with grouping off, the first selector that resolves wins and is
    // published under the single key "output". Later selectors are never read.
    if (advancedSettings == null || !advancedSettings.isGroupEnabled()) {
      for (List<String> selector : nodeData.getVariables()) {
        Segment variable = getGraphRuntimeState().getVariablePool().get(selector);
        if (variable != null) {
          outputs.put("output", variable.toObject());
          // The input key drops the first selector segment, so ["node1","text"] is stored as
          // "text".
          inputs.put(String.join(".", selector.subList(1, selector.size())), variable.toObject());
          break;
        }
      }
    }else {
      // Each group stores a nested map {"output": value} under its group name. A group with no
      // resolvable selector is left out of outputs, and groups sharing a name overwrite each other
      // in list order.
      for(AdvancedSettings.Group group : advancedSettings.getGroups()){
        for(List<String> selector : group.getVariables()){
          Segment variable = getGraphRuntimeState().getVariablePool().get(selector);
          if(variable != null) {
            Map<String, Object> m = new HashMap<>();
            m.put("output", variable.toObject());
            outputs.put(group.getGroupName(), m);
            // All groups share one inputs map, so equal trailing paths collide and the later
            // group's value is kept.
            inputs.put(String.join(".", selector.subList(1, selector.size())), variable.toObject());
            break;
          }
        }
      }
    }
    // Always reports success, even when nothing resolved and outputs is empty.
    return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, outputs);
  }
}
