/*
 * Classifies a recall query and maps each class to the set of knowledge source kinds that should
 * be searched for it.
 */
package com.dornemex.abi.ai.recall.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * 召回查询大类
 * <p>
 * 此枚举定义了用户查询的分类，直接映射到知识类型。
 * </p>
 *
 */
public enum RecallQueryType {
    /** 全部类型 */
    ALL,

    /**
     * 维度字段
     */
    DIMENSION_FIELD,

    /**
     *度量字段
     */
    MEASURE_FIELD,

    /**
     * 维度成员
     */
    DIMENSION_MEMBER,

    /** 表（子表） */
    TABLE;

    /**
     * 根据查询类型获取对应的检索类型
     */
    public Set<KnowledgeSourceType> getSourceTypes() {
        // Both field classes search the same three kinds, so DIMENSION_FIELD and MEASURE_FIELD
        // behave identically here; GLOBAL_SYNONYM is shared with DIMENSION_MEMBER as well.
        switch (this) {
            case DIMENSION_FIELD:
            case MEASURE_FIELD:
                // Each call builds a new EnumSet and wraps it read-only, so callers cannot add to
                // or remove from it.
                return Collections.unmodifiableSet(EnumSet.of(
                        KnowledgeSourceType.FIELD,
                        KnowledgeSourceType.FIELD_SYNONYM,
                        KnowledgeSourceType.GLOBAL_SYNONYM));
            case DIMENSION_MEMBER:
                return Collections.unmodifiableSet(EnumSet.of(
                        KnowledgeSourceType.DIM_MEMBER,
                        KnowledgeSourceType.DIM_MEMBER_SYNONYM,
                        KnowledgeSourceType.GLOBAL_SYNONYM));
            case TABLE:
                return Collections.unmodifiableSet(EnumSet.of(
                        KnowledgeSourceType.TABLE));
            case ALL:
                return Collections.unmodifiableSet(EnumSet.allOf(KnowledgeSourceType.class));
            // Reached only by a constant that has no case above, which then fails at runtime.
            default:
                throw new IllegalStateException("未知的检索类型: " + this);
        }
    }
}
