/*
 * Adds only a message constructor to FlowEngineException, so code catching that type also catches
 * this one.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;

/**
 * A variable mapping or value that cannot be turned into a variable or segment.
 */
public class VariableError extends FlowEngineException {

    public VariableError(String message) {
        super(message);
    }
}
