/*
 * Builds the square engine runners. Each public method supplies two constructors: one for ordinary
 * sources, which takes only the data source visitor, and one for direct-query sources, which also
 * takes a direct provider. createRunner always creates the visitor first, then chooses a
 * constructor by the runtime type of the data source creator. A provider is created only for
 * direct-query creators. Data source exceptions from either step are rethrown as analysis
 * exceptions.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunner;
import com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForDataDetail;
import com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForLinkage;
import com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AbstractDomain;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 *  大屏 EngineRunner 的工厂类。<br>
 *  根据数据源创建器区分非直查的(Engine)和直查的(DirectEngine)。
 */
public class EngineRunnerFactory {
    
    public static EngineRunner createEngineRunner(AbstractDomain.IDataSourceCreator dataSourceCreator,
                                                  SquareModel model,
                                                  II18nContext i18nCtx) throws AnalysisException {
        // Ordinary sources get an EngineRunner; direct-query sources get a DirectEngineRunner that
        // also receives the provider.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunner(visitor, model,i18nCtx),
                (visitor, provider) -> new DirectEngineRunner(visitor, provider, model,i18nCtx));
    }
    
    /**
     *  创建非筛选字段的取值执行器。
     * @param dataSourceCreator
     * @param model
     * @return
     * @throws AnalysisException 
     */
    public static EngineRunnerForFilterPreparedValue createEngineRunnerForFilterPreparedValue(
            AbstractDomain.IDataSourceCreator dataSourceCreator, SquareModel model,
            II18nContext i18nCtx) throws AnalysisException {
        // No field is passed, so the ordinary runner targets all filter fields of the model. Note
        // that both direct prepared-value constructors take the provider before the visitor.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunnerForFilterPreparedValue(visitor, model,i18nCtx),
                (visitor, provider) -> new DirectEngineRunnerForFilterPreparedValue(provider, visitor, model,i18nCtx));
    }

    /**
     *  创建筛选字段的取值执行器。
     * @param dataSourceCreator
     * @param model
     * @return
     * @throws AnalysisException 
     */
    public static EngineRunnerForFilterPreparedValue createEngineRunnerForFilterPreparedValue(
            AbstractDomain.IDataSourceCreator dataSourceCreator, SquareModel model,
            AnalyticalField field, II18nContext i18nCtx) throws AnalysisException {
        // The given field is passed to both variants, so the runner gains values for that single
        // filter field only.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunnerForFilterPreparedValue(visitor, model, field,i18nCtx),
                (visitor, provider) -> new DirectEngineRunnerForFilterPreparedValue(provider, visitor, model, field,i18nCtx));
    }

    /**
     *  创建详细数据执行器。
     * @param dataSourceCreator
     * @param model
     * @param i18nCtx
     * @param isWholeCachedRows
     * @return
     * @throws AnalysisException
     */
    public static EngineRunnerForDataDetail createEngineRunnerForDataDetail(
            AbstractDomain.IDataSourceCreator dataSourceCreator,
            SquareModel model, II18nContext i18nCtx, boolean isWholeCachedRows) throws AnalysisException {
        // The direct variant receives no provider, only the visitor. The provider is still created
        // by createRunner for direct-query creators.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunnerForDataDetail(visitor, model, i18nCtx, isWholeCachedRows),
                (visitor, provider) -> new DirectEngineRunnerForDataDetail(visitor, model, i18nCtx, isWholeCachedRows));
    }

    /**
     *  创建联动执行器。
     * @param dataSourceCreator
     * @param model
     * @return
     * @throws AnalysisException
     */
    public static EngineRunnerForLinkage createEngineRunnerForLinkage(
            AbstractDomain.IDataSourceCreator dataSourceCreator,
            SquareModel model, II18nContext i18nCtx) throws AnalysisException {
        // The foreign key field is not part of creation; callers set it afterwards through
        // setForeignKeyField before running.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunnerForLinkage(visitor, model,i18nCtx),
                (visitor, provider) -> new DirectEngineRunnerForLinkage(provider, visitor, model,i18nCtx));
    }
    
    /**
     *  创建与其他筛选字段相关的筛选取值执行器。
     * @param dataSourceCreator
     * @param model
     * @param factorField
     * @return
     * @throws AnalysisException
     */
    public static EngineRunnerForRelativedFilterPreparedValue createEngineRunnerForRelativedFilterPreparedValue(
            AbstractDomain.IDataSourceCreator dataSourceCreator,
            SquareModel model, AnalyticalField factorField, II18nContext i18nCtx) throws AnalysisException {
        // factorField is handed to both variants; the ordinary runner drops that field's own
        // filter from a copy of the model.
        return createRunner(dataSourceCreator,
                (visitor) -> new EngineRunnerForRelativedFilterPreparedValue(visitor, model, factorField,i18nCtx),
                (visitor, provider) -> new DirectEngineRunnerForRelativedFilterPreparedValue(provider, visitor, model, factorField,i18nCtx));
    }

    /**
     *  根据数据源创建器和函数创建具体的runner
     * @param dataSourceCreator
     * @param normalCreator
     * @param directCreator
     * @return
     * @throws AnalysisException
     */
    private static <T extends AbstractEngineRunner> T createRunner(
            AbstractDomain.IDataSourceCreator dataSourceCreator,
            Function<IDataSourceVisitor, T> normalCreator,
            BiFunction<IDataSourceVisitor, IDirectDataSourceProvider, T> directCreator) throws AnalysisException {
        // The visitor is created for both paths before the branch, so a visitor failure surfaces
        // as DataParseException even for direct-query creators.
        IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor(dataSourceCreator);
        // The choice depends only on whether the creator implements the direct-query interface;
        // every other creator takes the ordinary path.
        if (dataSourceCreator instanceof AbstractDomain.IDirectQueryDataSourceCreator) {
            IDirectDataSourceProvider provider =
                    createDataSourceInfoProvider((AbstractDomain.IDirectQueryDataSourceCreator) dataSourceCreator);
            return directCreator.apply(dataSourceVisitor, provider);
        } else {
            return normalCreator.apply(dataSourceVisitor);
        }
    }
    
    private static IDataSourceVisitor createDataSourceVisitor(
            AbstractDomain.IDataSourceCreator dataSourceCreator) throws AnalysisException {
        try {
            return dataSourceCreator.createDataSourceVisitor();
        } catch (AbstractDataSourceException ex) {
            // The original data source exception is kept as the cause.
            throw new DataParseException(ex);
        }
    }

    private static IDirectDataSourceProvider createDataSourceInfoProvider(
            AbstractDomain.IDirectQueryDataSourceCreator dataSourceCreator) throws AnalysisException {
        try {
            return dataSourceCreator.createDirectDataSourceProvider();
        } catch (AbstractDataSourceException ex) {
            // Unlike the visitor step, a provider failure is reported as a plain AnalysisException
            // with a numeric code rather than as DataParseException.
            throw new AnalysisException(ex, 900001);
        }
    }

}
