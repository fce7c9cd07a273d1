/*
 * Holds, in final fields, how one non-anchor sub-query is merged into the anchor query: the
 * anchor's ID, the merge mode and the dimensions to join on.
 */
package com.dornemex.abi.query.api.utils.analyse.result;

import com.dornemex.abi.query.api.common.query.DimensionQueryField;

import java.util.List;

public class MergeNode {

    private final String leftQueryId;

    private final MergeType mergeType;

    /**
     * Null for SCALAR_BROADCAST nodes as ResultPlanBuilder builds them; for EQUAL_GRAIN_JOIN it is
     * a copy of the sub-query's dimension fields.
     */
    private final List<DimensionQueryField> joinDimensions;

    public MergeNode(String leftQueryId, MergeType mergeType, List<DimensionQueryField> joinDimensions) {
        this.leftQueryId = leftQueryId;
        this.mergeType = mergeType;
        this.joinDimensions = joinDimensions;
    }

    public String getLeftQueryId() {
        return leftQueryId;
    }

    public MergeType getMergeType() {
        return mergeType;
    }

    public List<DimensionQueryField> getJoinDimensions() {
        return joinDimensions;
    }
}
