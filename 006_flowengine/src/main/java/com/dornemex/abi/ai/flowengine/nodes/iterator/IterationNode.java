/*
 * Runs an inner sub-graph once for each element of an array variable and gathers each pass's
 * output into a list. _run resolves the array from the variable pool, builds the inner graph from
 * its start node, seeds "index" and "item" under this node's id, then calls runSingleIterParallel
 * for each element, either on a fixed thread pool or one after another. Each pass works on a copy
 * of a template GraphEngine with its own variable pool and a derived run context, and writes the
 * value at the output selector into a shared outputs list at its own index. Afterwards nulls may
 * be removed and lists flattened, durations and tokens go into metadata, and the seeded entries
 * are removed.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphEngine;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunMetadataKey;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.ArrayVariable;
import com.dornemex.abi.ai.flowengine.variable.IntegerVariable;
import com.dornemex.abi.ai.flowengine.variable.NoneVariable;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.util.CollectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterationNode extends BaseNode<IterationNodeData> {
    private static final Logger logger = LoggerFactory.getLogger(IterationNode.class);

    public IterationNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                         GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.ITERATION, IterationNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    public Class<IterationNodeData> getNodeDataClass() {
        return IterationNodeData.class;
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {

        // A missing iterator variable throws before the try block, so it propagates out of _run
        // instead of becoming a FAILED result.
        Segment variable = this.graphRuntimeState.getVariablePool().get(nodeData.getIteratorSelector());
        if (variable == null) {
            throw new FlowEngineException("iterator variable " + nodeData.getIteratorSelector() + " not found");
        }

        // check iterator variable is array variable or none variable
        if (!(variable instanceof ArrayVariable) && !(variable instanceof NoneVariable)) {
            // A selector pointing at something other than an array or none value yields an
            // EXCEPTION status with an empty output map, not a thrown error.
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.EXCEPTION,
                    Collections.singletonMap("output", Collections.emptyMap()));
            return result;
        }

        // get iterator variable value
        List<Object> iteratorListValue = variable instanceof NoneVariable ? null : (List) ((ArrayVariable) variable).getValue();
        if (iteratorListValue == null || iteratorListValue.size() == 0) {
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                    Collections.singletonMap("output", Collections.emptyMap()));
            return result;
        }

        Map<String, List<Object>> inputs = Collections.singletonMap("iterator_selector", iteratorListValue);

        // init graph's entry node
        if (nodeData.getStartNodeId() == null || nodeData.getStartNodeId().isEmpty()) {
            throw new FlowEngineException("field start_node_id in iteration " + nodeId + " not found");
        }

        // The inner graph is built from this node's graph configuration, rooted at the configured
        // start node.
        Graph iterationGraph = Graph.init(this.graphConfig, nodeData.getStartNodeId());
        if (iterationGraph == null) {
            throw new FlowEngineException("iteration graph not found");
        }

        // init graph runtime state
        VariablePool variablePool = this.graphRuntimeState.getVariablePool();
        // Seeded on the parent pool before any pass runs; the finally block removes both entries
        // whatever the outcome.
        variablePool.add(Arrays.asList(nodeId, "index"), 0);
        variablePool.add(Arrays.asList(nodeId, "item"), iteratorListValue.get(0));

        // init graph engine
        GraphEngine graphEngine = new GraphEngine(this.getWorkflowType(), iterationGraph, this.graphConfig, this.workflowId, this.workflowCallDepth, variablePool, this.threadPoolId);

        long startAt = System.currentTimeMillis();

        // init iteration run result
        Map<String, Double> iterRunMap = Collections.synchronizedMap(new HashMap<>());
        // Pre-filled with nulls so each pass can set its own slot in any order: for 3 items it
        // starts as [null, null, null] and pass 2 fills slot 2 whenever it finishes; a pass that
        // fails before storing leaves its slot null.
        List<Object> outputs = new ArrayList<>(
                Collections.nCopies(iteratorListValue.size(), null)
        );

        List<SingleIterationResult> singleIterationResults = new ArrayList<>(iteratorListValue.size());
        SingleIterationResult errorAndAbortResult = null;;

        try {
            if (nodeData.isParallel()) {
            // The pool size comes from parallelNums (default 10); a value below 1 makes
            // newFixedThreadPool throw IllegalArgumentException, which the FlowEngineException
            // catch below does not handle.
            ExecutorService executor = Executors.newFixedThreadPool(nodeData.getParallelNums());
            try {
                CompletionService<SingleIterationResult> completionService = new ExecutorCompletionService<>(executor);
                List<Future<SingleIterationResult>> futures = new ArrayList<>(iteratorListValue.size());

                for (int index = 0; index < iteratorListValue.size(); index++) {
                    final int idx = index; // 创建一个新的局部效果变量
                    final Object item = iteratorListValue.get(index);
                    // Each task captures its own copies of the index and item, since the lambda
                    // needs effectively final values.
                    futures.add(completionService.submit(() ->
                            runSingleIterParallel(graphRunContext, iteratorListValue, inputs, outputs, startAt,
                                    graphEngine, iterationGraph, idx, item, iterRunMap)));
                }

                // Futures are read in submission order, not completion order; get blocks until
                // that particular pass finishes.
                for (Future<SingleIterationResult> future : futures) {
                    try {
                        // 如果已经出现错误且应该中止，跳过剩余的结果处理
                        if (errorAndAbortResult != null) {
                            // Once an aborting error is seen, the remaining futures are cancelled
                            // without interrupting passes already running.
                            future.cancel(false);
                            continue;
                        }

                        SingleIterationResult result = future.get();
                        // 检查是否出现错误且不应该继续
                        if (result.error && !result.shouldContinue) {
                            // In parallel mode only aborting error results are added, so the error
                            // check after the loops sees just those.
                            errorAndAbortResult = result;
                            singleIterationResults.add(errorAndAbortResult);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        logger.warn("Parallel iteration failed: " + e.getMessage(),e);
                        // Wrapped as FlowEngineException so the outer catch turns it into a FAILED
                        // result.
                        throw new FlowEngineException("Parallel iteration failed: " + e.getMessage());
                    }
                }
            }finally {
                // Shutdown stops new submissions but lets already submitted passes finish; it runs
                // even when a pass failed.
                executor.shutdown();
            }
        }else{
            // Sequential mode goes through the same per-pass method, so each pass still gets its
            // own engine copy and run id, and every result is kept.
            for (int i = 0; i < iteratorListValue.size(); i++) {
                SingleIterationResult singleIterationResult = runSingleIterParallel(graphRunContext, iteratorListValue, inputs, outputs, startAt, graphEngine, iterationGraph, i, iteratorListValue.get(i), iterRunMap);
                singleIterationResults.add(singleIterationResult);
            }
        }


            // 处理异常输出 - 移除空输出
            if (nodeData.getErrorHandleMode().equals(ErrorHandleMode.REMOVE_ABNORMAL_OUTPUT.getValue())) {
                // The mode is compared as a string; only "remove-abnormal-output" drops null
                // slots, which shifts later outputs down to lower positions.
                outputs.removeIf(Objects::isNull);
            }

            // 展平输出
            List<Object> finalOutputs = outputs;
            // Flattens one level only when every element is a List: [[1, 2], [3]] becomes [1, 2,
            // 3], while [[1], "a"] stays unchanged; an empty outputs list also matches and yields
            // an empty list.
            if (outputs.stream().allMatch(output -> output instanceof List)) {
                List<Object> flattened = new ArrayList<>();
                for (Object output : outputs) {
                    flattened.addAll((List<?>) output);
                }
                finalOutputs = flattened;
            }

            // 创建元数据
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(NodeRunMetadataKey.ITERATION_DURATION_MAP.getValue(), iterRunMap);
            // Tokens are read from the template engine's runtime state, not from the per-pass
            // copies.
            metadata.put(NodeRunMetadataKey.TOTAL_TOKENS.getValue(), graphEngine.getGraphRuntimeState().getTotalTokens());

            // The first failing pass supplies the error message; the result is EXCEPTION but still
            // carries the collected outputs and metadata.
            SingleIterationResult singleIterationResult = singleIterationResults.stream().filter(SingleIterationResult::isError).findFirst().orElse(null);
            if (singleIterationResult != null) {
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION,
                        Collections.singletonMap("output", finalOutputs), metadata,
                        singleIterationResult.getErrorMessage(), "IterationNodeError");
            } else {
                // 创建成功结果
                NodeRunResult result = NodeRunResult.ofOutput(
                        WorkflowNodeExecutionStatus.SUCCEEDED,
                        Collections.singletonMap("output", finalOutputs)
                );
                result.setMetadata(metadata);
                return result;
            }
        } catch (FlowEngineException e) {
            // Only FlowEngineException is caught here; other exceptions propagate, though the
            // finally block still removes the seeded entries.
            logger.warn("Iteration run failed");
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED,
                    e, e.getMessage(), "IterationNodeError");
            return result;
        } finally {

            // remove iteration runtime state
            variablePool.remove(Arrays.asList(nodeId, "index"));
            variablePool.remove(Arrays.asList(nodeId, "item"));
        }
    }

    /**
     * Outcome of one pass; shouldContinue defaults to false, so in the parallel loop an error
     * counts as aborting unless a caller sets it to true.
     */
    static class SingleIterationResult {
        boolean error;
        String errorMessage;
        boolean shouldContinue;

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean isShouldContinue() {
            return shouldContinue;
        }

        public void setShouldContinue(boolean shouldContinue) {
            this.shouldContinue = shouldContinue;
        }
    }


    /**
     * Runs one pass on the given pool: it reads the current index, runs the engine, stores the
     * output at that index and removes the inner nodes' variables so the next pass starts clean.
     * It then advances index and item, records the duration under the run id and flags any error
     * collected on the context. The index entry must be an IntegerVariable, or the cast throws
     * ClassCastException, which is not caught here.
     */
    private SingleIterationResult runSingleIter(GraphRunContext graphRunContext,
                                                List<Object> iteratorListValue,
                                                VariablePool variablePool,
                                                Map<String, List<Object>> inputs,
                                                List<Object> outputs,
                                                long startAt,
                                                GraphEngine graphEngine,
                                                Graph iterationGraph,
                                                Map<String, Double> iterRunMap,
                                                String parallelModeRunId) {

        long iterStartAt = System.currentTimeMillis();
        SingleIterationResult iterationResult = new SingleIterationResult();

        try {
            // 获取当前索引变量
            IntegerVariable indexVariable = (IntegerVariable) variablePool.get(
                    Arrays.asList(nodeId, "index"));
            if (indexVariable == null) {
                throw new FlowEngineException("iteration " + nodeId + " current index not found");
            }

            int currentIndex = indexVariable.getValue().intValue();

            // 确定 iterationRunID
            String iterationRunId = parallelModeRunId != null ? parallelModeRunId
                    : String.valueOf(currentIndex);

            // 计算下一个索引
            int nextIndex = currentIndex + 1;

            // 运行图引擎
            graphEngine.run(graphRunContext);

            // 获取输出变量
            Segment currentOutputSegment = variablePool.get(nodeData.getOutputSelector());
            if (currentOutputSegment == null) {
                throw new FlowEngineException("iteration output selector not found");
            }

            Object currentIterationOutput = currentOutputSegment.getValue();
            // Each pass writes only its own index of the shared list.
            outputs.set(currentIndex, currentIterationOutput);

            // 清理图引擎运行时状态
            for (String nodeId : iterationGraph.getNodeIds()) {
                variablePool.remove(Collections.singletonList(nodeId));
            }

            // 更新迭代索引
            variablePool.add(Arrays.asList(nodeId, "index"), nextIndex);

            // 更新项目（如果还有剩余）
            if (nextIndex < iteratorListValue.size()) {
                variablePool.add(Arrays.asList(nodeId, "item"), iteratorListValue.get(nextIndex));
            }

            // 记录迭代运行时间
            double duration = (System.currentTimeMillis() - iterStartAt) / 1000.0;
            iterRunMap.put(iterationRunId, duration);

            // 检查错误
            if (CollectionUtils.isNotEmpty(graphRunContext.getIterationErrors())) {
                iterationResult.error = true;
                iterationResult.errorMessage = graphRunContext.getIterationErrors().get(0);
            }

        } catch (FlowEngineException e) {
            logger.warn("Iteration run failed:" + e.getMessage());
            iterationResult.error = true;
            iterationResult.errorMessage = e.getMessage();
        }

        return iterationResult;
    }

    /**
     * Isolates one pass: a UUID with its dashes removed becomes the run id, the template engine is
     * copied, index and item are set on the copy's pool and a child context is derived. Both
     * parallel and sequential modes call it.
     */
    private SingleIterationResult runSingleIterParallel(GraphRunContext graphRunContext,
                                                        List<Object> iteratorListValue,
                                                        Map<String, List<Object>> inputs,
                                                        List<Object> outputs,
                                                        long startAt,
                                                        GraphEngine graphEngine,
                                                        Graph iterationGraph,
                                                        int index,
                                                        Object item,
                                                        Map<String, Double> iterRunMap) {

        // 生成并行模式运行ID
        String parallelModeRunId = UUID.randomUUID().toString().replace("-", "");

        // 创建并行模式的图引擎和运行时状态
        GraphEngine graphEngineCopy = graphEngine.createCopy();
        VariablePool variablePoolCopy = graphEngineCopy.getGraphRuntimeState().getVariablePool();

        // 设置索引和项
        variablePoolCopy.add(Arrays.asList(nodeId, "index"), index);
        variablePoolCopy.add(Arrays.asList(nodeId, "item"), item);

        // 创建子运行上下文
        GraphRunContext graphRunContextChild = graphRunContext.derive(graphEngineCopy, this, parallelModeRunId, index);

        // 执行单次迭代
        return runSingleIter(graphRunContextChild,
                iteratorListValue,
                variablePoolCopy,
                inputs,
                outputs,
                startAt,
                graphEngineCopy,
                iterationGraph,
                iterRunMap,
                parallelModeRunId);
    }
}
