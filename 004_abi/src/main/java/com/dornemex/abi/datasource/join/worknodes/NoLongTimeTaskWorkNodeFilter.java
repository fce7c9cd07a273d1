/*
 * Keeps the nodes whose snapshot lists no long-time running task ids, pairing snapshot entry i
 * with list element i. A node stays excluded until each of its flagged tasks finishes.
 */
package com.dornemex.abi.datasource.join.worknodes;

import java.util.ArrayList;
import java.util.List;

public class NoLongTimeTaskWorkNodeFilter extends WorkNodeFilter {

    @Override
    protected List<JoinWorkNode> doFilter(List<JoinWorkNode> needFilteredNodes) {
        NodeState[] nodeStates=this.takeNodeStatesSnapshot(needFilteredNodes);
        List<JoinWorkNode> filterResult=new ArrayList<>();
        for(int i=0;i<nodeStates.length;i++){
            if(nodeStates[i].getLongTimeTaskIds().size()==0){
                filterResult.add(needFilteredNodes.get(i));
            }
        }
        return filterResult;
    }

    @Override
    boolean useOriginalIfEmpty() {
        return true;
    }

}
