/*
 * Runs a workflow graph one node at a time, starting at the root node. Each node's class is picked
 * from its config type and version and built by reflection. The node then runs with retries and an
 * error strategy, its outputs are written into the shared variable pool, and the outgoing edges
 * decide which node runs next. When several edges are followed at once, each branch runs the same
 * loop on a shared thread pool, and the calling thread waits for every branch before it continues
 * at the parallel's end node. A top-level engine creates a thread pool and registers it in a
 * static map; nested engines built with that pool id reuse it, and the top-level run removes the
 * registration when it finishes. Flow and node start and end events are fired through the run
 * context, and before each node the step count and elapsed time are checked against the limits.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.condition.ConditionManager;
import com.dornemex.abi.ai.flowengine.event.FlowEndEvent;
import com.dornemex.abi.ai.flowengine.event.FlowStartEvent;
import com.dornemex.abi.ai.flowengine.event.NodeEndEvent;
import com.dornemex.abi.ai.flowengine.event.NodeStartEvent;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.NodeTypeClassesMapping;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.nodes.base.ErrorStrategy;
import com.dornemex.abi.ai.flowengine.runtime.entities.FailBranchSourceHandle;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunMetadataKey;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.RouteNodeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.RouteNodeStatus;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.runtime.event.ParallelBranchRunFailedEvent;
import com.dornemex.abi.ai.flowengine.runtime.event.ParallelBranchRunStartedEvent;
import com.dornemex.abi.ai.flowengine.runtime.event.ParallelBranchRunSucceededEvent;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.util.CollectionUtils;

/**
 * GraphEngine类负责执行工作流图中的节点
 */
public class GraphEngine {

    /**
     * Static and shared by every engine in the JVM. It maps pool ids to pools: the constructor
     * adds an entry when it gets no pool id, and releaseThread removes it after the main run.
     */
    private static final Map<String, GraphEngineThreadPool> workflowThreadPoolMapping = new ConcurrentHashMap<>();
    private static final Log logger = LogFactory.getLog(GraphEngine.class);

    private final Graph graph;
    private final GraphInitParams initParams;
    private final GraphRuntimeState graphRuntimeState;
    /**
     * Compared with the runtime step counter using strict greater-than. Every convenience
     * constructor passes Integer.MAX_VALUE, which in practice means no limit.
     */
    private final int maxExecutionSteps;
    /**
     * Limit in whole seconds, checked against the nanoTime start recorded in the runtime state.
     */
    private final int maxExecutionTime;
    private final GraphEngineThreadPool threadPool;
    private final String threadPoolId;
    /**
     * True only when this engine created the pool, and only then does releaseThread unregister it.
     */
    private final boolean isMainThreadPool;
    /**
     * A fresh random UUID for each engine. It identifies this flow in events and becomes the
     * parent flow instance id for nested engines.
     */
    private final String flowInstanceId;


    /**
     * 初始化图引擎
     *
     * @param workflowType  工作流类型
     * @param workflowId    工作流ID
     * @param graph         可执行节点图
     * @param graphConfig   图配置
     * @param variablePool  变量池
     */
    public GraphEngine(String workflowType, String workflowId,
                       Graph graph, Map<String, Object> graphConfig, VariablePool variablePool) {
        // Passes no user, call depth 0, no step or time limit and a null pool id, so a new pool is
        // created and registered.
        this(workflowType, workflowId, null, 0, graph, graphConfig, variablePool,
                Integer.MAX_VALUE, Integer.MAX_VALUE, null); // 可根据需求调整最大值
    }

    /**
     * 简化构造函数
     */
    public GraphEngine(Graph graph, Map<String, Object> graphConfig, VariablePool variablePool, String flowId) {
        // The flowId argument becomes the workflow id of a chat-type engine with call depth 0 and
        // its own new pool.
        this(graph, graphConfig, flowId, 0, variablePool, null);
    }

    /**
     * 完整构造函数
     */
    public GraphEngine(String workflowType, Graph graph, Map<String, Object> graphConfig,
                       String workflowId, int callDepth, VariablePool variablePool, String threadPoolId) {
        // With a non-null threadPoolId the pool must already be registered by a running main
        // engine, or the delegated constructor throws.
        this(workflowType, workflowId, null, callDepth, graph, graphConfig, variablePool,
                Integer.MAX_VALUE, Integer.MAX_VALUE, threadPoolId);
    }

    /**
     * 默认 chat 类型构造函数
     */
    public GraphEngine(Graph graph, Map<String, Object> graphConfig, String workflowId, int callDepth,
                       VariablePool variablePool, String threadPoolId) {
        // Fixes the workflow type to "chat" and otherwise keeps the caller's depth and pool id.
        this("chat", workflowId, null, callDepth, graph, graphConfig, variablePool,
                Integer.MAX_VALUE, Integer.MAX_VALUE, threadPoolId); // 可根据需求调整最大值
    }

