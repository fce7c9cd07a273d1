package com.dornemex.abi.ai.flowengine.nodes.start;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;

/**
 * The start node needs no settings of its own; its declared input variables are not checked.
 */
public class StartNodeData extends BaseNodeData {
}
