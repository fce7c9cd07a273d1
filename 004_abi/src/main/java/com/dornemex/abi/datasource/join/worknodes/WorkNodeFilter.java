/*
 * Base for narrowing a list of join work nodes: filter runs the subclass's doFilter and, when that
 * leaves nothing and useOriginalIfEmpty is true, returns the input list itself instead of the
 * empty result.
 */
package com.dornemex.abi.datasource.join.worknodes;

import java.util.List;

public abstract class WorkNodeFilter {

    public List<JoinWorkNode> filter(List<JoinWorkNode> needFilteredNodes) {
        List<JoinWorkNode> result = doFilter(needFilteredNodes);
        if (result.isEmpty() && useOriginalIfEmpty()) {
            return needFilteredNodes;
        } else {
            return result;
        }
    }

    protected abstract List<JoinWorkNode> doFilter(List<JoinWorkNode> needFilteredNodes);

    abstract boolean useOriginalIfEmpty();

    /**
     * Index i of the array holds the state copy of node i.
     */
    protected NodeState[] takeNodeStatesSnapshot(List<JoinWorkNode> workNodes) {
        NodeState[] states = new NodeState[workNodes.size()];
        for(int i=0; i< workNodes.size(); i++) {
            JoinWorkNode workNode = workNodes.get(i);
            NodeState nodeState = workNode.getNodeStateCopy();
            states[i] = nodeState;
        }
        return states;
    }

}
