/*
 * Runner base for collecting filter "prepared values", meaning the values a filter field can
 * offer. The target fields are either set explicitly or, when unset, taken from the model's filter
 * set. When run reaches the gainer step, one gainer is created per target field and those fields
 * are added to the engine as additional fields. Subclasses then receive the gainers through
 * initGainers. getPreparedValueFruits reads the results back after the run, one per gainer and in
 * the same order.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer.AbstractPreparedValueGainer;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer.IPreparedValueFruit;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractEngineRunnerForFilterPreparedValue extends AbstractEngineRunner {

    /**
     * Null means no explicit target, so the model's filter fields are used instead.
     */
    private List<AnalyticalField> _fields;
    /**
     * Created lazily, so it stays null when there are no fields to gain values for.
     */
    private List<AbstractPreparedValueGainer> _gainers;

    public AbstractEngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor) {
        super(dataSourceVisitor);
    }

    /**
     * A single field is wrapped in a new one-element list; null resets to using the model's filter
     * fields.
     */
    public final void setTargetFilterField(AnalyticalField field) {
        if (field == null) {
            _fields = null;
        } else {
            _fields = new ArrayList<>();
            _fields.add(field);
        }
    }

    /**
     * The list is kept as given, so later changes to it by the caller are visible here.
     */
    protected final void setTargetFilterFields(List<AnalyticalField> fields) {
        _fields = fields;
    }

    @Override
    protected final void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {
        List<AnalyticalField> fields = null;
        if (_fields == null) {
            FilterFieldSet filterSet = getModel().getFilterFieldSet();
            if (filterSet != null) {
                fields = filterSet.getFields();
            }
        } else {
            fields = _fields;
        }
        if (fields != null) {
            for (AnalyticalField field : fields) {
                AbstractPreparedValueGainer gainer = FilterPreparedValueGainer.create(field, getI18nContext());
                if (_gainers == null) {
                    _gainers = new ArrayList<>();
                }
                _gainers.add(gainer);
            }
            // The engine gets the same fields the gainers were created for, so each gainer can
            // collect its field's values.
            engine.addAdditionalFields(fields);
        }
        // Called even when no gainer was made, so implementations must accept a null list.
        initGainers(engine, _gainers);
    }

    protected abstract void initGainers(AbstractEngine engine, List<AbstractPreparedValueGainer> gainers) throws AnalysisException;

    /**
     * Returns an empty list, never null, when no gainers exist. Otherwise there is one fruit per
     * gainer in creation order.
     */
    public final List<IPreparedValueFruit> getPreparedValueFruits() {
        List<IPreparedValueFruit> result = new ArrayList<>();
        if (_gainers != null) {
            for (AbstractPreparedValueGainer gainer : _gainers) {
                result.add(gainer.getFruit());
            }
        }
        return result;
    }

    protected final void applyAppointedFilterFieldToMeasuresSafely(List<AnalyticalField> dimensionFields,
                                                                   List<AnalyticalField> measureFields) {
        // Does nothing unless target fields were set explicitly.
        if (_fields != null) {
            Helper.applyAppointedFilterFieldToMeasures(_fields, dimensionFields,
                    measureFields);
        }
    }
}
