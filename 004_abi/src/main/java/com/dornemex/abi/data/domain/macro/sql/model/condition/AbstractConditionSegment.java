/*
 * Base of a parsed condition segment, keeping the text the segment had in the source SQL and the
 * segment it was copied from. A newly built segment is its own origin, and copies made through
 * copyOrigin take over both the raw text and that origin, so a copy of a copy still points to the
 * parsed segment. SelectSegment groups segments by origin identity to decide where each one is
 * written.
 */
package com.dornemex.abi.data.domain.macro.sql.model.condition;

/**
 * 条件片段：WHERE/HAVING 中被 and/or 分开的一个条件。copy 出的片段记住原片段，
 * 生成 SQL 时同一原片段的各个副本以 or 相连，放回原片段的位置
 */
public abstract class AbstractConditionSegment {

    private String rawText;

    /**
     * Never null: a segment built by the constructor points to itself.
     */
    private AbstractConditionSegment origin;

    protected AbstractConditionSegment(String rawText) {
        this.rawText = rawText;
        this.origin = this;
    }

    /**
     * 解析出的片段是否完整，只有完整的片段才参与宏处理
     */
    public abstract boolean isExpected();

    /**
     * 片段当前的 SQL 文本
     */
    public abstract String toSQL();

    public abstract AbstractConditionSegment copy();

    /**
     * 片段在原 SQL 中的文本
     */
    public String getRawText() {
        return rawText;
    }

    public AbstractConditionSegment getOrigin() {
        return origin;
    }

    /**
     * Subclasses call this from copy(). Taking this.origin rather than this makes every copy point
     * to the root segment, and the cast to the base type gives access to the private fields.
     */
    protected <T extends AbstractConditionSegment> T copyOrigin(T copied) {
        AbstractConditionSegment target = copied;
        target.rawText = this.rawText;
        target.origin = this.origin;
        return copied;
    }

    protected static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
