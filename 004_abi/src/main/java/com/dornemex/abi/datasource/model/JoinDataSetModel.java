/*
 * Models a join of two child models on one field from each side, whose output columns are the left
 * model's MetaInfo fields followed by the right's. The constructor looks up each join field's
 * DataType in that combined MetaInfo and, using an index-based equivalence table, decides whether
 * either key must be converted to string before matching. The factory methods build the combined
 * MetaInfo, swap the two sides, or copy a model. initProgress walks the child models first and
 * then appends this join to the shared DynamicJoinProgress, keeping the returned step for
 * getJoinProgress.
 */
package com.dornemex.abi.datasource.model;

import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.util.NameUtil;

import java.util.Map;
import java.util.Set;

/**
 * <code>JoinDataSetModel</code> 表示 join 场景下
 * 1.列的数据类型为 <code>metaInfo</code> 对象中标识的类型，是一种期望的类型
 * 2.根据判断数据类型与期望类型一致，决定 left/right join key 是否进行类型转换（可能需要convert为string）
 *
 */
public class JoinDataSetModel extends AbstractDataSetModel {

    public enum JoinType {
        LeftJoin, InnerJoin, FullJoin
    }

    private final JoinType joinType;
    private final AbstractDataSetModel leftDataSetModel;
    private final AbstractDataSetModel rightDataSetModel;

    /**
     * Both stay null until initProgress runs.
     */
    DynamicJoinProgress dynamicJoinProgress = null;
    DynamicJoinProgress.JoinProgress joinProgress = null;

    private final DSFieldKey leftField;
    private final DSFieldKey rightField;
    private final DataType leftFieldDataType;
    private final DataType rightFieldDataType;
    private final boolean changeLeftToString;
    private final boolean changeRightToString;

    // 按数据类型索引标识两种类型在 join 时是否视为相同
    private static final boolean[][] TypeEqual = new boolean[][] {
            { true, false, false, false, false, false },
            { false, true, true, false, false, false },
            { false, true, true, false, false, false },
            { false, false, false, true, true, false },
            { false, false, false, true, true, false },
            { false, false, false, false, false, true }
    };
    /**
     * Reads TypeEqual at the two DataType indexes; the table is symmetric, so argument order does
     * not matter, and an index outside its six rows throws ArrayIndexOutOfBoundsException.
     */
    private static boolean isDataTypeEqual(int left, int right) {
        return TypeEqual[left][right];
    }

    private JoinDataSetModel(MetaInfo metaInfo,
                             AbstractDataSetModel leftDataSetModel,
                             AbstractDataSetModel rightDataSetModel,
                             String leftFieldFullName, String rightFieldFullName,
                             JoinType joinType) {
        super(metaInfo);

        this.leftDataSetModel = leftDataSetModel;
        this.rightDataSetModel = rightDataSetModel;
        this.leftField = new DSFieldKey(leftFieldFullName);
        this.rightField = new DSFieldKey(rightFieldFullName);
        // Both join fields must be present in metaInfo under their full names, because their types
        // are read from it by position rather than from the child models.
        this.leftFieldDataType = metaInfo
                .getFieldDataType(metaInfo.getFieldNameIndex(leftFieldFullName));
        this.rightFieldDataType = metaInfo
                .getFieldDataType(metaInfo.getFieldNameIndex(rightFieldFullName));

        boolean joinDataTypeEqual = isDataTypeEqual(leftFieldDataType.getIndex(), rightFieldDataType.getIndex());
        boolean leftIsString = isDataTypeEqual(leftFieldDataType.getIndex(), DataType.STRING.getIndex());
        boolean rightIsString = isDataTypeEqual(rightFieldDataType.getIndex(),DataType.STRING.getIndex());
        // A side is converted only when the two types don't match and that side isn't already
        // string-equivalent. Example: if the types match, neither flag is set; if they differ and
        // the right type matches STRING in the table, only changeLeftToString is true, so both
        // keys then compare as strings.
        this.changeLeftToString = !joinDataTypeEqual && !leftIsString;
        this.changeRightToString = !joinDataTypeEqual && !rightIsString;

        // The join covers every entity of both children, so nested joins accumulate all their
        // tables.
        this.entityNames.addAll(leftDataSetModel.getEntityNames());
        this.entityNames.addAll(rightDataSetModel.getEntityNames());

        this.joinType = joinType;
    }

