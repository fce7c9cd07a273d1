/*
 * Declares an empty abstract event base class with no state or behaviour.
 */
package com.dornemex.abi.ai.flowengine.runtime.event;

public abstract class GraphEngineEvent {

}
