/*
 * Mutable holder for one loop pass's state, laid out like BaseIterationState: loop node id, index,
 * inputs and a field-less metadata object. There is no logic; fields stay null, or 0 for the
 * index, until set.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import java.util.Map;

public class BaseLoopState {

    private String loopNodeId;
    private int index;
    private Map<String, Object> inputs;
    private MetaData metadata;

    public String getLoopNodeId() {
        return loopNodeId;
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

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public void setLoopNodeId(String loopNodeId) {
        this.loopNodeId = loopNodeId;
    }

    public static class MetaData {

    }

}
