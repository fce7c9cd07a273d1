/*
 * Root strategy type whose id defaults to the implementing class's fully qualified name.
 */
package com.dornemex.abi.common.strategy;

/**
 * Marker of the strategies that the host or the program registers with CustomStrategyRegistrar.
 */
public interface ICustomStrategy {

    /**
     * The id of the strategy: its class name unless it says otherwise.
     */
    default String getId() {
        return getClass().getName();
    }
}
