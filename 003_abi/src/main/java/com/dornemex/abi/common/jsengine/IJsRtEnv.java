/*
 * One method calls a named global function with arguments and returns its result.
 */
package com.dornemex.abi.common.jsengine;

/**
 * A JavaScript runtime with its scripts loaded: calls the global functions they define.
 */
public interface IJsRtEnv {

    Object executeFunction(String function, Object... args);
}
