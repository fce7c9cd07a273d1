/*
 * Maps each node type to the node class that runs it, keyed by a version string. Each entry is a
 * small inner map from createVersionMap that holds the class under its version and under "latest".
 * The static block registers eleven types, VARIABLE_ASSIGNER at version "2" and the rest at "1".
 * updateVersionMap swaps a type's whole inner map, and getNodeClass resolves a type and version to
 * a class, turning every miss into FlowEngineException.
 */
package com.dornemex.abi.ai.flowengine.nodes;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.answer.AnswerNode;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.nodes.code.CodeNode;
import com.dornemex.abi.ai.flowengine.nodes.end.EndNode;
import com.dornemex.abi.ai.flowengine.nodes.httprequest.HttpRequestNode;
import com.dornemex.abi.ai.flowengine.nodes.ifelse.IfElseNode;
import com.dornemex.abi.ai.flowengine.nodes.iterator.IterationNode;
import com.dornemex.abi.ai.flowengine.nodes.iterator.IterationStartNode;
import com.dornemex.abi.ai.flowengine.nodes.start.StartNode;
import com.dornemex.abi.ai.flowengine.nodes.tool.ToolNode;
import com.dornemex.abi.ai.flowengine.nodes.variable_aggregator.VariableAggregatorNode;
import com.dornemex.abi.ai.flowengine.nodes.variable_assignment.VariableAssignerNode;

import java.util.HashMap;
import java.util.Map;

public class NodeTypeClassesMapping {
    public static final String LATEST_VERSION = "latest";

    /**
     * The outer key is the node type and the inner key is a version string or "latest". Types with
     * no entry here, such as LLM or LOOP, cannot be resolved by getNodeClass.
     */
    private static final Map<NodeType, Map<String, Class<? extends BaseNode>>> NODE_TYPE_CLASSES_MAPPING;

    static {
        Map<NodeType, Map<String, Class<? extends BaseNode>>> mapping = new HashMap<>();
        mapping.put(NodeType.START, createVersionMap(StartNode.class));
        mapping.put(NodeType.END, createVersionMap(EndNode.class));
        mapping.put(NodeType.ANSWER, createVersionMap(AnswerNode.class));
        mapping.put(NodeType.IF_ELSE, createVersionMap(IfElseNode.class));
        mapping.put(NodeType.CODE, createVersionMap(CodeNode.class));
        mapping.put(NodeType.HTTP_REQUEST, createVersionMap(HttpRequestNode.class));
        mapping.put(NodeType.TOOL, createVersionMap(ToolNode.class));
        mapping.put(NodeType.VARIABLE_AGGREGATOR, createVersionMap(VariableAggregatorNode.class));
        mapping.put(NodeType.ITERATION, createVersionMap(IterationNode.class));
        mapping.put(NodeType.ITERATION_START, createVersionMap(IterationStartNode.class));
        mapping.put(NodeType.VARIABLE_ASSIGNER, createVersionMap(VariableAssignerNode.class, "2"));
        NODE_TYPE_CLASSES_MAPPING = mapping;
    }

    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass) {
        return createVersionMap(nodeClass, "1");
    }

    /**
     * Registers the class under both the given version and "latest", so either key finds it. For
     * VariableAssignerNode with "2" the map is {latest, 2}, and a lookup of "1" finds nothing.
     */
    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass, String version) {
        Map<String, Class<? extends BaseNode>> map = new HashMap<>();
        map.put(LATEST_VERSION, nodeClass);
        map.put(version, nodeClass);
        return map;
    }


    public static Map<String, Class<? extends BaseNode>> updateVersionMap(NodeType nodeType, Class<? extends BaseNode> nodeClass, String version) {
        // A null or empty version is stored as "1".
        if (version == null || version.isEmpty()) {
            version = "1";
        }
        Map<String, Class<? extends BaseNode>> newVersionMap = createVersionMap(nodeClass, version);
        // Replaces the type's whole inner map, so any version registered earlier for that type is
        // no longer found.
        NODE_TYPE_CLASSES_MAPPING.put(nodeType, newVersionMap);
        return newVersionMap;
    }

    /**
     * Returns the live map itself, so changes made through it or by updateVersionMap are seen by
     * every caller.
     */
    public static Map<NodeType, Map<String, Class<? extends BaseNode>>> getMapping() {
        return NODE_TYPE_CLASSES_MAPPING;
    }

    public static Class<? extends BaseNode> getNodeClass(NodeType nodeType, String version) {
        try {
            // A type with no entry makes the first get return null and the chained get throw
            // NullPointerException. Both that and the not-found case below end in the catch, so
            // callers see "Unsupported node type <value>" with the first error as cause, e.g.
            // "Unsupported node type llm".
            Class<? extends BaseNode> clazz = NODE_TYPE_CLASSES_MAPPING.get(nodeType).get(version);
            if (clazz == null) {
                throw new FlowEngineException("Node type " + nodeType + " not found");
            }
            return clazz;
        } catch (Exception e) {
            throw new FlowEngineException("Unsupported node type " + nodeType, e);
        }
    }


}
