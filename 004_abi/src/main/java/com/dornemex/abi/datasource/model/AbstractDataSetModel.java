/*
 * Base for the dataset models that describe a query: each holds the output column metadata, the
 * set of entity names it covers, optional pushdown filters and a row comparator, and tracks which
 * fields its rows are sorted by. Subclasses fill entityNames in their constructors and implement
 * initProgress to register themselves with a join progress tracker.
 */
package com.dornemex.abi.datasource.model;

import com.dornemex.abi.datasource.join.util.RowValueComparator;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <code>AbstractDataSetModel</code> 抽象数据集模型基类
 *
 */
public abstract class AbstractDataSetModel {

    /**
     * 关联属性的表名称
     */
    protected Set<String> entityNames = new HashSet<>();

    /**
     * 下推到底层的过滤条件
     */
    protected Set<IPushdownFilter> filters;

    /**
     * Fields known to order this model's rows; it starts empty, markSortedField adds to it and
     * isSortedBy checks it.
     */
    protected Set<DSFieldKey> sortedFieldMark = new HashSet<>();
    protected RowValueComparator rowValueComparator;

    protected final MetaInfo metaInfo;

    protected AbstractDataSetModel(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setFilters(Set<IPushdownFilter> filters) {
        this.filters = filters;
    }

    public Set<IPushdownFilter> getFilters() {
        return filters;
    }

    public RowValueComparator getRowValueComparator() {
        return rowValueComparator;
    }

    public void setRowValueComparator(RowValueComparator rowValueComparator) {
        this.rowValueComparator = rowValueComparator;
    }

    public abstract void initProgress(DynamicJoinProgress dynamicJoinProgress, Map<String, DSMetaEntity> entityMap);

    public void markSortedField(DSFieldKey field) {
        sortedFieldMark.add(field);
    }

    public boolean isSortedBy(DSFieldKey field) {
        return sortedFieldMark.contains(field);
    }

    /**
     * Returns the live set rather than a copy, so a caller that adds to it changes this model.
     */
    public final Set<String> getEntityNames() {
        return entityNames;
    }

    public final MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public String getModelDesc() {
        return "";
    }
}
