/*
 * Supplies the candidate values of a filter field (prepared values) for an analytical model.
 * getFilterPreparedValue first merges any additional parameters into the model. It then scans the
 * filter set for this field's filter and for other filters that narrow the data, and hands those
 * findings to the superclass. The two overridden hooks each get one prepared-value result from an
 * engine run: one over all values, the other through a runner set with the target filter field.
 * parseRelativeDateRange turns a date filter's relative bounds into fixed millisecond dates.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerFactory;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.engine.runner.longer.MdEngineRunner;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.model.RelativeDateModel;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

public class FilterDomain extends AbstractFilterDomain {

    /**
     * The i18n context stored here is passed to each engine runner this class creates.
     */
    public FilterDomain(AbstractDomain.IDataSourceCreator dataSourceCreator,
                        II18nContext i18nCtx) {
        super(dataSourceCreator);
        this.setI18nContext(i18nCtx);
    }

    /**
     * 获取选用过滤字段的准备值
     */
    public AbstractPreparedValue getFilterPreparedValue(
            AnalyticalModel analyticalModel, AnalyticalField field,
            AdditionalFilterDomain.AdditionalFilters additionalFilters) throws AnalysisException {
        // Only parameters are merged, and they are merged into the caller's model in place before
        // the filter scan.
        if (additionalFilters != null) {
            AdditionalFilterDomain afd = new AdditionalFilterDomain(
                    getDataSourceCreator());
            afd.mergeOnlyParametersInto(analyticalModel, additionalFilters);
        }

        boolean isFilteredByOthers = false;
        boolean isAffected = false;
        FilterFieldSet filterFieldSet = analyticalModel.getFilterFieldSet();
        AbstractAnalyticalFilter myFilter = null;
        // Fields and filters are read by the same index, so the two lists must match in order and
        // in length.
        for (int i = 0; i < filterFieldSet.getFieldCount(); i++) {
            AnalyticalField analyticalField = filterFieldSet.getFields().get(i);
            AbstractAnalyticalFilter filter = filterFieldSet.getFilters().get(i);
            // If the field appears more than once, the last match wins. If it never appears,
            // myFilter stays null and isAffected stays false.
            if (analyticalField.isSame(field)) {
                isAffected = filter.isAffected();
                myFilter = filter;
            } else {
                // One other filter that is not full-value is enough to mark the field as filtered
                // by others.
                if (!filter.isFullValue()) {
                    isFilteredByOthers = true;
                }
            }
        }

        return super.getFilterPreparedValue(analyticalModel, field, myFilter,
            isFilteredByOthers, isAffected);
    }

    @Override
    protected FilterPreparedValueGainer.IPreparedValueFruit getAllPreparedValueByEngine(IQingModel model,
                                                              AnalyticalField field, ICorrespondent correspondent)
            throws AnalysisException {

        AnalyticalModel mo = (AnalyticalModel) model;
        IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor();
        FilterPreparedValueGainer.IPreparedValueFruit pvfAll = null;
        // A model in MD-of-source mode uses an MdEngineRunner with this field as its only target.
        // Any other model uses the factory's prepared-value runner. Both take the first result
        // from the runner.
        if (model.getMeta().isMdOfSrcMode()) {
            MdEngineRunner runnerForAll = new MdEngineRunner(
                dataSourceVisitor, mo);
            runnerForAll.addPreparedValueTargetField(field);
            runnerForAll.setI18nContext(getI18nContext());
            runnerForAll.run(correspondent);
            pvfAll = runnerForAll.getPreparedValueFruits().get(0);
        } else {
            EngineRunnerForFilterPreparedValue runnerForAll = EngineRunnerFactory
                    .createEngineRunnerForFilterPreparedValue(
                    getDataSourceCreator(), mo, field);
            runnerForAll.setI18nContext(getI18nContext());
            runnerForAll.run(correspondent);
            pvfAll = runnerForAll.getPreparedValueFruits().get(0);
        }
        return pvfAll;

    }

    @Override
    protected FilterPreparedValueGainer.IPreparedValueFruit getRelativedPreparedValue(IQingModel model,
                                                            AnalyticalField field, ICorrespondent correspondent)
            throws AnalysisException {
        AnalyticalModel mo = (AnalyticalModel) model;
        // The runner is also given the target filter field before run. The first result is then
        // returned as the related prepared value.
        EngineRunnerForRelativedFilterPreparedValue runnerForRelatived = EngineRunnerFactory
                .createEngineRunnerForRelativedFilterPreparedValue(
                        getDataSourceCreator(), mo, field);
        runnerForRelatived.setI18nContext(getI18nContext());
        runnerForRelatived.setTargetFilterField(field);
        runnerForRelatived.run(correspondent);

        FilterPreparedValueGainer.IPreparedValueFruit pvfRelatived = runnerForRelatived
                .getPreparedValueFruits().get(0);

        return pvfRelatived;
    }

    /**
     * Calls parseForBeforeRun on the input filter itself, then copies each resolved bound into a
     * new filter as a fixed date. A null bound stays unset, and no other property of the input is
     * copied.
     */
    public ContinuousDateFilter parseRelativeDateRange(ContinuousDateFilter dateFilter) {
        dateFilter.parseForBeforeRun();

        ContinuousDateFilter result = new ContinuousDateFilter();
        if (dateFilter.getRelativeFrom() != null) {
            result.setRelativeFrom(RelativeDateModel.ofFixed(dateFilter.getRelativeFrom().getDateMs()));
        }
        if (dateFilter.getRelativeTo() != null) {
            result.setRelativeTo(RelativeDateModel.ofFixed(dateFilter.getRelativeTo().getDateMs()));
        }
        return result;
    }
}