    /**
     * 带线程池支持的构造函数
     */
    public GraphEngine(String workflowType, String workflowId, String userId, int callDepth,
                       Graph graph, Map<String, Object> graphConfig, VariablePool variablePool,
                       int maxExecutionSteps, int maxExecutionTime, String threadPoolId) {
        // These two values are passed to the GraphEngineThreadPool constructor only when a new
        // pool is created.
        final int threadPoolMaxSubmitCount = 100;
        final int threadPoolMaxWorkers = 10;
        // 绑定到已有线程池（用于嵌套流程）
        if (threadPoolId != null) {
            // Nested engines can only join a pool that is still registered. After the main
            // engine's run has released its id, reusing that id fails here with
            // IllegalArgumentException.
            if (!workflowThreadPoolMapping.containsKey(threadPoolId)) {
                throw new IllegalArgumentException("Thread pool not found: " + threadPoolId);
            }
            this.threadPoolId = threadPoolId;
            this.threadPool = workflowThreadPoolMapping.get(threadPoolId);
            this.isMainThreadPool = false; // 非主线程，只使用，不创建
        }
        // 新建线程池并注册（用于主流程）
        else {
            this.threadPool = new GraphEngineThreadPool(threadPoolMaxWorkers, "", null, new Object[0],
                    threadPoolMaxSubmitCount);
            // The random id is registered so that nested engines, and node instances, which
            // receive threadPoolId, can find this pool.
            this.threadPoolId = UUID.randomUUID().toString();
            this.isMainThreadPool = true; // 主流程，负责创建和管理线程池
            workflowThreadPoolMapping.put(this.threadPoolId, this.threadPool);
        }
        this.graph = graph;
        this.initParams = new GraphInitParams(workflowType, workflowId, graphConfig, userId, callDepth);
        // The execution-time clock starts at construction, not at run, so any delay between the
        // two counts toward maxExecutionTime.
        this.graphRuntimeState = new GraphRuntimeState(variablePool, System.nanoTime());
        this.maxExecutionSteps = maxExecutionSteps;
        this.maxExecutionTime = maxExecutionTime;
        this.flowInstanceId = UUID.randomUUID().toString();
    }

    /**
     * Wraps the caller's RunContext in a GraphRunContext bound to this engine and runs the whole
     * graph.
     */
    public void run(RunContext context) {
        logger.info("GraphEngine.run: " + flowInstanceId);
        GraphRunContext graphRunContext = new GraphRunContext(context, this);
        run(graphRunContext);
    }

