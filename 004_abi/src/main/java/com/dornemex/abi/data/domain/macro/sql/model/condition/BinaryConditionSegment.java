/*
 * Represents "left operator right", where the operator is a comparison or [not] like. Handlers
 * replace either side, and toSQL rejoins the three parts with single spaces.
 */
package com.dornemex.abi.data.domain.macro.sql.model.condition;

/**
 * 二元比较条件，如 a = b、a like b
 */
public class BinaryConditionSegment extends AbstractConditionSegment {

    private String left;

    /**
     * Stored trimmed, so " like " from the factory becomes "like"; for example, source "a>=1"
     * comes back from toSQL as "a >= 1".
     */
    private String operator;

    private String right;

    public BinaryConditionSegment(String rawText, String left, String operator, String right) {
        super(rawText);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /**
     * A side set to null keeps its text: a handler passes null when it found no macro key to
     * replace on that side.
     */
    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        if (left != null) {
            this.left = left;
        }
    }

    public String getOperator() {
        return operator;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        if (right != null) {
            this.right = right;
        }
    }

    @Override
    public boolean isExpected() {
        // The operator is not checked, since the factory only builds this type after matching one.
        return isNotBlank(left) && isNotBlank(right);
    }

    @Override
    public String toSQL() {
        return left + " " + operator + " " + right;
    }

    @Override
    public BinaryConditionSegment copy() {
        // The copy holds the current sides, including any already replaced, and keeps the root
        // origin.
        return copyOrigin(new BinaryConditionSegment(getRawText(), left, operator, right));
    }
}
