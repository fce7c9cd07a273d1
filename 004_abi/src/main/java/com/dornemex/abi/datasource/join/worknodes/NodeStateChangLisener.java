/*
 * Callback for a work node's state transition; the group queues each event on the scheduler.
 */
package com.dornemex.abi.datasource.join.worknodes;

public interface NodeStateChangLisener {
	public void onNodeStateChanged(NodeStateChangeEvent nodeStateChangeEvent);
}