    /**
     * Fires a flow start event, runs from the root node and fires a flow end event. An exception
     * from node execution is logged and reported as a failed end event instead of being rethrown;
     * only an interrupted put on the stream queue escapes, wrapped in FlowEngineException. The
     * finally block always merges handled errors and releases the pool.
     */
    public void run(GraphRunContext graphRunContext) {

        // Collects the error messages of nodes that failed but continued under an error strategy.
        // Parallel branches receive this same list.
        List<String> handleExceptions = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        graphRunContext.getRunContext().setStart(startTime);
        try {
            FlowStartEvent flowStartEvent = new FlowStartEvent(graphRunContext.getRunContext().getConversationId(), flowInstanceId, startTime);
            // When this flow runs inside a parent node, the start event carries the parent flow
            // instance id and the parent node ids so the two can be linked.
            if (graphRunContext.parentGraphEngine != null) {
                flowStartEvent.setParentFlowInstanceId(graphRunContext.parentGraphEngine.flowInstanceId);
                flowStartEvent.setParentNodeId(graphRunContext.parentNode.getNodeId());
                flowStartEvent.setParentNodeInstanceId(graphRunContext.parentNode.getNodeInstanceId());
            }
            graphRunContext.getRunContext().fireEvent(flowStartEvent);

            // Blocks until the whole graph is done, including every parallel branch it starts.
            run(graph.getRootNodeId(), handleExceptions, graphRunContext);
            long endTime = System.currentTimeMillis();
            graphRunContext.getRunContext().setEnd(endTime);
            Map<String, Object> outputs = graphRuntimeState.getOutputs();
            // For the "tool" workflow type no flow end event is fired at all; the finally block
            // still runs.
            if ("tool".equals(graphRunContext.getGraphEngine().initParams.getWorkflowType())) {
                return;
            }

            // A nested flow only fires its end event. Only the top-level flow also puts the end
            // event on the stream message queue.
            if (graphRunContext.parentGraphEngine != null) {
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                        flowInstanceId, graphRunContext.parentGraphEngine.flowInstanceId,
                        graphRunContext.parentNode.getNodeId(),
                        graphRunContext.parentNode.getNodeInstanceId(),
                        graphRunContext.getRunContext().getStart(),
                        endTime, outputs);
                graphRunContext.getRunContext().fireEvent(event);
            } else {
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                        flowInstanceId, null, null, null,
                        graphRunContext.getRunContext().getStart(),
                        endTime, outputs);
                graphRunContext.getRunContext().fireEvent(event);

                try {
                    // put blocks until the queue accepts the event; an interruption is wrapped and
                    // thrown.
                    graphRunContext.getRunContext().getStreamMessageQueue().put(event);
                } catch (InterruptedException ex) {
                    throw new FlowEngineException(ex);
                }
            }
        } catch (Exception e) {
            logger.error("graph run error:", e);
            long endTime = System.currentTimeMillis();
            graphRunContext.getRunContext().setEnd(endTime);
            // The iteration error list is optional; when present, the failure message is added to
            // it.
            if (graphRunContext.getIterationErrors() != null) {
                graphRunContext.getIterationErrors().add(e.getMessage());
            }

            if (graphRunContext.parentGraphEngine != null) {
                // On failure a nested flow's end event carries the exception message with error
                // flag 1.
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(), flowInstanceId, graphRunContext.parentGraphEngine.flowInstanceId,
                        graphRunContext.parentNode.getNodeId(), graphRunContext.parentNode.getNodeInstanceId(),
                        graphRunContext.getRunContext().getStart(),
                        endTime, e.getMessage(), 1, e);
                graphRunContext.getRunContext().fireEvent(event);
            } else {
                // On failure the top-level end event carries the exception's stack trace
                // serialised to JSON instead of its message.
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(), flowInstanceId, null, null, null,
                        graphRunContext.getRunContext().getStart(),
                        endTime, JsonUtil.toJsonString(e.fillInStackTrace().getStackTrace()), 1, e);
                graphRunContext.getRunContext().fireEvent(event);

                try {
                    graphRunContext.getRunContext().getStreamMessageQueue().put(event);
                } catch (InterruptedException ex) {
                    throw new FlowEngineException(ex);
                }

            }

        } finally {
            // Handled error messages are copied into the iteration errors whether the run
            // succeeded or failed.
            if (CollectionUtils.isNotEmpty(handleExceptions) && graphRunContext.getIterationErrors() != null) {
                graphRunContext.getIterationErrors().addAll(handleExceptions);
            }
            releaseThread();
        }
    }

    /**
     * Unregisters the pool only when this engine created it. After removal, building a nested
     * engine or calling createCopy with this id throws.
     */
    private void releaseThread(){
        // java判断map是否存在该key并且删除该key
        if(isMainThreadPool && workflowThreadPoolMapping.containsKey(this.threadPoolId)){
            workflowThreadPoolMapping.remove(this.threadPoolId);
        }
    }

    /**
     * 从起始节点开始运行
     */
    private void run(String startNodeId, List<String> handleExceptions, GraphRunContext graphRunContext) {
        // A run from the root has no parallel context, so every parallel argument is null.
        run(startNodeId, null, null, null, handleExceptions, graphRunContext);
    }

    /**
     * 从起始节点开始依次运行节点，并处理异常
     */
    private void run(String startNodeId, String inParallelId,
                     String parentParallelId, String parentParallelStartNodeId,
                     List<String> handleExceptions, GraphRunContext graphRunContext) {
        // Inside a branch, the branch's first node is its parallel start node, which later goes
        // into node metadata; outside any branch this is null.
        String parallelStartNodeId = inParallelId != null ? startNodeId : null;
        String nextNodeId = startNodeId;
        RouteNodeState previousRouteNodeState = null;

        // Each pass runs one node, records its state, then either picks the next node or returns
        // to end this path.
        while (true) {
            // runNode increases the counter before each node runs, so this check compares the
            // limit with the number of nodes already started.
            if (graphRuntimeState.getNodeRunSteps() > maxExecutionSteps) {
                throw new FlowEngineException("Max steps " + maxExecutionSteps + " reached.");
            }
            // With Integer.MAX_VALUE seconds, as the convenience constructors pass, this check
            // effectively never trips.
            if (isTimedOut(graphRuntimeState.getStartAt(), maxExecutionTime)) {
                throw new FlowEngineException("Max execution time " + maxExecutionTime + "s reached.");
            }

            // Each visit creates a new route state, so a node reached twice gets a new state id
            // and a new node instance.
            RouteNodeState routeNodeState = graphRuntimeState.getNodeRunState().createNodeState(nextNodeId);
            String nodeId = routeNodeState.getNodeId();
            // 创建节点实例
            Map<String, Object> nodeConfig = graph.getNodeIdConfigMapping().get(nodeId);
            if (nodeConfig == null) {
                throw new FlowEngineException("Node " + nodeId + " config not found.");
            }
            // The node's "data" block supplies its type, version and title; a missing block falls
            // back to an empty map.
            Map<String, Object> dataConfig = (Map<String, Object>) nodeConfig.getOrDefault("data", new HashMap<>());
            NodeType nodeType = NodeType.fromValue((String) dataConfig.get("type"));
            // A node config without a version uses version "1" when the class is looked up.
            String nodeVersion = (String) dataConfig.getOrDefault("version", "1");
            Class<? extends BaseNode> nodeCls = NodeTypeClassesMapping.getNodeClass(nodeType, nodeVersion);
            String previousNodeId = previousRouteNodeState != null ? previousRouteNodeState.getNodeId() : null;
            BaseNode nodeInstance;
            try {
                // Every node class must declare a public constructor taking exactly these seven
                // parameters in this order, with the route state id as the first string.
                nodeInstance = nodeCls.getConstructor(
                        String.class, Map.class, GraphInitParams.class,
                        Graph.class, GraphRuntimeState.class,
                        String.class, String.class
                ).newInstance(
                        routeNodeState.getId(), nodeConfig, initParams, graph,
                        graphRuntimeState, previousNodeId, threadPoolId
                );
            } catch (Exception e) {
                // Any reflection failure, such as a missing constructor or an exception from the
                // constructor, is wrapped in FlowEngineException.
                throw new FlowEngineException("Failed to instantiate node class", e);
            }
            try {
                // runNode returns false only when the node failed and its error strategy does not
                // allow continuing.
                boolean shouldContinue = runNode(nodeInstance, routeNodeState, inParallelId,
                        parallelStartNodeId, parentParallelId, parentParallelStartNodeId,
                        handleExceptions, graphRunContext);
                // 添加路由节点状态
                graphRuntimeState.getNodeRunState().getNodeStateMapping().put(routeNodeState.getId(), routeNodeState);
                // 记录路由关系
                if (previousRouteNodeState != null) {
                    // Links the previous state id to this one, which builds the path actually
                    // taken.
                    graphRuntimeState.getNodeRunState().addRoute(previousRouteNodeState.getId(), routeNodeState.getId());
                }
                if (!shouldContinue) {
                    // A failed node becomes an exception here. The catch below marks the state
                    // FAILED and fires another end event before the exception reaches the caller
                    // or the branch task.
                    throw new FlowEngineException("Node " + nodeId + "fail:" + routeNodeState.getFailedReason());
                }
                previousRouteNodeState = routeNodeState;
                // 获取下一个节点边
                List<GraphEdge> edgeMappings = graph.getEdgeMapping().get(nextNodeId);
                // A node with no outgoing edges ends this path normally.
                if (edgeMappings == null || edgeMappings.isEmpty()) {
                    return;
                }
                // 单一路径
                if (edgeMappings.size() == 1) {
                    GraphEdge edge = edgeMappings.get(0);
                    // 若错误策略为FAIL_BRANCH，则不执行下一个节点
                    if (previousRouteNodeState.getStatus() == RouteNodeStatus.EXCEPTION &&
                            ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy()) && edge.getRunCondition() == null) {
                        return;
                    }
                    // 检查运行条件
                    if (edge.getRunCondition() != null) {
                        // The condition is checked against the runtime state and the just-finished
                        // route state; if it fails, this path ends.
                        boolean result = ConditionManager.getConditionHandler(initParams, graph,
                                edge.getRunCondition()).check(graphRuntimeState, previousRouteNodeState);
                        if (!result) {
                            return;
                        }
                    }
                    nextNodeId = edge.getTargetNodeId();
                } else {
                    String finalNodeId = null;
                    // With several edges, if any carries a run condition, only the conditioned
                    // edges are considered and the unconditioned ones are ignored.
                    if (edgeMappings.stream().anyMatch(edge -> edge.getRunCondition() != null)) {
                        // Group edges by their run conditions
                        Map<String, List<GraphEdge>> conditionEdgeMappings = new HashMap<>();
                        for (GraphEdge edge : edgeMappings) {
                            if (edge.getRunCondition() != null) {
                                String runConditionHash = edge.getRunCondition().hash();
                                conditionEdgeMappings.computeIfAbsent(runConditionHash, k -> new ArrayList<>()).add(edge);
                            }
                        }
                        for (List<GraphEdge> subEdgeMappings : conditionEdgeMappings.values()) {
                            if (subEdgeMappings.isEmpty()) {
                                continue;
                            }
                            // Check the run condition for the first edge in the group
                            GraphEdge edge = subEdgeMappings.get(0);
                            if (edge.getRunCondition() == null) {
                                logger.warn("Edge " + edge.getTargetNodeId() + " run condition is null");
                                continue;
                            }
                            // All edges in a group share the same condition hash, so checking the
                            // first edge decides the whole group.
                            boolean result = ConditionManager.getConditionHandler(initParams, graph,
                                    edge.getRunCondition()).check(graphRuntimeState, previousRouteNodeState);
                            if (!result) {
                                continue;
                            }
                            // If only one edge meets the criteria, proceed with it
                            if (subEdgeMappings.size() == 1) {
                                finalNodeId = edge.getTargetNodeId();
                            } else {
                                // If multiple edges meet the criteria, run in parallel
                                finalNodeId = runParallelBranches(subEdgeMappings, inParallelId,
                                        parallelStartNodeId, handleExceptions, graphRunContext);
                            }
                            // Only the first group whose condition holds is followed; any other
                            // matching groups are skipped.
                            break;
                        }
                        // This path ends when no group matched, or when the parallel it ran has no
                        // end node.
                        if (finalNodeId == null) {
                            return;
                        }
                        nextNodeId = finalNodeId;
                    } else {
                        // Handle FAIL_BRANCH strategy
                        if (ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy()) &&
                                nodeInstance.shouldContinueOnError() &&
                                previousRouteNodeState.getStatus() == RouteNodeStatus.EXCEPTION) {
                            return;
                        }
                        // Every unconditioned edge is started as a parallel branch, and the call
                        // returns once all of them have succeeded.
                        finalNodeId = runParallelBranches(edgeMappings, inParallelId,
                                parallelStartNodeId, handleExceptions, graphRunContext);
                        if (finalNodeId == null) {
                            return;
                        }
                        nextNodeId = finalNodeId;
                    }
                }
                // 下一个节点不属于当前并行分支时结束该分支
                if (inParallelId != null && !inParallelId.equals(graph.getNodeParallelMapping().get(nextNodeId))) {
                    return;
                }

            } catch (Exception e) {
                logger.error("Failed to run node " + nodeId + "error:", e);
                // The error text is the stack trace serialised to JSON with the localized message
                // appended.
                String errormsg = e.fillInStackTrace()!= null ?
                        JsonUtil.toJsonString(e.fillInStackTrace().getStackTrace()) + e.getLocalizedMessage()
                        : e.getLocalizedMessage();
                nodeConfig = graph.getNodeIdConfigMapping().get(nodeId);
                NodeRunResult runResult = NodeRunResult.error(
                        WorkflowNodeExecutionStatus.FAILED,
                        nodeConfig,
                        null,
                        errormsg,
                        e.getClass().getSimpleName());
                // This end event uses the current time as its start time, not the node's recorded
                // start.
                NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, new Date().getTime());
                graphRunContext.getRunContext().fireEvent(endEvent);
                routeNodeState.setStatus(RouteNodeStatus.FAILED);
                routeNodeState.setFailedReason(errormsg);
                throw e;
            }
        }
    }

    /**
     * Picks the parallel id from the first edge's target and submits only the edges whose targets
     * belong to that parallel. It waits until every submitted branch reports success and throws on
     * the first reported failure. It returns the parallel's end node id, which may be null.
     */
    private String runParallelBranches(List<GraphEdge> edgeMappings, String inParallelId,
                                       String parallelStartNodeId,
                                       List<String> handleExceptions, GraphRunContext graphRunContext) {
        String parallelId = graph.getNodeParallelMapping().get(edgeMappings.get(0).getTargetNodeId());
        // A first target with no parallel mapping is a graph error; the message uses the node
        // title when the node config exists.
        if (parallelId == null) {
            String nodeId = edgeMappings.get(0).getTargetNodeId();
            Map<String, Object> nodeConfig = graph.getNodeIdConfigMapping().get(nodeId);
            if (nodeConfig == null) {
                throw new FlowEngineException("Node " + nodeId + " related parallel not found or incorrectly connected to multiple parallel branches.");
            }
            String nodeTitle = (String) ((Map<String, Object>) nodeConfig.getOrDefault("data", new HashMap<>())).get("title");
            throw new FlowEngineException("Node " + nodeTitle + " related parallel not found or incorrectly connected to multiple parallel branches.");
        }
        GraphParallel parallel = graph.getParallelMapping().get(parallelId);
        if (parallel == null) {
            throw new FlowEngineException("Parallel " + parallelId + " not found.");
        }
        // Branch threads report start, success and failure events here; only this method reads the
        // queue.
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        List<Future<?>> futures = new ArrayList<>(8);
        for (GraphEdge edge : edgeMappings) {
            // Targets outside the chosen parallel are skipped and are never run.
            if (!parallelId.equals(graph.getNodeParallelMapping().get(edge.getTargetNodeId()))) {
                continue;
            }

            // 并行分支任务
            Future<?> future =  threadPool.submit(() -> {
                try {
                    queue.put(new ParallelBranchRunStartedEvent(parallelId, edge.getTargetNodeId(),
                            inParallelId, parallelStartNodeId, null, null));
                    // The branch runs the node loop with the new parallel id; the enclosing
                    // parallel id and start node become its parent parallel values in node
                    // metadata.
                    run(edge.getTargetNodeId(), parallelId, inParallelId, parallelStartNodeId, handleExceptions, graphRunContext);
                    queue.put(new ParallelBranchRunSucceededEvent(parallelId,
                            edge.getTargetNodeId(), inParallelId, parallelStartNodeId, null, null));
                } catch (Exception e) {
                    logger.error("Unknown Error when generating in parallel", e);
                    try {
                        queue.put(new ParallelBranchRunFailedEvent(parallelId,
                                edge.getTargetNodeId(), inParallelId, parallelStartNodeId,
                                null, null, e.getMessage()));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            futures.add(future);
        }
        // Only success events are counted; start events are ignored. For example, with three
        // branches the loop ends after three success events, or it throws as soon as any branch
        // sends a failure event, even if the others are still running.
        int succeededCount = 0;
        while (succeededCount < futures.size()) {
            try {
                // The one-second timeout only makes the loop check again; an empty poll just
                // repeats.
                Object event = queue.poll(1, TimeUnit.SECONDS);
                if (event == null) {
                    continue;
                }
                if (event instanceof ParallelBranchRunSucceededEvent) {
                    succeededCount++;
                } else if (event instanceof ParallelBranchRunFailedEvent) {
                    throw new FlowEngineException(((ParallelBranchRunFailedEvent) event).getError());
                }
            } catch (InterruptedException e) {
                // On interruption the flag is restored and waiting stops, so the end node is
                // returned without waiting for the branches still running.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A null end node makes the caller end its path.
        String finalNodeId = parallel.getEndToNodeId();
        return finalNodeId;
    }

    /**
     * Builds a start event from the node's own ids plus the parent flow and parent node ids when
     * nested, and adds the iteration run id and index from the context.
     */
    private NodeStartEvent createNodeStartEvent(GraphRunContext graphRunContext, BaseNode nodeInstance, long startTime) {
        NodeStartEvent event = new NodeStartEvent(
                graphRunContext.getRunContext().getConversationId(),
                nodeInstance.getWorkflowType(),
                nodeInstance.getWorkflowId(),
                flowInstanceId,
                graphRunContext.parentGraphEngine != null ? graphRunContext.parentGraphEngine.flowInstanceId : null,
                nodeInstance.getNodeInstanceId(),
                nodeInstance.getNodeId(),
                nodeInstance.getPreviousNodeId(),
                null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeInstanceId() : null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeId() : null,
                startTime);
        event.setIterationRunId(graphRunContext.iterationRunId);
        event.setIterationIndex(graphRunContext.iterationIndex);
        return event;
    }

    /**
     * Same as a normal start event, with the retry attempt number added.
     */
    private NodeStartEvent createNodeRetryStartEvent(GraphRunContext graphRunContext, BaseNode nodeInstance,
                                                     long startTime, int retryIndex) {
        NodeStartEvent event = createNodeStartEvent(graphRunContext, nodeInstance, startTime);
        event.setRetryIndex(retryIndex);
        return event;
    }

    /**
     * The end time is taken when the event is built, and the status, outputs, errors, inputs,
     * metadata and retry index all come from the run result.
     */
    private NodeEndEvent createNodeEndEvent(GraphRunContext graphRunContext, BaseNode nodeInstance,
                                            NodeRunResult runResult, long startTime) {
        NodeEndEvent endEvent = new NodeEndEvent(
                graphRunContext.getRunContext().getConversationId(),
                nodeInstance.getWorkflowType(),
                nodeInstance.getWorkflowId(),
                flowInstanceId,
                graphRunContext.parentGraphEngine != null ? graphRunContext.parentGraphEngine.flowInstanceId : null,
                nodeInstance.getNodeInstanceId(),
                nodeInstance.getNodeId(),
                nodeInstance.getPreviousNodeId(),
                null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeInstanceId() : null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeId() : null,
                startTime, System.currentTimeMillis());
        endEvent.setOutputs(runResult.getOutputs() );
        endEvent.setError( runResult.getError());
        endEvent.setException( runResult.getException());
        endEvent.setInputs(runResult.getInputs());
        endEvent.setProcessData(runResult.getProcessData());
        endEvent.setRetryIndex(runResult.getRetryIndex() );
        endEvent.setIterationIndex(graphRunContext.iterationIndex);
        endEvent.setIterationRunId(graphRunContext.iterationRunId);
        // The index is the step counter of the engine bound to the context, read when the event is
        // built.
        endEvent.setIndex(graphRunContext.graphEngine.graphRuntimeState.getNodeRunSteps()
            );
        endEvent.setExecutionMetadata(runResult.getMetadata());
        endEvent.setStatus(runResult.getStatus());
        return endEvent;
    }

    /**
     * Runs one node with retries. It returns true when the path may go on (success, failure turned
     * into EXCEPTION by the error strategy, or any other status) and false when the node failed
     * without continue-on-error. A thrown exception gets a FAILED end event and is rethrown
     * without any retry.
     */
    private boolean runNode(BaseNode nodeInstance, RouteNodeState routeNodeState,
                            String parallelId, String parallelStartNodeId,
                            String parentParallelId, String parentParallelStartNodeId,
                            List<String> handleExceptions, GraphRunContext graphRunContext) {

        long startTime = routeNodeState.getStartAt();
        NodeStartEvent event = createNodeStartEvent(graphRunContext, nodeInstance, startTime);
        // The step counter goes up once per node, before the retry loop, so retries add no steps.
        graphRunContext.graphEngine.graphRuntimeState.setNodeRunSteps(graphRunContext.graphEngine.graphRuntimeState.getNodeRunSteps() + 1);
        graphRunContext.getRunContext().fireEvent(event);

        // The loop allows up to maxRetries + 1 attempts: with maxRetries 2, attempts run at
        // retries 0, 1 and 2.
        int maxRetries = nodeInstance.getNodeData().getRetryConfig().getMaxRetries();
        int retryInterval = nodeInstance.getNodeData().getRetryConfig().getRetryIntervalSeconds();
        int retries = 0;
        boolean shouldContinueRetry = true;
        NodeRunResult runResult = new NodeRunResult();
        while (shouldContinueRetry && retries <= maxRetries) {
            try {
                try {
                    // A one-millisecond pause comes before every attempt; an interruption only
                    // restores the flag.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                runResult = nodeInstance.run(graphRunContext);
                if (runResult.getStatus() == WorkflowNodeExecutionStatus.FAILED) {
                    // http 重试最后一次把失败状态变为成功 加入非继续错误机制按异常分支控制
                    if (retries == maxRetries && nodeInstance.getNodeType() == NodeType.HTTP_REQUEST &&
                            runResult.getOutputs() != null && !nodeInstance.shouldContinueOnError()) {
                        runResult.setStatus(WorkflowNodeExecutionStatus.SUCCEEDED);
                    }

                    // A retry needs the node's consent and attempts left. It sleeps retryInterval
                    // seconds (3 gives 3000 ms) and then fires a retry start event.
                    if (nodeInstance.shouldRetry() && retries < maxRetries) {
                        retries += 1;
                        routeNodeState.setNodeRunResult(runResult);
                        try {
                            Thread.sleep(retryInterval * 1000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        NodeStartEvent retryEvent = createNodeRetryStartEvent(graphRunContext, nodeInstance, startTime, retries);
                        graphRunContext.getRunContext().fireEvent(retryEvent);
                        continue;
                    }
                }

                // The result is recorded on the route state before its status is examined.
                routeNodeState.setFinished(runResult);
                if (runResult.getStatus() == WorkflowNodeExecutionStatus.FAILED) {
                    // Under continue-on-error the result is replaced by handleContinueOnError, the
                    // state is set to EXCEPTION and any replacement outputs are written to the
                    // pool.
                    if (nodeInstance.shouldContinueOnError()) {
                        runResult = handleContinueOnError(nodeInstance, runResult, graphRuntimeState.getVariablePool(), handleExceptions);
                        routeNodeState.setNodeRunResult(runResult);
                        routeNodeState.setStatus( RouteNodeStatus.EXCEPTION);
                        if (runResult.getOutputs() != null) {
                            for (Map.Entry<String, ?> entry : runResult.getOutputs().entrySet()) {
                                appendVariablesRecursively(
                                        nodeInstance.getNodeId(),
                                        Collections.singletonList(entry.getKey()),
                                        entry.getValue()
                                );
                            }
                        }

                        NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                        graphRunContext.getRunContext().fireEvent(endEvent);
                        return true;
                    }
                    // Failure without continue-on-error returns false, which makes the node loop
                    // throw.
                    NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                    graphRunContext.getRunContext().fireEvent(endEvent);
                    return false;
                } else if (runResult.getStatus() == WorkflowNodeExecutionStatus.SUCCEEDED) {
                    // A FAIL_BRANCH node with outgoing edges that succeeded is marked with the
                    // success source handle.
                    if (nodeInstance.shouldContinueOnError() && graph.getEdgeMapping().get(nodeInstance.getNodeId()) != null &&
                            ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())) {
                        runResult.setEdgeSourceHandle(FailBranchSourceHandle.SUCCESS.getValue());
                    }
                    if (runResult.getMetadata() != null &&
                            runResult.getMetadata().get(NodeRunMetadataKey.TOTAL_TOKENS.getValue()) != null) {
                        // Token counts are parsed from the metadata value's string form. A
                        // non-integer value throws NumberFormatException, which the catch below
                        // reports as FAILED and rethrows.
                        graphRuntimeState.setTotalTokens(
                                graphRuntimeState.getTotalTokens() +
                                        Integer.parseInt(runResult.getMetadata()
                                                .get(NodeRunMetadataKey.TOTAL_TOKENS.getValue()).toString())
                        );
                    }

                    // Outputs are flattened into the variable pool under the node id (see
                    // appendVariablesRecursively).
                    if (runResult.getOutputs() != null) {
                        for (Map.Entry<String, ?> entry : runResult.getOutputs().entrySet()) {
                            appendVariablesRecursively(
                                    nodeInstance.getNodeId(),
                                    Collections.singletonList(entry.getKey()),
                                    entry.getValue()
                            );
                        }
                    }
                    if (runResult.getMetadata() == null) {
                        runResult.setMetadata(new HashMap<>());
                    }
                    // Parallel ids are added only for nodes inside a branch, and parent parallel
                    // ids only when that branch is itself nested in another. They go into a new
                    // map holding the old metadata.
                    if (parallelId != null && parallelStartNodeId != null) {
                        Map<String, Object> metadata = new HashMap<>();
                        metadata.putAll(runResult.getMetadata());
                        metadata.put(NodeRunMetadataKey.PARALLEL_ID.getValue(), parallelId);
                        metadata.put(NodeRunMetadataKey.PARALLEL_START_NODE_ID.getValue(), parallelStartNodeId);
                        if (parentParallelId != null && parentParallelStartNodeId != null) {
                            metadata.put(NodeRunMetadataKey.PARENT_PARALLEL_ID.getValue(), parentParallelId);
                            metadata.put(NodeRunMetadataKey.PARENT_PARALLEL_START_NODE_ID.getValue(), parentParallelStartNodeId);
                        }
                        runResult.setMetadata(metadata);
                    }
                    NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                    graphRunContext.getRunContext().fireEvent(endEvent);
                    return true;
                } else {
                    // A status that is neither FAILED nor SUCCEEDED fires its end event and lets
                    // the path continue.
                    NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                    graphRunContext.getRunContext().fireEvent(endEvent);
                    return true;
                }
            } catch (Exception e) {
                logger.error(nodeInstance.getNodeData().getTitle() + "Node run failed:", e);
                runResult.setError(e.getMessage());
                runResult.setStatus(WorkflowNodeExecutionStatus.FAILED);
                NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                graphRunContext.getRunContext().fireEvent(endEvent);
                throw e;
            }
        }
        // Every attempt returns, continues or throws, so this line is reached only when maxRetries
        // is negative and no attempt runs.
        return false;
    }

    /**
     * Stores the value at [nodeId, keys...] and, for a map value, also stores each entry one level
     * deeper. For example, output body = {a: 1} is stored at [node, body] and 1 at [node, body,
     * a]. Lists are not descended into.
     */
    private void appendVariablesRecursively(String nodeId,
                                            List<String> variableKeyList,
                                            Object variableValue) {
        graphRuntimeState.getVariablePool().add(
                Stream.concat(Stream.of(nodeId), variableKeyList.stream()).collect(Collectors.toList()),
                variableValue
        );
        if (variableValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) variableValue).entrySet()) {
                List<String> newKeyList = new ArrayList<>(variableKeyList);
                // Nested map keys are turned into strings for the selector path.
                newKeyList.add(entry.getKey().toString());
                appendVariablesRecursively(nodeId, newKeyList, entry.getValue());
            }
        }
    }

    private boolean isTimedOut(long startAt, int maxExecutionTime) {
        // Integer division drops the fraction: 5.9 seconds counts as 5, so a limit of 5 trips only
        // once 6 full seconds have passed.
        return (System.nanoTime() - startAt) / 1_000_000_000L > maxExecutionTime;
    }

    /**
     * Builds an engine with the same graph, parameters, limits and pool id over a copy of the
     * variable pool, with its token total reset to 0. Its clock starts now, and it needs the pool
     * to still be registered.
     */
    public GraphEngine createCopy() {
        GraphEngine newInstance = new GraphEngine(
                initParams.getWorkflowType(),
                initParams.getWorkflowId(),
                initParams.getUserId(),
                initParams.getCallDepth(),
                graph,
                initParams.getGraphConfig(),
                graphRuntimeState.getVariablePool().copy(),
                maxExecutionSteps,
                maxExecutionTime,
                threadPoolId
        );
        newInstance.graphRuntimeState.setTotalTokens(0);
        return newInstance;
    }

    /**
     * Writes error_message and error_type for the node into the pool and adds the message (an
     * empty string when null) to the handled errors. It then builds an EXCEPTION result whose
     * outputs depend on the error strategy.
     */
    private NodeRunResult handleContinueOnError(BaseNode nodeInstance, NodeRunResult errorResult,
                                                VariablePool variablePool, List<String> handleExceptions) {
        variablePool.add(Arrays.asList(nodeInstance.getNodeId(), "error_message"), errorResult.getError());
        variablePool.add(Arrays.asList(nodeInstance.getNodeId(), "error_type"), errorResult.getErrorType());
        handleExceptions.add(errorResult.getError() != null ? errorResult.getError() : "");
        NodeRunResult result = new NodeRunResult();
        result.setStatus( WorkflowNodeExecutionStatus.EXCEPTION );
        result.setError(errorResult.getError()  );
        result.setInputs(errorResult.getInputs() );
        // The metadata is an immutable single-entry map holding the strategy value.
        result.setMetadata( Collections.singletonMap( NodeRunMetadataKey.ERROR_STRATEGY.getValue(),
                nodeInstance.getNodeData().getErrorStrategy() ));

        if (ErrorStrategy.DEFAULT_VALUE.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())) {
            // The node's default values are copied first, so error_message and error_type
            // overwrite any default with the same key.
            Map<String, Object> outputs = new HashMap<>(nodeInstance.getNodeData().getDefaultValueDict());
            outputs.put("error_message", errorResult.getError());
            outputs.put("error_type", errorResult.getErrorType());
            result.setOutputs( outputs );

            return result;
        }
        if (ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())) {
            if (graph.getEdgeMapping().get(nodeInstance.getNodeId()) != null) {
                // The failed source handle is set only when the node has outgoing edges.
                result.setEdgeSourceHandle( FailBranchSourceHandle.FAILED.getValue() );
            }
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("error_message", errorResult.getError());
            outputs.put("error_type", errorResult.getErrorType());
            result.setOutputs(outputs);

            return result;
        }
        // Any other strategy returns the original FAILED result; the caller still marks the route
        // state EXCEPTION.
        return errorResult;
    }

    // Getter methods
    public Graph getGraph() { return graph; }
    public GraphInitParams getInitParams() { return initParams; }
    public GraphRuntimeState getGraphRuntimeState() { return graphRuntimeState; }
    public int getMaxExecutionSteps() { return maxExecutionSteps; }
    public int getMaxExecutionTime() { return maxExecutionTime; }
    public GraphEngineThreadPool getThreadPool() { return threadPool; }
    /**
     * Nested engines pass this id to their constructor to share the pool.
     */
    public String getThreadPoolId() { return threadPoolId; }
    public boolean isMainThreadPool() { return isMainThreadPool; }
    public String getFlowInstanceId() { return flowInstanceId; }
}
