/*
 * Base for template pieces, each tagged with a fixed ChunkType that its subclass's constructor
 * passes in.
 */
package com.dornemex.abi.ai.flowengine.nodes.answer;

/**
 * One piece of an answer template: literal text or a variable.
 */
public abstract class GenerateRouteChunk {

    public enum ChunkType {
        VAR,
        TEXT
    }

    private final ChunkType type;

    protected GenerateRouteChunk(ChunkType type) {
        this.type = type;
    }

    public ChunkType getType() {
        return type;
    }
}
