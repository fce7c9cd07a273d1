/*
 * Declares an empty marker interface; implementing it only adds a type.
 */
package com.dornemex.abi.ai.flowengine.runtime.event;

public interface InNodeEvent {

}
