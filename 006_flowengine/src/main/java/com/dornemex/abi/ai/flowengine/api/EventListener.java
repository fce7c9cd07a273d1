/*
 * Callback contract that receives Event objects through onEvent.
 */
package com.dornemex.abi.ai.flowengine.api;

import com.dornemex.abi.ai.flowengine.event.Event;

public interface EventListener {
    void onEvent(Event event);
}
