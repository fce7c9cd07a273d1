/*
 * Copies and deletes dashboard content stored through DashboardDesignDomain. Both copy paths load
 * the source model, change that in-memory object and save it under the new resource id, so the
 * stored source model is not rewritten. The remapping path walks two views of the components, the
 * typed component tree and the raw components map, and replaces mapped chart ids in each. Parse
 * and I/O errors are rethrown unchecked.
 */
package com.dornemex.abi.resource.operator;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.newdashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.ReferenceMap;
import com.dornemex.abi.newdashboard.model.components.BaseComponent;
import com.dornemex.abi.newdashboard.model.components.Chart;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Copies and deletes dashboard models. A plain copy gives every reference entry a fresh uid. A
 * remapped copy does the same and also rewrites chart ids in both the component tree and the
 * components map.
 */
public class DashboardResourceContentOperator implements ResourceContentOperator {

	@Override
	public void copyContent(ResourcePO sourceResource,
							ResourcePO newResource,
							UserContext userContext,
							IDBExecutor dbExecutor,
							ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		String sourceResourceId = sourceResource.getId();
		String newResourceId = newResource.getId();

		DashboardDesignDomain dashboardDomain = new DashboardDesignDomain(userContext, tx, dbExecutor);

		try {
			DashboardModel model = dashboardDomain.loadModel(sourceResourceId);
			// A source with no stored model produces no content for the new resource.
			if (model == null) {
				return;
			}

			// 为每个 ReferenceMap 生成新的 uid，避免与源资源的 uid 冲突
			List<ReferenceMap> references = model.getReferences();
			// The uids are replaced on the loaded objects before the save below, so the copy's
			// reference entries do not reuse the source's uids.
			for (ReferenceMap ref : references) {
				ref.setUid(UUID.randomUUID().toString());
			}

			dashboardDomain.saveModel(newResourceId, model);
		} catch (XmlParsingException | IOException e) {
			// XML parsing and I/O errors are checked but absent from the interface's throws
			// clause, so they are wrapped with the original as cause.
			throw new RuntimeException("dashboard copy error", e);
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

		DashboardDesignDomain dashboardDomain = new DashboardDesignDomain(userContext, tx, dbExecutor);

		try {
			DashboardModel model = dashboardDomain.loadModel(sourceResourceId);
			if (model == null) {
				return;
			}

			// 为每个 ReferenceMap 生成新的 uid，避免与源资源的 uid 冲突
			for (ReferenceMap ref : model.getReferences()) {
				ref.setUid(UUID.randomUUID().toString());
			}

			// 递归替换组件树中Chart组件的refToId
			remapChartReferences(model.getComponentsTree(), resourceIdMapping);

			// 替换components map中的引用
			remapComponentsMapReferences(model.getComponentsMap(), resourceIdMapping);

			// Both remap passes have finished before this save, so the tree and the map are stored
			// with the same rewritten ids.
			dashboardDomain.saveModel(newResourceId, model);
		} catch (XmlParsingException | IOException e) {
			throw new RuntimeException("dashboard copy error", e);
		}
	}

	/**
	 * Depth-first walk over the component tree. A null list ends the branch. Each Chart whose
	 * refToId is non-empty and is a key of the mapping gets the mapped id. Every component, Chart
	 * or not, has its children visited. Example: with {c1 -> c7}, a Chart nested in a container
	 * and pointing at c1 becomes c7, while one pointing at c3 keeps c3.
	 */
	private void remapChartReferences(List<BaseComponent> components,
									  java.util.Map<String, String> resourceIdMapping) {
		if (components == null) {
			return;
		}
		for (BaseComponent component : components) {
			if (component instanceof Chart) {
				Chart chart = (Chart) component;
				String oldRefToId = chart.getRefToId();
				if (StringUtils.isNotEmpty(oldRefToId)
						&& resourceIdMapping.containsKey(oldRefToId)) {
					chart.setRefToId(resourceIdMapping.get(oldRefToId));
				}
			}
			// 递归处理子组件
			remapChartReferences(component.getChildren(), resourceIdMapping);
		}
	}

	/**
	 * 替换 componentsMap 里各组件的 props.data.ref.refToId
	 */
	@SuppressWarnings("unchecked")
	private void remapComponentsMapReferences(List<Map<String, Object>> componentsMap,
											  java.util.Map<String, String> resourceIdMapping) {
		// If any of the nested levels is missing or is not a Map, that entry is skipped silently.
		// Only a String refToId that is a key of the mapping is overwritten in place. Example:
		// {props:{data:{ref:{refToId:"c1"}}}} with {c1 -> c7} ends with refToId "c7".
		if (componentsMap == null) {
			return;
		}
		for (Map<String, Object> component : componentsMap) {
			Object propsObj = component.get("props");
			if (!(propsObj instanceof Map)) {
				continue;
			}
			Map<String, Object> props = (Map<String, Object>) propsObj;
			Object dataObj = props.get("data");
			if (!(dataObj instanceof Map)) {
				continue;
			}
			Map<String, Object> data = (Map<String, Object>) dataObj;
			Object refObj = data.get("ref");
			if (!(refObj instanceof Map)) {
				continue;
			}
			Map<String, Object> ref = (Map<String, Object>) refObj;
			Object refToIdObj = ref.get("refToId");
			if (refToIdObj instanceof String) {
				String oldRefToId = (String) refToIdObj;
				if (resourceIdMapping.containsKey(oldRefToId)) {
					ref.put("refToId", resourceIdMapping.get(oldRefToId));
				}
			}
		}
	}

	@Override
	public void deleteContent(ResourcePO resource,
							  UserContext userContext,
							  IDBExecutor dbExecutor,
							  ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		DashboardDesignDomain dashboardDomain = new DashboardDesignDomain(userContext, tx, dbExecutor);
		// Removal is delegated to the domain's WithoutTx delete for this resource id.
		dashboardDomain.deleteModelWithoutTx(resource.getId());
	}
}
