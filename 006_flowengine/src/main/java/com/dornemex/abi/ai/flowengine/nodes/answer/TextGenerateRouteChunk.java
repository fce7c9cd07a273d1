/*
 * A TEXT chunk that keeps its literal text unchanged; its type is always TEXT.
 */
package com.dornemex.abi.ai.flowengine.nodes.answer;

/**
 * Literal text of an answer template.
 */
public class TextGenerateRouteChunk extends GenerateRouteChunk {

    private final String text;

    public TextGenerateRouteChunk(String text) {
        super(GenerateRouteChunk.ChunkType.TEXT);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
