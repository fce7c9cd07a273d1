/*
 * Keeps exactly one node, the one with the lowest loaded-task count in the snapshot; snapshot
 * entry i belongs to list element i. The comparison is strict, so ties go to the earliest node.
 * Counts [2,1,1] pick index 1, and an empty input returns an empty list.
 */
package com.dornemex.abi.datasource.join.worknodes;

import java.util.ArrayList;
import java.util.List;

public class MinLoadedWorkNodeFilter extends WorkNodeFilter{

    @Override
    protected List<JoinWorkNode> doFilter(List<JoinWorkNode> needFilteredNodes) {
        NodeState[] nodeStates=this.takeNodeStatesSnapshot(needFilteredNodes);
        int loadedCount=Integer.MAX_VALUE;
        int index=-1;
        List<JoinWorkNode> minLoadedWorkNodes=new ArrayList<>();
        for(int i=0;i<nodeStates.length;i++){
            NodeState ns=nodeStates[i];
            if(ns.getTaskLoadedCount()<loadedCount){
                loadedCount=ns.getTaskLoadedCount();
                index=i;
            }
        }
        if(-1!=index) {
            minLoadedWorkNodes.add(needFilteredNodes.get(index));
        }
        return minLoadedWorkNodes;
    }

    @Override
    boolean useOriginalIfEmpty() {
        return true;
    }
}
