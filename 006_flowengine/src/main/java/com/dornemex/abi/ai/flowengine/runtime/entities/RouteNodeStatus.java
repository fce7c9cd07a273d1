/*
 * Four states a node run can be in; none carries extra data.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

/**
 * State of one node run in the route of a graph run.
 */
public enum RouteNodeStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    EXCEPTION
}
