/*
 * Holds the END node's configuration, which is the ordered list of selectors that EndNode reads to
 * build the workflow's final outputs.
 */
package com.dornemex.abi.ai.flowengine.nodes.end;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;

import java.util.List;

public class EndNodeData extends BaseNodeData {

    /**
     * 输出变量列表
     */
    private List<VariableSelector> outputs;

    public EndNodeData() {
    }

    public List<VariableSelector> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<VariableSelector> outputs) {
        this.outputs = outputs;
    }
}
