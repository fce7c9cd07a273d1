/*
 * Mutable holder for one iteration's state: the iteration node id, an index, an inputs map and a
 * metadata object whose type has no fields. It has no logic; each field stays null, or 0 for the
 * index, until its setter is called.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import java.util.Map;

public class BaseIterationState {
    private String iterationNodeId;
    private int index;
    private Map<String, Object> inputs;
    private MetaData metadata;


    public String getIterationNodeId() {
        return iterationNodeId;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public void setIterationNodeId(String iterationNodeId) {
        this.iterationNodeId = iterationNodeId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public static class MetaData {

    }
}
