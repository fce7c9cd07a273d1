/*
 * Runs a linkage query. It fetches the foreign key field as an extra measure alongside the model's
 * fields, and it installs no filter gainers and no additional measures. setForeignKeyField must be
 * called before the run, because initFilter adds whatever _foreignKeyField holds, including null.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;

/**
 * 联动取数执行器。
 */
public class EngineRunnerForLinkage extends AbstractEngineRunner {
    
    /**
     * Stays null until setForeignKeyField is called.
     */
    private AnalyticalField _foreignKeyField;

    public EngineRunnerForLinkage(IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext i18nCtx) {
        super(dataSourceVisitor, model, i18nCtx);
    }

    public void setForeignKeyField(AnalyticalField foreignKeyField) {
        _foreignKeyField = foreignKeyField;
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
        // 把外键当成度量取。
        measureFields.add(_foreignKeyField);
    }

    @Override
    protected void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {
    }

    @Override
    protected void applyAdditionalMeasure(List<AnalyticalField> measureFields) {
    }

}
