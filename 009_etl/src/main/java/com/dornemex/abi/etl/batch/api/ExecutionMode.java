package com.dornemex.abi.etl.batch.api;

/**
 * Execution mode for TransformEngine
 *
 * <ul>
 *   <li>STRICT: Data quality mode (default)</li>
 *   <li>FAULT_TOLERANT: Fault-tolerant mode</li>
 * </ul>
 *
 * @see TransformContext#setExecutionMode(ExecutionMode)
 */
public enum ExecutionMode {
    /**
     * Data quality mode
     */
    STRICT,

    /**
     * Fault-tolerant mode
     */
    FAULT_TOLERANT
}
