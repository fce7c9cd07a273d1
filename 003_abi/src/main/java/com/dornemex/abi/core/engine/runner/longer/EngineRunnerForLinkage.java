/*
 * Runs the engine on the model as given, appends a foreign key field to the measure list, and
 * skips gathering filter candidate values.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;

public class EngineRunnerForLinkage extends AbstractEngineRunner {
	private AnalyticalField _foreignKeyField;
	
	public EngineRunnerForLinkage(IDataSourceVisitor dataSourceVisitor, AnalyticalModel model) {
		super(dataSourceVisitor);
		setModel(model);
	}

	public void setForeignKeyField(AnalyticalField foreignKeyField) {
		_foreignKeyField = foreignKeyField;
	}
	
	@Override
	protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		// setForeignKeyField must be called before the run reaches initFilter, and the field is
		// appended without a duplicate check.
		measureFields.add(_foreignKeyField);
	}

	@Override
	protected void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {
	}
}
