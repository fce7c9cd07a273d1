/*
 * Builds a workflow run from a request and drives it to a single Response. create turns the
 * request's YAML flow content and its system, environment and conversation variables into a
 * variable pool and graph held by one GraphEngine. run then starts the engine and a queue consumer
 * side by side on the given executor, linked only through a RunContext and its event queue. The
 * consumer forwards message events to the stream handler and ends on the top-level flow-end event,
 * a stop flag or a recorded exception. For one runner, the handler's onFinished is called at most
 * once.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.api.RequestContext;
import com.dornemex.abi.ai.flowengine.api.Response;
import com.dornemex.abi.ai.flowengine.api.StreamMessageHandler;
import com.dornemex.abi.ai.flowengine.event.Event;
import com.dornemex.abi.ai.flowengine.event.FlowEndEvent;
import com.dornemex.abi.ai.flowengine.event.MessageEvent;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.variable.ConversationVariableHelper;
import com.dornemex.abi.ai.flowengine.variable.SystemVariableKey;
import com.dornemex.abi.ai.flowengine.variable.Variable;
import com.dornemex.abi.ai.flowengine.variable.VariableFactory;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流程运行起点
 */
public class FlowRunner {

    private static final Log logger = LogFactory.getLog(FlowRunner.class);

    /**
     * Sole engine of this runner; its runtime state holds the variable pool that run seeds and
     * that every response reports.
     */
    private final GraphEngine engine;

    /**
     * 根据请求上下文创建流程运行器
     */
    @SuppressWarnings("unchecked")
    public static FlowRunner create(RequestContext requestContext) {
        // The flow content must be YAML with a top-level "workflow" map holding "graph". A missing
        // "environment_variables" or "conversation_variables" list counts as empty.
        Map<String, Object> yamlMap = YamlParser.parseYaml(requestContext.getFlowContent());
        Map<String, Object> graphConfig = (Map<String, Object>) ((Map<String, Object>) yamlMap.get("workflow")).get("graph");
        List<Map<String, Object>> environmentList = (List<Map<String, Object>>) ((Map<String, Object>) yamlMap.get("workflow")).get("environment_variables");
        List<Map<String, Object>> conversationList = (List<Map<String, Object>>) ((Map<String, Object>) yamlMap.get("workflow")).get("conversation_variables");
        List<Variable> environmentVariables = environmentList == null ? new ArrayList<>() : environmentList.stream().map(map -> VariableFactory.buildEnvironmentVariableFromMapping(map)).collect(Collectors.toList());

        // 系统变量
        Map<String, Object> systemVariables = new HashMap<>();
        if (requestContext.getSystemVariables() != null) {
            systemVariables.putAll(requestContext.getSystemVariables());
        }
        // The query is written after the request's own system variables are copied, so it replaces
        // any query value they carried.
        systemVariables.put(SystemVariableKey.QUERY.getValue(), requestContext.getQuery());
        List<Variable> conversationVariables = null;
        // Only a known conversation gets its id into the system variables and its stored variables
        // loaded; a new conversation gets its generated id later, in run.
        if (requestContext.getConversationId() != null) {
            systemVariables.put(SystemVariableKey.CONVERSATION_ID.getValue(), requestContext.getConversationId());
            conversationVariables = ConversationVariableHelper.query(requestContext.getConversationId(), requestContext);
        }
        // Stored values win; the YAML definitions are used when nothing was stored or the
        // conversation is new, e.g. a null conversation id leaves the list null and always falls
        // through here.
        if (conversationVariables == null || conversationVariables.size() == 0) {
            conversationVariables = conversationList == null ? new ArrayList<>() : conversationList.stream().map(map -> VariableFactory.buildConversationVariableFromMapping(map)).collect(Collectors.toList());
        }
        return new FlowRunner(graphConfig, systemVariables, requestContext.getInputs(), environmentVariables, conversationVariables, requestContext.getFlowId());
    }

    /**
     * 构造函数
     * @param graphConfig
     * @param systemVariables
     * @param userInputs
     * @param environmentVariables
     * @param conversationVariables
     * @param flowId
     */
    public FlowRunner(Map<String, Object> graphConfig, Map<String, Object> systemVariables, Map<String, Object> userInputs, List<Variable> environmentVariables, List<Variable> conversationVariables, String flowId) {
        // Initialize the variable pool
        VariablePool variablePool = new VariablePool(systemVariables, userInputs, environmentVariables, conversationVariables);
        // Initialize the graph and create the GraphEngine
        Graph graph = Graph.init(graphConfig, null);
        this.engine = new GraphEngine(graph, graphConfig, variablePool, flowId);
    }

