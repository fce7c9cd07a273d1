/*
 * Runs the analysis engine for a model and returns its output, as the shared step for subclasses
 * that build brief outputs. The protected makeCube registers an executing correspondent with the
 * runtime monitor, passes it to the engine run, and unregisters it in a finally block. The private
 * overload picks the engine by model type. Analytical models go to an MD or plain EngineRunner,
 * chosen by the meta source mode. Square models go to the square EngineRunner. In both cases, any
 * additional filters are merged into the model first.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.runner.longer.EngineRunner;
import com.dornemex.abi.core.engine.runner.longer.MdEngineRunner;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

abstract class AbstractBriefOutputDomain extends AbstractDomain {
	
	public AbstractBriefOutputDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }
	
	/**
	 * 根据运行时模型，获取执行好多维过程中的engineOutput(可能是立方体或者是流中获取的)
	 * @param model
	 * @param additionalFilters
	 * @return 
	 * @throws AnalysisException 
	 */
	protected final IEngineOutput makeCube(IQingModel model,
			AdditionalFilterDomain.AdditionalFilters additionalFilters) throws AnalysisException {
		ICorrespondent correspondent = null;
		try {
			// If registration throws, correspondent stays null and the finally call skips
			// unregistering.
			correspondent = createExecutingCorrespondent();
			return makeCube(model, additionalFilters, correspondent);
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
	}

	private IEngineOutput makeCube(IQingModel model,
			AdditionalFilterDomain.AdditionalFilters additionalFilters,
			ICorrespondent correspondent)
			throws AnalysisException {
		// A new data source visitor is created on each run, and a creation failure surfaces as
		// DataParseException before any model handling.
		IDataSourceVisitor dataSource = createDataSourceVisitor();
		
		IEngineOutput engineOutput;
		if (model instanceof AnalyticalModel) {
			AnalyticalModel analyticalModel = (AnalyticalModel)model;
			if (additionalFilters != null) {
				//暂时性地将附加过滤条件合并进delta中。
				AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
				// Filters are merged before the runner is built, so the runner works on the merged
				// model.
				afd.mergeIntoLonger(analyticalModel, additionalFilters);
			}

			EngineRunner engineRunner;
			// Models whose meta is in MD source mode need the MdEngineRunner, and all others use
			// the plain runner.
			if (model.getMeta().isMdOfSrcMode()) {
				engineRunner = new MdEngineRunner(dataSource, analyticalModel);
			} else {
				engineRunner = new EngineRunner(dataSource, analyticalModel);
			}
			engineRunner.setI18nContext(getI18nContext());
			engineOutput = engineRunner.run(correspondent);
		} else if (model instanceof SquareModel) {
			final SquareModel squareModel = (SquareModel)model;
			RollFieldSet rollFieldSet = squareModel.getChartModel().getRoll();
			if (rollFieldSet != null) {
				// Clears any roll state held on the chart model before this run.
				rollFieldSet.clearAllState();
			}
			if (additionalFilters != null) {
				//暂时性地将附加过滤条件合并到模型的普通field中去。
				final AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
				afd.mergeIntoSquare(squareModel, additionalFilters);
			}
			final com.dornemex.abi.core.engine.runner.square.EngineRunner engineRunner = new com.dornemex.abi.core.engine.runner.square.EngineRunner(
					dataSource, squareModel, getI18nContext());
			if (additionalFilters != null) {
				// Besides being merged into the model fields, the filters are handed to the runner
				// as a hint for its TopN pass.
				engineRunner.setAdditionalFiltersForTopNPassHint(additionalFilters);
			}
			engineOutput = engineRunner.run(correspondent);
		} else {
			// Only AnalyticalModel and SquareModel are handled, so any other IQingModel, or a null
			// model, ends here with a RuntimeException.
			throw new RuntimeException("Impossible");
		}
		return engineOutput;
	}

}
