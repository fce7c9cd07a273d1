/*
 * Removes the nodes whose snapshot state is FULLLOADED, pairing snapshot entry i with list element
 * i. It returns false from useOriginalIfEmpty, unlike the other three filters in the group's
 * chain. An empty result here leads the group to reject the task.
 */
package com.dornemex.abi.datasource.join.worknodes;

import java.util.ArrayList;
import java.util.List;

public class NotFullLoadNodeFilter extends WorkNodeFilter {

    @Override
    protected List<JoinWorkNode> doFilter(List<JoinWorkNode> needFilteredNodes) {
        NodeState[] nodeStates = this.takeNodeStatesSnapshot(needFilteredNodes);
        List<JoinWorkNode> filterResult = new ArrayList<>();
        for (int i = 0; i < nodeStates.length; i++) {
            if (nodeStates[i].getState() != NodeStateType.FULLLOADED) {
                filterResult.add(needFilteredNodes.get(i));
            }
        }
        return filterResult;
    }

    @Override
    boolean useOriginalIfEmpty() {
        return false;
    }
}
