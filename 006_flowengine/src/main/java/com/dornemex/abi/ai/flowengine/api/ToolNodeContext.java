/*
 * Describes a tool workflow bound to a node: a provider id, a numeric sub-workflow id, the
 * workflow text, and a node instance id. Of these, only the node instance id can be set after
 * construction.
 */
package com.dornemex.abi.ai.flowengine.api;

public class ToolNodeContext {
    private String providerId;
    private String nodeInstanceId; //工具节点实例id
    private long subWorkflowId;
    private String yamlContext;

    public ToolNodeContext(String providerId, long subWorkflowId, String yamlContext) {
        this.providerId = providerId;
        this.subWorkflowId = subWorkflowId;
        this.yamlContext = yamlContext;
    }

    /**
     * Leaves the strings null and subWorkflowId at 0.
     */
    public ToolNodeContext() {
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }

    public String getProviderId() {
        return providerId;
    }

    public long getSubWorkflowId() {
        return subWorkflowId;
    }

    public String getYamlContext() {
        return yamlContext;
    }
}
