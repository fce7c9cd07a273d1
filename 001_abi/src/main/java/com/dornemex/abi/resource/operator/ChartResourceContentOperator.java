/*
 * Implements the content operations for charts by delegating to ChartDomain and ReferenceDomain.
 * Copying loads the source chart's ModelBook, looks up the table resource it references and saves
 * the model under the new resource id. The remapping variant first translates that table id
 * through the given mapping. Renaming rewrites chart titles in every dashboard that references the
 * chart, and deletion removes the stored chart content. Model parse and version errors are
 * rethrown unchecked.
 */
package com.dornemex.abi.resource.operator;

import com.google.common.collect.Lists;
import com.dornemex.abi.chart.domain.ChartDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.newdashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.resource.model.ResourcePO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ChartResourceContentOperator implements ResourceContentOperator {

	@Override
	public void copyContent(ResourcePO sourceResource,
							ResourcePO newResource,
							UserContext userContext,
							IDBExecutor dbExecutor,
							ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		String sourceResourceId = sourceResource.getId();
		String newResourceId = newResource.getId();

		ChartDomain chartDomain = new ChartDomain(tx, dbExecutor, userContext);
		ReferenceDomain refDomain = new ReferenceDomain(dbExecutor);

		try {
			ModelBook modelBook = chartDomain.loadChartContent(sourceResourceId);
			// A source without stored content yields no copy: the method returns without saving
			// anything for the new resource.
			if (modelBook == null) {
				return;
			}

			// 查询该图表引用的数据源表资源ID
			Map<String, String> chartToTableMap = refDomain.queryTableIdByChartResourceId(
					Lists.newArrayList(sourceResourceId));
			// The lookup is keyed by the source chart id. If the returned map has no entry for it,
			// tableResourceId is null and is passed on to saveChartContent as is.
			String tableResourceId = chartToTableMap.get(sourceResourceId);

			// 保存图表内容到新资源
			chartDomain.saveChartContent(newResourceId, tableResourceId, modelBook);
		} catch (PersistentModelParseException | PersistentModelTooModernException e) {
			// Parse and too-modern model errors are checked but absent from the interface's throws
			// clause, so they are wrapped in an unchecked exception that keeps the original as its
			// cause.
			throw new RuntimeException("chart copy error", e);
		}
	}

	@Override
	public void copyContentWithRemapping(ResourcePO sourceResource,
										 ResourcePO newResource,
										 UserContext userContext,
										 IDBExecutor dbExecutor,
										 ITransactionManagement tx,
										 java.util.Map<String, String> resourceIdMapping)
			throws AbstractIntegratedException, SQLException {
		String sourceResourceId = sourceResource.getId();
		String newResourceId = newResource.getId();

		ChartDomain chartDomain = new ChartDomain(tx, dbExecutor, userContext);
		ReferenceDomain refDomain = new ReferenceDomain(dbExecutor);

		try {
			ModelBook modelBook = chartDomain.loadChartContent(sourceResourceId);
			if (modelBook == null) {
				return;
			}

			// 查询该图表引用的数据源表资源ID（旧ID）
			Map<String, String> chartToTableMap = refDomain.queryTableIdByChartResourceId(
					Lists.newArrayList(sourceResourceId));
			// Example: with mapping {t1 -> t9}, a chart bound to t1 is saved against t9, while a
			// chart bound to t5, which the mapping lacks, keeps t5. This way, copied charts can
			// point at copied tables.
			String oldTableResourceId = chartToTableMap.get(sourceResourceId);

			// 使用映射表转换tableId，无映射时保持原值
			String newTableResourceId = resourceIdMapping.getOrDefault(
					oldTableResourceId, oldTableResourceId);

			// 保存图表内容到新资源
			chartDomain.saveChartContent(newResourceId, newTableResourceId, modelBook);
		} catch (PersistentModelParseException | PersistentModelTooModernException e) {
			throw new RuntimeException("chart copy error", e);
		}
	}

	@Override
	public void rename(String resourceId, String newName,
					   IDBExecutor dbExecutor, ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		// 查询引用该图表的所有仪表板
		ReferenceDomain refDomain = new ReferenceDomain(dbExecutor);
		// Collects the ids of resources that hold a CHART-type reference to this chart; these are
		// the dashboards whose component titles must follow the new name.
		List<String> dashboardIds = refDomain.querySourceIdsByRefToIdAndRefType(
				resourceId, ReferenceTypeEnum.CHART.toPersistence());

		// With no referencing dashboards there is nothing to cascade, so the dashboard domain is
		// never built.
		if (dashboardIds.isEmpty()) {
			return;
		}

		// The dashboard domain is built with a null user context, since rename receives none.
		DashboardDesignDomain dashboardDomain = new DashboardDesignDomain(null, tx, dbExecutor);

		for (String dashboardId : dashboardIds) {
			try {
				DashboardModel model = dashboardDomain.loadModel(dashboardId);
				// A dashboard whose model cannot be loaded is skipped rather than failing the
				// rename.
				if (model == null) {
					continue;
				}

				// 更新模型中所有引用该图表的组件标题
				model.replaceChartTitle(resourceId, newName);

				// 保存更新后的模型
				dashboardDomain.saveModel(dashboardId, model);
			} catch (AbstractIntegratedException | SQLException e) {
				// Rethrow as is to prevent masking
				throw e;
			} catch (Exception e) {
				// Domain and SQL exceptions were already rethrown unchanged by the catch above;
				// anything else is wrapped here. The first error ends the loop, so saveModel has
				// already been called for the dashboards handled before it.
				throw new RuntimeException("rename chart title in dashboard error", e);
			}
		}
	}

	@Override
	public void deleteContent(ResourcePO resource,
							  UserContext userContext,
							  IDBExecutor dbExecutor,
							  ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		ChartDomain chartDomain = new ChartDomain(tx, dbExecutor, userContext);
		// Deletion is delegated entirely to ChartDomain's WithoutTx delete for this resource id;
		// the tx argument is only handed to the ChartDomain constructor.
		chartDomain.deleteContentWithoutTx(resource.getId());
	}
}
