/*
 * Jackson-bound settings of a tool node. ToolNode reads the provider id to find the tool workflow
 * and turns each parameter into an input of that workflow.
 */
package com.dornemex.abi.ai.flowengine.nodes.tool;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Tool node settings: the provider id names the tool workflow handed in through
 * RequestContext.addToolWorkflowContent; the parameters become that workflow's inputs.
 */
public class ToolNodeData extends BaseNodeData {

    /**
     * Key for RequestContext.getToolWorkflowContent. If nothing is registered under it, ToolNode
     * fails with "not found".
     */
    @JsonProperty("provider_id")
    private String providerId;

    @JsonProperty("tool_name")
    private String toolName;

    /**
     * Defaults to an empty map, so a node without parameters runs the tool workflow with no user
     * inputs.
     */
    @JsonProperty("tool_parameters")
    private Map<String, ToolInput> toolParameters = new HashMap<>();

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public Map<String, ToolInput> getToolParameters() {
        return toolParameters;
    }

    public void setToolParameters(Map<String, ToolInput> toolParameters) {
        this.toolParameters = toolParameters;
    }

    /**
     * A parameter value: type "variable" holds a selector, "mixed" a template, "constant" the
     * value itself.
     */
    public static class ToolInput {
        /**
         * Defaults to "constant", so an input without a type passes its value through unchanged.
         */
        private String type = "constant";
        /**
         * Holds a list of strings for "variable", a String template for "mixed", and any JSON
         * value for "constant".
         */
        private Object value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
