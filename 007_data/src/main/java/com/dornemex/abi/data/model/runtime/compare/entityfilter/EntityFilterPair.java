/*
 * Inner node of an entity filter tree: two child filters joined by the operator string op. The
 * fields are set only in the constructor and have no setters.
 */
package com.dornemex.abi.data.model.runtime.compare.entityfilter;

public class EntityFilterPair implements IEntityFilter {
    private IEntityFilter left;
    private IEntityFilter right;
    private String op;

    public EntityFilterPair(IEntityFilter left, String op, IEntityFilter right) {
        this.left = left;
        this.right = right;
        this.op = op;
    }

    public IEntityFilter getLeft() {
        return left;
    }

    public IEntityFilter getRight() {
        return right;
    }

    public String getOp() {
        return op;
    }
}
