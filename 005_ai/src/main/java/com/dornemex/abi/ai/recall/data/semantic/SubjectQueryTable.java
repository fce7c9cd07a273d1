/*
 * Holds one table or sub-table of a subject query model as an immutable value, with its
 * design-time source model, entity and field list. The composite key joins tableId and
 * subTableName. It has the same shape SubjectQueryField puts in front of its field id, so a main
 * table and its sub-tables stay apart. SubjectQuerySemanticModel scans getFields in list order.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.SourceTableBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能：主题查询语义模型中的表对象。
 * 主要职责：承接主题ID、表编码、名称、默认时间字段、设计期源表模型和字段清单。
 */
public class SubjectQueryTable {

    private final String subjectId;
    private final String tableId;
    private final String subTableName;
    private final String tableName;
    private final String defaultTimeFieldId;
    private final SourceTableBox sourceTableBox;
    private final AbstractEntity entity;
    private final List<SubjectQueryField> fields;

    /**
     * fields must be non-null. It is copied into an unmodifiable list, which throws
     * NullPointerException on null and keeps later changes by the caller out. The list order
     * decides which field the model's scans return first.
     */
    public SubjectQueryTable(String subjectId,
                             String tableId,
                             String subTableName,
                             String tableName,
                             String defaultTimeFieldId,
                             SourceTableBox sourceTableBox,
                             AbstractEntity entity,
                             List<SubjectQueryField> fields) {
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.subTableName = subTableName;
        this.tableName = tableName;
        this.defaultTimeFieldId = defaultTimeFieldId;
        this.sourceTableBox = sourceTableBox;
        this.entity = entity;
        this.fields = Collections.unmodifiableList(new ArrayList<SubjectQueryField>(fields));
    }

    /**
     * 构建表的复合键（tableId + subTableName）。
     *
     * <p>- 主表：{@code compositeKey("t_1", null)} → {@code "t_1"}</p>
     * <p>- 子表：{@code compositeKey("t_2", "child_a")} → {@code "t_2.child_a"}</p>
     */
    public static String compositeKey(String tableId, String subTableName) {
        // A null, empty or whitespace-only subTableName counts as a main table, so
        // compositeKey("t_1", "  ") gives "t_1".
        if (subTableName == null || subTableName.trim().isEmpty()) {
            return tableId;
        }
        return tableId + "." + subTableName;
    }

    /**
     * 返回当前表的复合键。
     */
    public String getCompositeKey() {
        // Worked out again on each call instead of being stored.
        return compositeKey(tableId, subTableName);
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDefaultTimeFieldId() {
        return defaultTimeFieldId;
    }

    public SourceTableBox getSourceTableBox() {
        return sourceTableBox;
    }

    public AbstractEntity getEntity() {
        return entity;
    }

    public List<SubjectQueryField> getFields() {
        return fields;
    }
}
