/*
 * Adds no fields; an iteration start node needs only the base settings.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;

public class IterationStartNodeData extends BaseNodeData {
}
