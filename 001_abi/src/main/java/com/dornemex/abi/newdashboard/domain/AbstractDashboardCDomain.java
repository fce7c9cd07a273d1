/*
 * Base for dashboard domain classes, holding the database executor and a reference domain built
 * from it on first use. fillChartTableId walks the whole component tree depth-first and collects
 * the non-empty chart reference ids. It then looks up their table ids in one query and sets the
 * table id on each chart for which one is found.
 */
package com.dornemex.abi.newdashboard.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.components.BaseComponent;
import com.dornemex.abi.newdashboard.model.components.Chart;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述： 仪表板域基类
 */
public class AbstractDashboardCDomain {

	protected IDBExecutor dbExecutor;

	private ReferenceDomain referenceDomain;

	/**
	 * 构造函数
	 * 	@param dbExecutor
	 *      数据库执行器
	 */
	public AbstractDashboardCDomain(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	protected ReferenceDomain getReferenceDomain() {
		// Created on the first call from the same executor, then reused for later calls.
		if (this.referenceDomain == null) {
			this.referenceDomain = new ReferenceDomain(this.dbExecutor);
		}
		return this.referenceDomain;
	}

	/**
	 * 为仪表板模型中所有引用了图表资源id的组件注入数据源表的id
	 */
	public void fillChartTableId(DashboardModel model) throws SQLException, AbstractIntegratedException {
		// 收集模型中的所有图表组件
		List<Chart> charts = new ArrayList<Chart>(8);
		collectCharts(model.getComponentsTree(), charts);
		List<String> ids = new ArrayList<String>(charts.size());
		for (Chart chart : charts) {
			String id = chart.getRefToId();
			if (StringUtils.isNotEmpty(id)) {
				ids.add(id);
			}
		}
		// No lookup query is issued when no chart references a resource.
		if (ids.isEmpty()) {
			return;
		}
		Map<String, String> map = getReferenceDomain().queryTableIdByChartResourceId(ids);
		// A repeated reference id is passed as is, and every chart carrying it receives the same
		// table id from the map.
		for (Chart chart : charts) {
			String id = chart.getRefToId();
			if (StringUtils.isNotEmpty(id)) {
				String tableId = map.get(id);
				// Charts whose id is missing from the returned map, or maps to an empty value,
				// keep their current table id.
				if (StringUtils.isNotEmpty(tableId)) {
					chart.setRefTableId(tableId);
				}
			}
		}
	}

	private static void collectCharts(List<BaseComponent> components, List<Chart> out) {
		if (components == null) {
			return;
		}
		// 将模型树中的所有图表对象加入一个list中
		for (BaseComponent component : components) {
			if (component instanceof Chart) {
				out.add((Chart) component);
			}
			// Children are searched for every component, charts included, so charts nested at any
			// depth are found.
			collectCharts(component.getChildren(), out);
		}
	}
}