    /**
     * Returns a future at once; it completes with the consumer's response, or with an error
     * response when anything fails or ten minutes pass.
     */
    public CompletableFuture<Response> run(RequestContext requestContext, StreamMessageHandler streamMessageHandler, ExecutorService executor) {
        // 队列
        StreamMessageQueue<Event> streamMessageQueue = new StreamMessageQueue<>(200);
        // 上下文
        RunContext runContext = new RunContext(requestContext, streamMessageQueue);
        // 如果是生成新的会话id，则先初始化，流程中变量会自动覆盖
        if (runContext.isFirstConversation()) {
            // In this case create built the pool without a conversation id, so this fills
            // sys.conversation_id with the id that RunContext generated.
            this.engine.getGraphRuntimeState().getVariablePool().add(Arrays.asList(new String[]{"sys", "conversation_id"}), runContext.getConversationId());
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Engine and consumer run concurrently; runContext is the only object passed to
                // both, and the consumer drains the queue it holds.
                CompletableFuture<Void> engineRunFuture  = CompletableFuture.runAsync(() -> engine.run(runContext), executor);
                CompletableFuture<Response> consumeQueueFuture = CompletableFuture.supplyAsync(() -> consumeQueue(runContext, streamMessageHandler), executor);

                // allOf fails if either side throws; on success the response comes from the
                // consumer, and get throws TimeoutException after ten minutes.
                return CompletableFuture.allOf(engineRunFuture, consumeQueueFuture)
                        .thenApply(ignored -> consumeQueueFuture.join())
                        .get(10, TimeUnit.MINUTES);
            } catch (Exception e) {
                // Any failure, the timeout included, is stored on runContext so the response is
                // marked unsuccessful; hasFired stops onFinished from running again if the
                // consumer already called it.
                logger.error("errorResponse:", e);
                Response errorResponse = createExceptionResponse(runContext,e);
                fireOnFinished(streamMessageHandler, errorResponse);
                return errorResponse;
            }
        }, executor);
    }

    /**
     * Loops until runContext records an exception; each pass first honours a stop request, then
     * drains the queue with 20 ms polls, leaving the inner loop on an empty poll so the flags are
     * rechecked.
     */
    private Response consumeQueue(final RunContext runContext, StreamMessageHandler streamMessageHandler) {
        while (null==runContext.getException()) {
            if(runContext.isStop()) {
                return createStopResponse(runContext);
            }

            Event message;
            while (true) {
                try {
                    if(((message = runContext.getStreamMessageQueue().poll(20, TimeUnit.MILLISECONDS)))==null) break;
                } catch (InterruptedException e) {
                    // The thrown exception fails the consumer future and so reaches the catch
                    // block in run.
                    throw new FlowEngineException(e.getMessage(), e);
                }
                // Only message events are forwarded; a flow-end event that has a parent flow
                // instance id, and every other event type, is dropped here.
                if(message instanceof MessageEvent) {
                    streamMessageHandler.onMessageEvent((MessageEvent)message);
                } else if (message instanceof FlowEndEvent && ((FlowEndEvent)message).getParentFlowInstanceId()==null) {
                    Response response = createResponse(runContext,(FlowEndEvent)message);
                    fireOnFinished(streamMessageHandler, response);
                    return response;
                }
            }
        }

        // Reached only once an exception is recorded, so this response carries that exception and
        // is marked unsuccessful.
        return createResponse(runContext);
    }

    // 保证结束回调只触发一次
    private boolean hasFired = false;
    /**
     * Guarded by hasFired: whichever of consumeQueue or run's error path calls first reaches the
     * handler, and later calls do nothing.
     */
    void fireOnFinished(StreamMessageHandler streamMessageHandler, Response response) {
        if(!hasFired) {
            streamMessageHandler.onFinished(response);
            hasFired = true;
        }
    }

    /**
     * Storing the exception on the context first is what makes createResponse fill in the error
     * and set success to false.
     */
    private Response createExceptionResponse(RunContext runContext, Exception e) {
        runContext.setException(e);
        return createResponse(runContext);
    }

    /**
     * Shared base for every response: timing and conversation id come from runContext, and the
     * engine's runtime state is attached whatever the outcome.
     */
    public Response createResponse(RunContext runContext) {
        Response response = new Response();
        response.setStartTime(runContext.getStart());
        response.setEndTime(runContext.getEnd());
        response.setConversationId(runContext.getConversationId());
        if(null!=runContext.getException()) {
            response.setException(runContext.getException());
            response.setError(runContext.getException().getMessage(), runContext.getException());
            response.setSuccess(false);
        }
        response.setRuntimeStatus(this.engine.getGraphRuntimeState());
        return response;
    }

    public Response createResponse(RunContext runContext, FlowEndEvent flowEndEvent) {
        Response response = this.createResponse(runContext);
        // A failed flow-end event sets the error from the event's own message and exception, even
        // when no exception was recorded on the context.
        if(!flowEndEvent.isSuccess()) {
            response.setSuccess(false);
            response.setError(flowEndEvent.getError(), flowEndEvent.getException());
        }

        return response;
    }

    /**
     * Built on the same base, so a stopped run still reports timing, conversation id and runtime
     * state.
     */
    public Response createStopResponse(RunContext runContext) {
        Response response = this.createResponse(runContext);
        response.setStop(true);
        return response;
    }
}
