/*
 * Base class for workflow nodes. The constructor copies the run's init parameters, reads the node
 * id from config key "id" and converts config "data" into the subclass's data type. run then calls
 * the subclass's _run and turns any exception into an EXCEPTION result instead of letting it
 * escape. Subclasses render route chunks against the shared variable pool with generateAnswer and
 * stream text with emitMessage. shouldContinueOnError and shouldRetry join the node data's
 * settings with the type lists in NodeType.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dornemex.abi.ai.flowengine.event.MessageEvent;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.answer.GenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.nodes.answer.TextGenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.nodes.answer.VarGenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.JsonUtil;

public abstract class BaseNode<GenericNodeData extends BaseNodeData> {
    private static final Log logger = LogFactory.getLog(BaseNode.class);

    protected final Class<GenericNodeData> nodeDataClass;
    protected final NodeType nodeType;
    /**
     * The id passed to the constructor, kept apart from nodeId, which comes from the config;
     * message events carry both.
     */
    protected final String nodeInstanceId;
    protected final String workflowType;
    protected final String workflowId;
    protected final Map<String, Object> graphConfig;
    protected final String userId;
    protected final int workflowCallDepth;
    protected final Graph graph;
    protected final GraphRuntimeState graphRuntimeState;
    protected final String previousNodeId;
    protected final String threadPoolId;
    protected final String nodeId;
    protected final GenericNodeData nodeData;


    /**
     * Initialize node with workflow type, id, configuration, and runtime state.
     *
     * @param nodeType node type
     * @param nodeDataClass node data class
     * @param id node instance id
     * @param config node configuration
     * @param graphInitParams graph initialization parameters
     * @param graph graph instance
     * @param graphRuntimeState runtime state
     * @param previousNodeId previous node id
     * @param threadPoolId thread pool id
     */
    @SuppressWarnings("unchecked")
    public BaseNode(NodeType nodeType,
                    Class nodeDataClass,
                    String id,
                    Map<String, Object> config,
                    GraphInitParams graphInitParams,
                    Graph graph,
                    GraphRuntimeState graphRuntimeState,
                    String previousNodeId,
                    String threadPoolId) {
        this.nodeDataClass = nodeDataClass;
        this.nodeType = nodeType;
        this.nodeInstanceId = id;
        this.workflowType = graphInitParams.getWorkflowType();
        this.workflowId = graphInitParams.getWorkflowId();
        this.graphConfig = graphInitParams.getGraphConfig();
        this.userId = graphInitParams.getUserId();
        this.workflowCallDepth = graphInitParams.getCallDepth();
        this.graph = graph;
        this.graphRuntimeState = graphRuntimeState;
        this.previousNodeId = previousNodeId;
        this.threadPoolId = threadPoolId;
        // A config without "id" fails here, before node data is parsed. A non-string id goes
        // through toString, so 42 becomes "42".
        this.nodeId = Optional.ofNullable(config.get("id"))
                .map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));
        // Any failure to bind "data" to the data class, such as a value of the wrong type,
        // surfaces as RuntimeException with the cause attached.
        try {
            this.nodeData = (GenericNodeData) BaseNodeData.fromData((Map<String, Object>) config.get("data"),
                    nodeDataClass);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize node data", e);
        }
    }


    protected abstract NodeRunResult _run(GraphRunContext graphRunContext);

    /**
     * Callers get a result rather than an exception. A failure in _run is logged and returned with
     * status EXCEPTION and outputs {output: {error: text}}, where text is the stack trace as JSON
     * followed by the exception message.
     */
    public NodeRunResult run(GraphRunContext graphRunContext) {
        try {
            return _run(graphRunContext);
        } catch (Exception e) {
            logger.error("Node run failed", e);
            NodeRunResult result =
                    NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.EXCEPTION, Collections.singletonMap("output",
                            Collections.singletonMap("error",
                                    JsonUtil.toJsonString(e.fillInStackTrace().getStackTrace(),
                                            new SerializerFeature[0])
                                            + e.getLocalizedMessage())));
            return result;
        }
    }

    /**
     * Builds one event from the run's conversation id, the root flow instance id, this node's
     * type, both ids and the current iteration run id.
     */
    protected void emitMessage(GraphRunContext graphRunContext, String content) {
        MessageEvent event =
                new MessageEvent(graphRunContext.getRunContext().getConversationId(),
                        graphRunContext.getRootGraphEngine().getFlowInstanceId(), nodeType.getValue(), nodeInstanceId,
                        nodeId, content, graphRunContext.getIterationRunId());
        // The event is queued for streaming before listeners are told. If the thread is
        // interrupted while queuing, the interrupt becomes FlowEngineException and fireEvent is
        // never reached.
        try {
            graphRunContext.getRunContext().getStreamMessageQueue().put(event);
        } catch (InterruptedException e) {
            throw new FlowEngineException(e);
        }
        graphRunContext.getRunContext().fireEvent(event);
    }

    /**
     * Concatenates chunks in order: a VAR chunk adds the markdown of the variable its selector
     * finds in the pool, and any other chunk adds its text. For chunks "Hi ", [start, name], "!"
     * where name's markdown is "Ann", the result is "Hi Ann!"; with no such variable it is "Hi !".
     */
    protected String generateAnswer(List<GenerateRouteChunk> generateRoutes) {
        StringBuilder answerBuilder = new StringBuilder();
        for (GenerateRouteChunk part : generateRoutes) {
            if (part.getType() == GenerateRouteChunk.ChunkType.VAR) {
                VarGenerateRouteChunk varPart = (VarGenerateRouteChunk) part;
                List<String> valueSelector = varPart.getValueSelector();
                Segment variable = getGraphRuntimeState().getVariablePool().get(valueSelector);
                if (variable != null) {
                    answerBuilder.append(variable.getMarkdown());
                }
            } else {
                // Every chunk that is not VAR is cast to the text type, so a chunk of another
                // class throws ClassCastException here.
                TextGenerateRouteChunk textPart = (TextGenerateRouteChunk) part;
                answerBuilder.append(textPart.getText());
            }
        }
        return answerBuilder.toString();
    }

    /**
     * Takes the id from config as the constructor does, then builds node data through a
     * constructor with one Map parameter rather than through fromData, passing an empty map when
     * "data" is absent. A data class without that constructor, or any failure in the hook, comes
     * back as RuntimeException.
     */
    public Map<String, List<String>> extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig,
            Map<String, Object> config) {
        String nodeId = Optional.ofNullable(config.get("id"))
                .map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));
        try {
            @SuppressWarnings("unchecked")
            GenericNodeData nodeData = nodeDataClass.getConstructor(Map.class)
                    .newInstance(config.getOrDefault("data", new HashMap<>()));
            return _extractVariableSelectorToVariableMapping(graphConfig, nodeId, nodeData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract variable mapping", e);
        }
    }

    /**
     * Default hook reporting no variables; subclasses can override it to list the selectors their
     * data refers to.
     */
    protected Map<String, List<String>> _extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig,
            String nodeId, GenericNodeData nodeData) {
        return new HashMap<>();
    }

    /**
     * Returns a new empty map whatever the filters.
     */
    public static Map<String, Object> getDefaultConfig(Map<String, Object> filters) {
        return new HashMap<>();
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public GenericNodeData getNodeData() {
        return nodeData;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * True only when some error strategy is set, whatever its value, and the type is in
     * CONTINUE_ON_ERROR_NODE_TYPES. A CODE node with a strategy qualifies; an IF_ELSE node with
     * the same strategy does not.
     */
    public boolean shouldContinueOnError() {
        return nodeData.getErrorStrategy() != null && NodeType.CONTINUE_ON_ERROR_NODE_TYPES.contains(nodeType);
    }

    /**
     * Both conditions must hold; the retry config is non-null by default because BaseNodeData
     * starts it as a new RetryConfig.
     */
    public boolean shouldRetry() {
        return nodeData.getRetryConfig().isRetryEnabled() && NodeType.RETRY_ON_ERROR_NODE_TYPES.contains(nodeType);
    }

    public Class<GenericNodeData> getNodeDataClass() {
        return nodeDataClass;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getWorkflowCallDepth() {
        return workflowCallDepth;
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    public String getPreviousNodeId() {
        return previousNodeId;
    }

    public String getThreadPoolId() {
        return threadPoolId;
    }

    public String getNodeId() {
        return nodeId;
    }

}
