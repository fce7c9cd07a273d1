/*
 * Ties one graph engine's execution to the request-wide RunContext and, when the graph runs
 * nested, to the engine and node that started it. derive builds the context for a child graph. The
 * child shares the same RunContext, takes the current engine as its parent, and adds an iteration
 * run id, an iteration index and a fresh error list.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于存储单次运行中内容的提供器
 *
 */
public class GraphRunContext {
    RunContext runContext;
    GraphEngine graphEngine;
    GraphEngine parentGraphEngine;
    BaseNode parentNode;
    String iterationRunId;
    int iterationIndex;

    /**
     * Null on contexts made by the constructors; only derive gives it a list.
     */
    List<String> iterationErrors;

    public GraphRunContext(RunContext runContext, GraphEngine graphEngine, GraphEngine parentGraphEngine, BaseNode parentNode) {
        this.runContext = runContext;
        this.graphEngine = graphEngine;
        this.parentGraphEngine = parentGraphEngine;
        this.parentNode = parentNode;
    }

    public GraphRunContext(RunContext runContext, GraphEngine graphEngine) {
        this(runContext, graphEngine, null, null);
    }

    public GraphRunContext derive(GraphEngine graphEngineChild, BaseNode node, String iterationRunId, int iterationIndex) {
        GraphRunContext graphRunContext = new GraphRunContext(this.runContext, graphEngineChild, this.graphEngine, node);
        graphRunContext.iterationRunId = iterationRunId;
        graphRunContext.iterationIndex = iterationIndex;
        graphRunContext.iterationErrors = new ArrayList<>();
        return graphRunContext;
    }

    public List<String> getIterationErrors() {
        return iterationErrors;
    }

    public String getIterationRunId() {
        return this.iterationRunId;
    }

    public RunContext getRunContext() {
        return runContext;
    }

    public GraphEngine getGraphEngine() {
        return graphEngine;
    }

    public GraphEngine getParentGraphEngine() {
        return parentGraphEngine;
    }

    public BaseNode getParentNode() {
        return parentNode;
    }

    /**
     * Returns the parent when there is one, otherwise this engine; it looks up one level only, so
     * a context derived from a derived context gets its immediate parent.
     */
    public GraphEngine getRootGraphEngine() {
        return this.parentGraphEngine!=null? this.parentGraphEngine : this.graphEngine;
    }

}
