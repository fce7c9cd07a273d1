/*
 * Links a 2D context to its canvas; only code in this package can create one.
 */
package com.dornemex.abi.common.jsengine.mock;

/**
 * The 2D context of a mock canvas; ctx.canvas leads back to the canvas drawn on.
 */
public class Context2D {
    public final Canvas canvas;

    Context2D(Canvas canvas) {
        this.canvas = canvas;
    }
}
