/*
 * Prepares a square model for running. preprocess copies the model, records lost and invalid meta
 * fields, applies the roll (drill-down) state, and then calls the subclass hooks in a fixed order.
 * Subclasses name the rolled field set and clean their field sets in preprocessChart with the wash
 * and conversion helpers. isAnalyticalFieldEnough judges the cleaned chart, and rePreprocessChart
 * may then flag the Middle, for example to request a grand total. Every change lands on the copy,
 * which the Middle carries together with the field-name lists.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * 图形预处理器：对模型的副本执行卷入（下钻）、字段清洗，得到运行所需的中间结果
 */
public abstract class AbstractChartPreprocessor {

    /**
     * 预处理的中间结果
     */
    public static class Middle {
        private SquareModel squareModel;
        private boolean analyticalFieldEnough;
        private boolean grandTotalRequest;
        /**
         * Filled in place by searchMissingMetaFields during preprocess.
         */
        private List<String> lostMetaFields = new ArrayList<String>();
        private List<String> invalidMetaFields = new ArrayList<String>();

        public SquareModel getSquareModel() {
            return squareModel;
        }

        public boolean isAnalyticalFieldEnough() {
            return analyticalFieldEnough;
        }

        /**
         * 请求计算总计
         */
        public void requestGrandTotal() {
            grandTotalRequest = true;
        }

        public boolean isGrandTotalRequest() {
            return grandTotalRequest;
        }

        public List<String> getLostMetaFields() {
            return lostMetaFields;
        }

        public List<String> getInvalidMetaFields() {
            return invalidMetaFields;
        }
    }

    /**
     * 预处理：原模型保持不变，在其副本上处理
     */
    public final Middle preprocess(SquareModel model, II18nContext ctx) {
        Middle middle = new Middle();
        SquareModel copy = model.copy();
        middle.squareModel = copy;
        // The search runs before rolling and washing, so the lists describe the model as it was
        // copied, not after cleanup.
        copy.searchMissingMetaFields(middle.lostMetaFields, middle.invalidMetaFields);

        AbstractChart chart = copy.getChartModel();
        // Rolling comes before preprocessChart so that the current-level field is washed and
        // checked like any other field.
        roll(copy, chart, ctx);
        preprocessChart(chart);
        // Sufficiency is judged on the washed chart, before rePreprocessChart runs.
        middle.analyticalFieldEnough = isAnalyticalFieldEnough(chart);
        rePreprocessChart(chart, middle);
        return middle;
    }

    /**
     * 卷入：按卷入状态把被卷入字段集换成当前层的字段，上层的选中值作为筛选
     */
    private void roll(SquareModel model, AbstractChart chart, II18nContext ctx) {
        RollFieldSet rollFieldSet = chart.getRoll();
        FieldSet beRolled = getBeRolledFieldSet(chart);
        if (rollFieldSet == null || beRolled == null || rollFieldSet.getFieldCount() == 0) {
            return;
        }
        // The level is the number of recorded states, capped at the last field index. E.g. three
        // roll fields and five states give level 2: the first two fields become filters and the
        // third replaces the rolled set. With no states the level is 0 and nothing changes.
        int level = Math.min(rollFieldSet.getStateItemCount(), rollFieldSet.getFieldCount() - 1);
        if (level <= 0) {
            return;
        }
        List<AnalyticalField> drillDownPathFields = new ArrayList<AnalyticalField>(level);
        List<FilterItem> filters = model.getFilters();
        // A filter list is created on the copy when the model has none, so the path filters always
        // have a list to join.
        if (filters == null) {
            filters = new ArrayList<FilterItem>();
            model.setFilters(filters);
        }
        for (int i = 0; i < level; i++) {
            AnalyticalField pathField = rollFieldSet.getField(i);
            drillDownPathFields.add(pathField);

            AnalyticalField filterField = pathField;
            // Non-date path fields are copied with an empty number format before they serve as
            // filter fields, leaving the path field itself untouched; date fields are used as they
            // are.
            if (DataType.DATE != filterField.getDataType()) {
                filterField = filterField.copy();
                filterField.setNumberFormat("");
            }
            DiscreteFilter filter = new DiscreteFilter();
            // State item i is parsed against path field i with the i18n context, so states and
            // fields must line up by index.
            filter.setSelecteds(rollFieldSet.getStateItem(i).getParsedValue(pathField, ctx));
            FilterItem filterItem = new FilterItem();
            filterItem.setField(filterField);
            filterItem.setFilter(filter);
            filters.add(filterItem);
        }
        AnalyticalField insteadField = rollFieldSet.getField(level);
        // The rolled set's fields are replaced wholesale, so fields it held before rolling are
        // dropped unless the subclass returns them.
        beRolled.updateFields(createBeRolledFieldSetFields(insteadField, drillDownPathFields, chart));
    }