    public static JoinDataSetModel createJoinDataSetModel(AbstractDataSetModel leftDataSetModel,
                                                          AbstractDataSetModel rightDataSetModel,
                                                          String leftFieldFullName, String rightFieldFullName,
                                                          JoinType joinType) {
        MetaInfo metaInfo = new MetaInfo();
        MetaInfo leftMetaInfo = leftDataSetModel.getMetaInfo();
        MetaInfo righttMetaInfo = rightDataSetModel.getMetaInfo();
        // Left columns are copied first and then right columns, each with its name, display name,
        // type and precision, so positions in the combined MetaInfo follow that order; the hide
        // argument is false for all of them, whereas DataSetModel fills it from the property. A
        // null or empty side contributes nothing.
        if(leftMetaInfo!=null&& leftMetaInfo.getSize()>0)
        {
            for (int index = 0; index < leftMetaInfo.getSize(); index++) {
                metaInfo.addField(leftMetaInfo.getFieldName(index), leftMetaInfo.getFieldDisplayName(index),
                        leftMetaInfo.getFieldDataType(index),false,leftMetaInfo.getPrecision(index));
            }
        }
        if(righttMetaInfo!=null&& righttMetaInfo.getSize()>0){
            for (int index = 0; index < righttMetaInfo.getSize(); index++) {
                metaInfo.addField(righttMetaInfo.getFieldName(index), righttMetaInfo.getFieldDisplayName(index),
                        righttMetaInfo.getFieldDataType(index),false,righttMetaInfo.getPrecision(index));
            }
        }

        return new JoinDataSetModel(metaInfo,
                leftDataSetModel, rightDataSetModel, leftFieldFullName, rightFieldFullName, joinType);
    }

    public static JoinDataSetModel createJoinDataSetModelExchangeBothSide(JoinDataSetModel oldJoinDataSetModel) {
        // Swapping sides would turn a left join into a right join, which JoinType cannot express,
        // so left joins are rejected; inner and full joins give the same rows either way round.
        if (JoinDataSetModel.JoinType.LeftJoin == oldJoinDataSetModel.joinType)
        {
            throw new RuntimeException("unsupport exchange JoinDataModel, cause by left join");
        }

        // The old MetaInfo is reused, so column order stays left-then-right from the original; the
        // constructor re-reads each join field's type by name and recomputes the string-conversion
        // flags for the new sides.
        return new JoinDataSetModel(oldJoinDataSetModel.metaInfo,
                oldJoinDataSetModel.rightDataSetModel, oldJoinDataSetModel.leftDataSetModel,
                oldJoinDataSetModel.rightField.toFullName(), oldJoinDataSetModel.leftField.toFullName(),
                oldJoinDataSetModel.joinType);
    }

    /**
     * Shares the MetaInfo and both child models with the original; filters, the row comparator,
     * sorted-field marks and progress are not carried over and start at their defaults.
     */
    public static JoinDataSetModel copy(JoinDataSetModel oldJoinDataSetModel) {
        return new JoinDataSetModel(oldJoinDataSetModel.metaInfo,
                oldJoinDataSetModel.leftDataSetModel,
                oldJoinDataSetModel.rightDataSetModel,
                oldJoinDataSetModel.leftField.toFullName(),
                oldJoinDataSetModel.rightField.toFullName(),
                oldJoinDataSetModel.joinType);
    }

    public AbstractDataSetModel getLeftDataSetModel() {
        return leftDataSetModel;
    }

    public AbstractDataSetModel getRightDataSetModel() {
        return rightDataSetModel;
    }

    public DSFieldKey getLeftField() {
        return leftField;
    }

