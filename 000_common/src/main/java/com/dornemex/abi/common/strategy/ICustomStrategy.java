package com.dornemex.abi.common.strategy;

/**
 * Marker of the strategies that the host or the program registers with CustomStrategyRegistrar.
 */
public interface ICustomStrategy {
}
