/*
 * Route chunk that stands for a variable: BaseNode.generateAnswer casts each VAR-typed chunk to
 * this class and looks its value selector up in the variable pool.
 */
package com.dornemex.abi.ai.flowengine.nodes.answer;

import java.util.List;

/**
 * Variable Generation Route Chunk.
 *
 */
public class VarGenerateRouteChunk extends GenerateRouteChunk {

    private List<String> valueSelector;

    public VarGenerateRouteChunk(List<String> valueSelector) {
        super(GenerateRouteChunk.ChunkType.VAR);
        this.valueSelector = valueSelector;
    }
    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