    public boolean isChangeLeftToString() {
        return changeLeftToString;
    }

    public DSFieldKey getRightField() {
        return rightField;
    }

    public boolean isChangeRightToString() {
        return changeRightToString;
    }

    public DataType getLeftFieldDataType() {
        return leftFieldDataType;
    }

    public DataType getRightFieldDataType() {
        return rightFieldDataType;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    @Override
    public String getModelDesc() {
        StringBuilder sb = new StringBuilder();
        sb.append("leftModel:").append(leftDataSetModel.getEntityNames().toString()).append(";");
        sb.append("rightModel:").append(rightDataSetModel.getEntityNames().toString()).append(";");
        sb.append("leftJoinField:").append(leftField.toFullName()).append(";");
        sb.append("rightJoinField:").append(rightField.toFullName()).append(";");
        sb.append("selectFields:").append(metaInfo.getFieldNames());
        sb.append("joinType:").append(joinType.name());
        return sb.toString();
    }

    public DynamicJoinProgress getDynamicJoinProgress() {
        return dynamicJoinProgress;
    }

    public DynamicJoinProgress.JoinProgress getJoinProgress() {
        return joinProgress;
    }

    /**
     * Joins the display names of the given entities with commas, in the set's iteration order;
     * every name must be in entityMap, or getDisplayName throws NullPointerException.
     */
    private String getTableDisplayNames(Set<String> entityNames, Map<String, DSMetaEntity> entityMap) {
        StringBuilder tableNames = new StringBuilder();
        for (String entityName : entityNames) {
            DSMetaEntity entity = entityMap.get(entityName);
            if (tableNames.length() > 0) {
                tableNames.append(",");
            }
            tableNames.append(entity.getDisplayName());
        }
        return tableNames.toString();
    }

    @Override
    public void initProgress(DynamicJoinProgress dynamicJoinProgress,
                             Map<String, DSMetaEntity> entityMap) {
        this.dynamicJoinProgress = dynamicJoinProgress;
        // Children register first, so for nested joins the inner joins are appended to the
        // progress before this one.
        getLeftDataSetModel().initProgress(dynamicJoinProgress, entityMap);
        getRightDataSetModel().initProgress(dynamicJoinProgress, entityMap);
        String leftTableDisplayNames = getTableDisplayNames(
                getLeftDataSetModel().getEntityNames(), entityMap);
        String rightTableDisplayNames = getTableDisplayNames(
                getRightDataSetModel().getEntityNames(), entityMap);
        // The first part of the decoded full name is the entity name, so the tables holding the
        // join fields are named separately from the full lists of tables on each side.
        String leftEntityName = NameUtil.decodeFullName(getLeftField().toFullName())[0];
        DSMetaEntity leftEntity = entityMap.get(leftEntityName);
        String leftTableDisplayName = leftEntity.getDisplayName();
        String rightEntityName = NameUtil.decodeFullName(getRightField().toFullName())[0];
        DSMetaEntity rightEntity = entityMap.get(rightEntityName);
        String rightTableDisplayName = rightEntity.getDisplayName();
        // Each join type maps to its own append method, with FullJoin recorded as an outer join;
        // the returned step is kept in joinProgress.
        switch (joinType) {
            case LeftJoin:
                this.joinProgress = dynamicJoinProgress
                        .appendLeftJoin(leftTableDisplayName,
                                rightTableDisplayName,
                                leftTableDisplayNames,
                                rightTableDisplayNames);
                break;
            case InnerJoin:
                this.joinProgress = dynamicJoinProgress
                        .appendInnerJoin(leftTableDisplayName,
                                rightTableDisplayName,
                                leftTableDisplayNames,
                                rightTableDisplayNames);
                break;
            case FullJoin:
                this.joinProgress = dynamicJoinProgress
                        .appendOuterJoin(leftTableDisplayName,
                                rightTableDisplayName,
                                leftTableDisplayNames,
                                rightTableDisplayNames);
                break;
        }
    }
}
