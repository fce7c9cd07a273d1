/*
 * Turns the node's settings into one HTTP call per run and maps the reply onto node outputs. _run
 * gives HttpRequestExecutor the method, url, authorization, merged timeouts, SSL flag, body,
 * params, headers and the run's variable pool, records the executor's request view, and then
 * executes it. There are three outcomes: SUCCEEDED with outputs, FAILED with the same outputs for
 * an unsuccessful status, and FAILED carrying the exception when building or sending throws.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the configured request and publishes status_code, body and headers. A response outside
 * 2xx is FAILED with those outputs, so it can be retried; the engine lets the last try pass when
 * the node has no error strategy. A request that cannot be sent is FAILED without outputs.
 */
public class HttpRequestNode extends BaseNode<HttpRequestNodeData> {

    /**
     * Fallback timeouts in seconds, used per field by getTimeout when the config leaves that field
     * unset.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10;
    private static final int DEFAULT_READ_TIMEOUT = 60;

    public HttpRequestNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                           GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.HTTP_REQUEST, HttpRequestNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Created outside the try so the catch block can still attach it. If the executor was
        // built before the exception, the map holds the request view; otherwise it is empty.
        Map<String, Object> processData = new HashMap<>();
        try {
            HttpRequestExecutor executor = new HttpRequestExecutor(nodeData.getMethod(), nodeData.getUrl(),
                    nodeData.getAuthorization(), getTimeout(), nodeData.isSslVerify(), nodeData.getBody(),
                    nodeData.getParams(), nodeData.getHeaders(), graphRuntimeState.getVariablePool());
            // The request is logged before execute() so that a send which throws still leaves a
            // record of what was attempted.
            processData.put("request", executor.toLog());
            HttpRequestExecutor.Response response = executor.execute();

            Map<String, Object> outputs = new HashMap<>();
            outputs.put("status_code", response.getStatusCode());
            // A file response yields an empty string as body, so the output key is always present
            // with a String value.
            outputs.put("body", response.isFile() ? "" : response.getContentAsString());
            outputs.put("headers", response.getHeaders());
            // The outputs are built before this check, so an unsuccessful status still exposes
            // status_code, body and headers to the error result.
            if (!response.isSuccess()) {
                return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, outputs, processData,
                        "Request failed with status code " + response.getStatusCode(), "HTTPResponseCodeError");
            }
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
            result.setProcessData(processData);
            return result;
        } catch (Exception e) {
            // Any exception, from placeholder resolution to a network failure, ends here. The
            // error type is the exception's simple class name, and no outputs are set.
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(),
                    e.getClass().getSimpleName());
            result.setProcessData(processData);
            return result;
        }
    }

    /**
     * Merges each timeout field on its own. For example, a config of connect 5 with no read gives
     * connect 5 and read 60; a missing timeout object gives 10 and 60. It always returns a new
     * object with both fields non-null.
     */
    private HttpRequestNodeTimeout getTimeout() {
        HttpRequestNodeTimeout timeout = nodeData.getTimeout();
        return new HttpRequestNodeTimeout(
                timeout != null && timeout.getConnect() != null ? timeout.getConnect() : DEFAULT_CONNECT_TIMEOUT,
                timeout != null && timeout.getRead() != null ? timeout.getRead() : DEFAULT_READ_TIMEOUT);
    }
}
