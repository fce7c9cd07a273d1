/*
 * Tracks an iteration's progress: the outputs collected so far, the current pass output and
 * metadata that adds the iterator length to the base metadata.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseIterationState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class IterationState extends BaseIterationState {

    /**
     * Starts as an empty list so getLastOutput works before any output arrives; setting it to null
     * would make that method throw.
     */
    private List<Object> outputs = new ArrayList<>();

    private Object currentOutput;

    public static class MetaData extends BaseIterationState.MetaData {

        private int iteratorLength;

        public int getIteratorLength() {
            return iteratorLength;
        }

        public void setIteratorLength(int iteratorLength) {
            this.iteratorLength = iteratorLength;
        }

    }

    private MetaData metaData;

    public List<Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Object> outputs) {
        this.outputs = outputs;
    }

    public Optional<Object> getCurrentOutput() {
        return Optional.ofNullable(currentOutput);
    }

    public void setCurrentOutput(Object currentOutput) {
        this.currentOutput = currentOutput;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the last collected output, or empty when none exist; a null last element makes
     * Optional.of throw NullPointerException.
     */
    public Optional<Object> getLastOutput() {
        if (!outputs.isEmpty()) {
            return Optional.of(outputs.get(outputs.size() - 1));
        }
        return Optional.empty();
    }
}
