/*
 * Static factories that build each kind of runner for a model. Every public method passes
 * createRunner two constructors, one for ordinary data sources and one for direct-query ones.
 * createRunner always creates the visitor first. It then picks the direct constructor only when
 * the creator is an IDirectQueryDataSourceCreator, building a direct data source provider for it.
 * Data source failures are wrapped in the analysis exception types that callers of these methods
 * handle.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunner;
import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunnerForDataDetail;
import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunnerForLinkage;
import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AbstractDomain.IDataSourceCreator;
import com.dornemex.abi.domain.AbstractDomain.IDirectQueryDataSourceCreator;

import java.util.function.BiFunction;
import java.util.function.Function;

public class EngineRunnerFactory {
    /**
     * The direct constructor takes the visitor before the provider. The other direct runners here
     * take the provider first.
     */
    public static EngineRunner createEngineRunner(IDataSourceCreator dataSourceCreator,
                                                  AnalyticalModel model) throws AnalysisException {
        return createRunner(dataSourceCreator, visitor -> new EngineRunner(visitor, model),
                (visitor, provider) -> new DirectEngineRunner(visitor, provider, model));
    }

    /**
     * Without a field, the runner targets all of the model's filter fields.
     */
    public static EngineRunnerForFilterPreparedValue createEngineRunnerForFilterPreparedValue(
            IDataSourceCreator dataSourceCreator, AnalyticalModel model) throws AnalysisException {
        return createRunner(dataSourceCreator, visitor -> new EngineRunnerForFilterPreparedValue(visitor, model),
                (visitor, provider) -> new DirectEngineRunnerForFilterPreparedValue(provider, visitor, model));
    }

    /**
     * With a field, the runner targets only that field.
     */
    public static EngineRunnerForFilterPreparedValue createEngineRunnerForFilterPreparedValue(
            IDataSourceCreator dataSourceCreator, AnalyticalModel model, AnalyticalField field) throws AnalysisException {
        return createRunner(dataSourceCreator, visitor -> new EngineRunnerForFilterPreparedValue(visitor, model, field),
                (visitor, provider) -> new DirectEngineRunnerForFilterPreparedValue(provider, visitor, model, field));
    }

    public static EngineRunnerForDataDetail createEngineRunnerForDataDetail(IDataSourceCreator dataSourceCreator,
                                                                            AnalyticalModel model, boolean isWholeCachedRows) throws AnalysisException {
        // The direct data-detail constructor does not take the provider, though createRunner still
        // creates one for direct creators.
        return createRunner(dataSourceCreator, visitor -> new EngineRunnerForDataDetail(visitor, model, isWholeCachedRows),
                (visitor, provider) -> new DirectEngineRunnerForDataDetail(visitor, model, isWholeCachedRows));
    }

    public static EngineRunnerForLinkage createEngineRunnerForLinkage(IDataSourceCreator dataSourceCreator,
                                                                      AnalyticalModel model) throws AnalysisException {
        return createRunner(dataSourceCreator, visitor -> new EngineRunnerForLinkage(visitor, model),
                (visitor, provider) -> new DirectEngineRunnerForLinkage(provider, visitor, model));
    }

    public static EngineRunnerForRelativedFilterPreparedValue createEngineRunnerForRelativedFilterPreparedValue(
            IDataSourceCreator dataSourceCreator, AnalyticalModel model, AnalyticalField field) throws AnalysisException {
        return createRunner(dataSourceCreator, visitor -> new EngineRunnerForRelativedFilterPreparedValue(visitor, model, field),
                (visitor, provider) -> new DirectEngineRunnerForRelativedFilterPreparedValue(provider, visitor, model, field));
    }

    // region private method

    private static <T extends AbstractEngineRunner> T createRunner(IDataSourceCreator dataSourceCreator,
                                                                   Function<IDataSourceVisitor, T> normalCreator,
                                                                   BiFunction<IDataSourceVisitor, IDirectDataSourceProvider, T> directCreator) throws AnalysisException {
        IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor(dataSourceCreator);
        if (dataSourceCreator instanceof IDirectQueryDataSourceCreator) {
            IDirectDataSourceProvider provider = createDataSourceInfoProvider((IDirectQueryDataSourceCreator) dataSourceCreator);
            return directCreator.apply(dataSourceVisitor, provider);
        } else {
            return normalCreator.apply(dataSourceVisitor);
        }
    }

    private static IDataSourceVisitor createDataSourceVisitor(IDataSourceCreator dataSourceCreator) throws AnalysisException {
        try {
            return dataSourceCreator.createDataSourceVisitor();
        } catch (AbstractDataSourceException ex) {
            throw new DataParseException(ex);
        }
    }

    private static IDirectDataSourceProvider createDataSourceInfoProvider(IDirectQueryDataSourceCreator dataSourceCreator) throws AnalysisException {
        try {
            return dataSourceCreator.createDirectDataSourceProvider();
        } catch (AbstractDataSourceException ex) {
            throw new AnalysisException(ex, 900001);
        }
    }

    // endregion
}
