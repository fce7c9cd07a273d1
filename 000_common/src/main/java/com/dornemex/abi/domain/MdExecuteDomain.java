/*
 * Analysis execution for multidimensional sources. It overrides only the engine factory, so
 * everything else runs as in ExecuteDomain.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.runner.longer.EngineRunner;
import com.dornemex.abi.core.engine.runner.longer.MdEngineRunner;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;

/**
 * 多维数据源（meta 为 md 源模式）的分析执行：引擎改用多维执行器，其余同 ExecuteDomain。
 */
public class MdExecuteDomain extends ExecuteDomain {

	public MdExecuteDomain(IDataSourceCreator dataSourceCreator) {
		super(dataSourceCreator);
	}

	@Override
	protected EngineRunner createEngineRunner(AnalyticalModel model) throws AnalysisException {
		// The runner gets a visitor from the inherited createDataSourceVisitor, so the source
		// comes from the same creator that ExecuteDomain uses.
		return new MdEngineRunner(createDataSourceVisitor(), model);
	}
}