    /**
     * 被卷入的字段集，无则返回null
     */
    protected abstract FieldSet getBeRolledFieldSet(AbstractChart chart);

    /**
     * 卷入后被卷入字段集的字段：默认只有当前层的字段
     */
    protected List<AnalyticalField> createBeRolledFieldSetFields(AnalyticalField insteadField, List<AnalyticalField> drillDownPathFields, AbstractChart chart) {
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>(1);
        fields.add(insteadField);
        return fields;
    }

    /**
     * 清洗字段
     */
    protected abstract void preprocessChart(AbstractChart chart);

    /**
     * 分析字段是否足以运行
     */
    protected abstract boolean isAnalyticalFieldEnough(AbstractChart chart);

    /**
     * 清洗后的再处理，如请求总计
     */
    protected void rePreprocessChart(AbstractChart chart, Middle middle) {
    }

    /**
     * 只保留有效的维度，最多limit个
     */
    protected final void washDimension(FieldSet fieldSet, int limit) {
        wash(fieldSet, limit, true, false);
    }

    /**
     * 只保留有效的度量（含属性），最多limit个
     */
    protected final void washMeasure(FieldSet fieldSet, int limit) {
        wash(fieldSet, limit, false, true);
    }

    /**
     * 保留有效的维度和度量，最多limit个
     */
    protected final void washDimensionAndMeasure(FieldSet fieldSet, int limit) {
        wash(fieldSet, limit, true, true);
    }

    private void wash(FieldSet fieldSet, int limit, boolean dimensionAccepted, boolean measureAccepted) {
        if (fieldSet == null) {
            return;
        }
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
        // Scans in order and stops once limit fields are kept, so earlier fields win; e.g. limit 2
        // over lost, A, B, C keeps A and B. A limit of zero or less empties the set.
        for (int i = 0; i < fieldSet.getFieldCount() && fields.size() < limit; i++) {
            AnalyticalField field = fieldSet.getField(i);
            // Null entries and fields whose meta field is absent, lost or invalid are dropped, and
            // kept fields stay in their original order.
            if (field == null || !isMetaFieldValid(field)) {
                continue;
            }
            if ((dimensionAccepted && field.isDimension()) || (measureAccepted && field.isMeasure())) {
                fields.add(field);
            }
        }
        fieldSet.updateFields(fields);
    }

    private static boolean isMetaFieldValid(AnalyticalField field) {
        MetaField mf = field.getMetaField();
        return mf != null && !mf.isLost() && !mf.isInvalid();
    }

    /**
     * 字段集中的维度转为属性（不参与分组的度量）
     */
    protected final void dimensionToProperty(FieldSet fieldSet) {
        if (fieldSet == null) {
            return;
        }
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
        for (int i = 0; i < fieldSet.getFieldCount(); i++) {
            AnalyticalField field = fieldSet.getField(i);
            if (field == null || !isMetaFieldValid(field)) {
                continue;
            }
            // Dimensions are changed in place into measures with PROPERTIES aggregation. Invalid
            // fields are dropped here as well, but no limit applies.
            if (field.isDimension()) {
                field.setRole(AnalyticalField.ROLE_MEASURE);
                field.setAggregation(Aggregation.PROPERTIES);
            }
            fields.add(field);
        }
        fieldSet.updateFields(fields);
    }

    /**
     * 日期维度设为连续（保留年份）
     */
    protected final void makeDateFieldContinuous(AnalyticalField field) {
        if (field != null && field.isDimension() && DataType.DATE == field.getDataType()) {
            field.setContinuous(true);
        }
    }

    /**
     * 字段集中是否有数据集级计算字段
     */
    protected final boolean checkContainsCubeInterlineCalculation(FieldSet fieldSet) {
        if (fieldSet == null) {
            return false;
        }
        for (int i = 0; i < fieldSet.getFieldCount(); i++) {
            AnalyticalField field = fieldSet.getField(i);
            // Unlike the wash helpers, this does not skip lost or invalid fields; any field whose
            // meta field carries the flag counts.
            if (field != null && field.getMetaField() != null && field.getMetaField().isCubeInterlineCalculation()) {
                return true;
            }
        }
        return false;
    }
}
