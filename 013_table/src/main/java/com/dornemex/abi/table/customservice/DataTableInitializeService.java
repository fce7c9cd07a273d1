/*
 * Wires the table module into the platform through the single initialize() call. It maps three .do
 * endpoints to service classes and binds content operators to five resource types. It then
 * registers two strategy objects, a scheduled extraction job, an entity source creator, a
 * post-extraction listener and five batch operator classes keyed by vertex type. Each step hands
 * an object or class to a registry, and later lookups in those registries find entries only after
 * this call has run.
 */
package com.dornemex.abi.table.customservice;

import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.common.strategy.collaboration.CollaborationStrategyImpl;
import com.dornemex.abi.etl.batch.operators.AggregateLookupOperator;
import com.dornemex.abi.etl.batch.operators.CalculatedFieldOperator;
import com.dornemex.abi.etl.batch.operators.FilterOperator;
import com.dornemex.abi.etl.batch.operators.OutputOperator;
import com.dornemex.abi.etl.batch.operators.SourceOperator;
import com.dornemex.abi.etl.batch.registry.OperatorRegistry;
import com.dornemex.abi.etl.batch.runtime.VertexType;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.operator.ChartResourceContentOperator;
import com.dornemex.abi.resource.operator.DashboardResourceContentOperator;
import com.dornemex.abi.resource.operator.DocReportResourceContentOperator;
import com.dornemex.abi.resource.operator.ResourceOperatorRegistry;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.table.analysis.AnalysisTableMaterializeListener;
import com.dornemex.abi.table.analysis.TableEntitySourceCreator;
import com.dornemex.abi.table.copier.AnalysisTableContentOperator;
import com.dornemex.abi.table.copier.SourceTableContentOperator;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.engine.DefaultDataTableEngineFactory;
import com.dornemex.abi.table.event.ExtractDataListenerRegistry;
import com.dornemex.abi.table.service.AnalysisTableService;
import com.dornemex.abi.table.service.DataPermissionService;
import com.dornemex.abi.table.service.SourceTableServiceImpl;

/**
 * 数据表初始化服务
 *
 */
public class DataTableInitializeService extends AbstractInitializeService {

    /**
     * The strategy registrations come before the job handler, and the handler looks up
     * ICustomDBStrategy only when a job runs. Because of that lookup timing, a run started before
     * the strategies were registered would find no DB strategy.
     */
    @Override
    public void initialize() {
        // 注册数据建模服务接口
        ServiceFactory.regist("/abi/dataModeling.do", SourceTableServiceImpl.class);
        // 注册分析表服务接口
        ServiceFactory.regist("/abi/analysisTable.do", AnalysisTableService.class);
        // 注册数据权限服务接口
        ServiceFactory.regist("/abi/dataPermission.do", DataPermissionService.class);

        // Each resource type gets its own content operator instance. The two table types use this
        // module's copiers, while chart, dashboard and document report use operators from the
        // resource package.
        ResourceOperatorRegistry.register(ResourceType.DATA_SOURCE, new SourceTableContentOperator());
        ResourceOperatorRegistry.register(ResourceType.DATA_ANALYSIS, new AnalysisTableContentOperator());
        ResourceOperatorRegistry.register(ResourceType.CHART, new ChartResourceContentOperator());
        ResourceOperatorRegistry.register(ResourceType.DASHBOARD, new DashboardResourceContentOperator());
        ResourceOperatorRegistry.register(ResourceType.REPORT_DOC, new DocReportResourceContentOperator());

        // 注册表引擎策略工厂
        CustomStrategyRegistrar.register(new DefaultDataTableEngineFactory());
        // 协作空间策略：定时取数以空间创建者身份执行
        CustomStrategyRegistrar.register(new CollaborationStrategyImpl());

        // 注册来源表定时取数任务：参数为保存来源表时放入的 subjectId 与 tableId
        AbstractScheduleEngine.registJobHandler("abiSourceTableExtractData", (userContext, params) -> {
            // Resolved inside the lambda on every run, so each run takes its executor and
            // transaction from whatever ICustomDBStrategy is registered at that moment.
            TXDBExecutor txDb = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getTXAndDBExecutor();
            // The params map is read by the keys subjectId and tableId and each value is cast to
            // String. A missing key passes null on to extractData, and a non-String value throws
            // ClassCastException at run time.
            new SourceTableDomain(txDb.getDBExecutor(), txDb.getTx(), userContext)
                    .extractData((String) params.get("subjectId"), (String) params.get("tableId"));
        });

        TableEntitySourceCreator.registerToFactory();

        // 注册抽取后监听者
        ExtractDataListenerRegistry.register(new AnalysisTableMaterializeListener());

        // 注册算子
        OperatorRegistry registry = OperatorRegistry.getInstance();
        // The registry receives operator classes rather than instances, one per VertexType.
        registry.registerOperator(VertexType.SOURCE, SourceOperator.class);
        registry.registerOperator(VertexType.FILTER, FilterOperator.class);
        registry.registerOperator(VertexType.CALCULATED_FIELD, CalculatedFieldOperator.class);
        registry.registerOperator(VertexType.AGGREGATE_LOOKUP, AggregateLookupOperator.class);
        registry.registerOperator(VertexType.OUTPUT, OutputOperator.class);
    }
}
