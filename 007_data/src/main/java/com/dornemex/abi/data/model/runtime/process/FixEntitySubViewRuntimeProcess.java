/*
 * Reconciles the sub-view and view-item tree of a design entity with the tree of its live entity.
 * The design tree is walked first to index every sub-view and view item by a path made by joining
 * names from the root, and view items whose name matches no design property are pruned along the
 * way. The live tree is then indexed the same way. Paths found only on the design side are
 * detached, and paths found only on the live side get new design nodes copied from the live ones,
 * with sub-views handled before view items. A parent-path map links each path to its parent's
 * path, where "" means the entity itself.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractDMViewItem;
import com.dornemex.abi.data.model.designtime.DMGroupItemView;
import com.dornemex.abi.data.model.designtime.DMGroupView;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntitySubView;
import com.dornemex.abi.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FixEntitySubViewRuntimeProcess {

	public void process(Entity dmEntity, Entity liveEntity) {

		List<EntitySubView> dmEntitySubViews = dmEntity.getSubViews();
		List<AbstractDMViewItem> dmViewItems = dmEntity.getViewItems();

		List<EntitySubView> liveEntitySubViews = liveEntity.getSubViews();
		List<AbstractDMViewItem> liveViewItems = liveEntity.getViewItems();

		// Returns early only when neither entity has any sub-view or view item. If just one side
		// is empty, the diff below still runs and either detaches everything or copies everything.
		if ((dmEntitySubViews == null || dmEntitySubViews.isEmpty()) && (dmViewItems == null || dmViewItems.isEmpty())
				&& (liveEntitySubViews == null || liveEntitySubViews.isEmpty())
				&& (liveViewItems == null || liveViewItems.isEmpty()))
			return;
		List<Property> dmEntityProperties = dmEntity.getProperties();
		// Keyed by property name. A later property with a duplicate name replaces the earlier one,
		// which is harmless because only key presence is checked below.
		Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<>(dmEntityProperties.size());
		for (Property dmEntityProperty : dmEntityProperties) {
			String dmEntityPropertyName = dmEntityProperty.getName();
			dmPropertyNameWithPropertyMap.put(dmEntityPropertyName, dmEntityProperty);
		}

		Map<String, String> dmParentPathMap = new HashMap<String, String>(16);
		Map<String, EntitySubView> dmEntitySubViewPathMap = new HashMap<>(16);
		Map<String, AbstractDMViewItem> dmEntityViewItemPathMap = new HashMap<>(16);

		// The root path is the empty string. A top-level sub-view named orders gets path "orders"
		// with parent path "", and its child sub-view items gets "ordersitems" with parent
		// "orders". Because this walk also prunes, the design maps hold only nodes that survived
		// pruning.
		fixSubViewByRemovedProperty("", dmParentPathMap, dmEntitySubViews, dmPropertyNameWithPropertyMap,
				dmEntitySubViewPathMap, dmEntityViewItemPathMap);
		fixViewItemsByRemovedProperty("", dmParentPathMap, dmViewItems, dmPropertyNameWithPropertyMap,
				dmEntityViewItemPathMap);

		// 下面对liveEntity再处理一遍。
		Map<String, String> liveParentPathMap = new HashMap<>();
		Map<String, EntitySubView> liveEntitySubViewPathMap = new HashMap<>();
		Map<String, AbstractDMViewItem> liveEntityViewItemPathMap = new HashMap<>();

		// The live side is indexed with the same path scheme but without pruning, so matching
		// nodes on both sides share a key.
		initLiveEntitySubViewPathMap("", liveParentPathMap, liveEntitySubViews, liveEntitySubViewPathMap,
				liveEntityViewItemPathMap);
		initLiveEntityViewItemPathMap("", liveParentPathMap, liveViewItems, liveEntityViewItemPathMap);

		// Design-only sub-view paths: present in the design index but absent from the live one.
		Set<String> removeDMEntitySubViewPathSet = new HashSet<>();
		removeDMEntitySubViewPathSet.addAll(dmEntitySubViewPathMap.keySet());
		removeDMEntitySubViewPathSet.removeAll(liveEntitySubViewPathMap.keySet());

		// Live-only sub-view paths: present in the live index but absent from the design one.
		Set<String> newLiveEntitySubViewPathSet = new HashSet<>();
		newLiveEntitySubViewPathSet.addAll(liveEntitySubViewPathMap.keySet());
		newLiveEntitySubViewPathSet.removeAll(dmEntitySubViewPathMap.keySet());

		for (String removeDMEntitySubViewPath : removeDMEntitySubViewPathSet) {
			// Entries are removed from the path maps as the loop goes. If a parent sub-view was
			// detached earlier in this loop, the parent lookup below finds null and the child is
			// skipped; it leaves the tree along with its parent.
			EntitySubView removeDMEntitySubView = dmEntitySubViewPathMap.remove(removeDMEntitySubViewPath);
			String removeDMEntitySubViewParentPath = dmParentPathMap.remove(removeDMEntitySubViewPath);
			if ("".equals(removeDMEntitySubViewParentPath)) {
				dmEntity.removeSubView(removeDMEntitySubView);
			} else {
				EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap.get(removeDMEntitySubViewParentPath);
				if (parentDMEntitySubView != null) {
					parentDMEntitySubView.removeSubView(removeDMEntitySubView);
				}
			}
		}

		// New sub-views are built in one pass and attached in a second because HashSet order is
		// arbitrary. A child may come up before its new parent, and the parent must already be in
		// the map to be found.
		for (String newLiveEntitySubViewPath : newLiveEntitySubViewPathSet) {
			EntitySubView newLiveEntitySubView = liveEntitySubViewPathMap.get(newLiveEntitySubViewPath);
			String newLiveEntitySubViewParentPath = liveParentPathMap.get(newLiveEntitySubViewPath);
			// Only alias and name are copied. The live node's children are live-only paths
			// themselves, so these loops create and attach them separately.
			EntitySubView newEntitySubView = new EntitySubView();

			newEntitySubView.setAlias(newLiveEntitySubView.getAlias());
			newEntitySubView.setName(newLiveEntitySubView.getName());

			dmEntitySubViewPathMap.put(newLiveEntitySubViewPath, newEntitySubView);
			dmParentPathMap.put(newLiveEntitySubViewPath, newLiveEntitySubViewParentPath);
		}

		for (String newLiveEntitySubViewPath : newLiveEntitySubViewPathSet) {
			EntitySubView newEntitySubView = dmEntitySubViewPathMap.get(newLiveEntitySubViewPath);
			String newLiveEntitySubViewParentPath = dmParentPathMap.get(newLiveEntitySubViewPath);
			if ("".equals(newLiveEntitySubViewParentPath)) {
				dmEntity.addSubView(newEntitySubView);
			} else {

				// There is no null check here. The parent path comes from the live tree, so it is
				// either a sub-view kept in the design index or one created in the loop above.
				EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap.get(newLiveEntitySubViewParentPath);
				parentDMEntitySubView.addSubView(newEntitySubView);

			}
		}

		// View items under a detached sub-view are still in the design index but absent from the
		// live one, so they land in this removal set too.
		Set<String> removeViewItemPathSet = new HashSet<>();
		removeViewItemPathSet.addAll(dmEntityViewItemPathMap.keySet());
		removeViewItemPathSet.removeAll(liveEntityViewItemPathMap.keySet());

		Set<String> newViewItemPathSet = new HashSet<>();
		newViewItemPathSet.addAll(liveEntityViewItemPathMap.keySet());
		newViewItemPathSet.removeAll(dmEntityViewItemPathMap.keySet());

		for (String removeViewItemPath : removeViewItemPathSet) {
			AbstractDMViewItem removeDMEntitySubView = dmEntityViewItemPathMap.remove(removeViewItemPath);
			String removeViewItemParentPath = dmParentPathMap.remove(removeViewItemPath);
			if ("".equals(removeViewItemParentPath)) {
				dmEntity.removeViewItem(removeDMEntitySubView);
			} else {
				// An item's parent may be a sub-view or a group view, so both indexes are tried. A
				// parent already removed from the sub-view map above gives null and is skipped.
				EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap.get(removeViewItemParentPath);
				if (parentDMEntitySubView != null) {
					parentDMEntitySubView.removeViewItem(removeDMEntitySubView);
				}
				AbstractDMViewItem parentDMViewItem = dmEntityViewItemPathMap.get(removeViewItemParentPath);
				if (parentDMViewItem instanceof DMGroupView) {
					DMGroupView parentGroupView = (DMGroupView) parentDMViewItem;
					// Every child indexed under a group path is a group item, so the cast holds
					// for entries taken from the design index.
					DMGroupItemView removeDMGroupItemView = (DMGroupItemView) removeDMEntitySubView;
					parentGroupView.removeItem(removeDMGroupItemView);
				}
			}
		}

		for (String newViewItemPath : newViewItemPathSet) {
			AbstractDMViewItem newLiveViewItem = liveEntityViewItemPathMap.get(newViewItemPath);
			String newLiveViewItemParentPath = liveParentPathMap.get(newViewItemPath);

			AbstractDMViewItem newDMViewItem = null;

			// A new group view copies only alias and name, and its items are added to it as
			// live-only paths of their own in the next loop. Any live item that is not a group
			// view is treated as a group item and copies only its name.
			if (newLiveViewItem instanceof DMGroupView) {
				DMGroupView newLiveDMGroupView = (DMGroupView) newLiveViewItem;
				DMGroupView newDMGroupView = new DMGroupView();
				newDMGroupView.setAlias(newLiveDMGroupView.getAlias());
				newDMGroupView.setName(newLiveDMGroupView.getName());
				newDMViewItem = newDMGroupView;
			} else {
				DMGroupItemView newLiveDMGroupItemView = (DMGroupItemView) newLiveViewItem;
				DMGroupItemView newDMGroupView = new DMGroupItemView();
				newDMGroupView.setName(newLiveDMGroupItemView.getName());
				newDMViewItem = newDMGroupView;
			}

			dmEntityViewItemPathMap.put(newViewItemPath, newDMViewItem);
			dmParentPathMap.put(newViewItemPath, newLiveViewItemParentPath);
		}

		// Items are attached in a second pass for the same ordering reason as the sub-views: a new
		// group must be in the index before its new items look it up.
		for (String newViewItemPath : newViewItemPathSet) {

			AbstractDMViewItem newDMViewItem = dmEntityViewItemPathMap.get(newViewItemPath);

			String newLiveViewItemParentPath = dmParentPathMap.get(newViewItemPath);

			if ("".equals(newLiveViewItemParentPath)) {
				dmEntity.addViewItem(newDMViewItem);
			} else {

				EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap.get(newLiveViewItemParentPath);
				if (parentDMEntitySubView != null) {
					parentDMEntitySubView.addViewItem(newDMViewItem);
				}
				AbstractDMViewItem parentDMViewItem = dmEntityViewItemPathMap.get(newLiveViewItemParentPath);
				// Only group items are attached under a group view.
				if (parentDMViewItem instanceof DMGroupView && newDMViewItem instanceof DMGroupItemView) {
					DMGroupView parentGroupView = (DMGroupView) parentDMViewItem;
					DMGroupItemView dmGroupItemView = (DMGroupItemView) newDMViewItem;
					parentGroupView.addItem(dmGroupItemView);
				}

			}

		}
	}

	/**
	 * Indexes live view items under the given sub-view path. Group items are keyed as group path
	 * plus item name, with the group path as their parent path.
	 */
	private static void initLiveEntityViewItemPathMap(String entitySubViewPath, Map<String, String> liveParentPathMap,
			List<AbstractDMViewItem> liveViewItems, Map<String, AbstractDMViewItem> liveEntityViewItemPathMap) {
		if (liveViewItems == null || liveViewItems.isEmpty())
			return;

		for (AbstractDMViewItem viewItem : liveViewItems) {
			String entityViewItemChildPath = entitySubViewPath + viewItem.getName();
			liveParentPathMap.put(entityViewItemChildPath, entitySubViewPath);
			liveEntityViewItemPathMap.put(entityViewItemChildPath, viewItem);
			if (viewItem instanceof DMGroupView) {
				DMGroupView dmGroupView = (DMGroupView) viewItem;
				List<DMGroupItemView> dmGroupViewItems = dmGroupView.getItems();
				if (dmGroupViewItems == null || dmGroupViewItems.isEmpty()) {
					continue;
				}

				List<AbstractDMViewItem> removedmGroupViewItems = new ArrayList<>();
				for (DMGroupItemView dmGroupItemView : dmGroupViewItems) {
					String dmGroupItemViewName = dmGroupItemView.getName();

					String entityGroupItemViewChildPath = entityViewItemChildPath + dmGroupItemViewName;

					liveParentPathMap.put(entityGroupItemViewChildPath, entityViewItemChildPath);
					liveEntityViewItemPathMap.put(entityGroupItemViewChildPath, dmGroupItemView);
				}

				dmGroupView.removeItems(removedmGroupViewItems);
			}
		}
	}

	/**
	 * Walks live sub-views depth first. Each sub-view is indexed before its child sub-views and
	 * its own view items, which are all keyed under its path. Nothing is removed from the live
	 * tree.
	 */
	private static void initLiveEntitySubViewPathMap(String entitySubViewPath, Map<String, String> liveParentPathMap,
			List<EntitySubView> liveEntitySubViews, Map<String, EntitySubView> liveEntitySubViewPathMap,
			Map<String, AbstractDMViewItem> liveEntityViewItemPathMap) {
		if (liveEntitySubViews == null || liveEntitySubViews.isEmpty())
			return;

		for (EntitySubView liveEntitySubView : liveEntitySubViews) {
			String entitySubViewChildPath = entitySubViewPath + liveEntitySubView.getName();

			liveParentPathMap.put(entitySubViewChildPath, entitySubViewPath);
			liveEntitySubViewPathMap.put(entitySubViewChildPath, liveEntitySubView);

			List<EntitySubView> liveEntitySubViewChildren = liveEntitySubView.getSubViews();
			initLiveEntitySubViewPathMap(entitySubViewChildPath, liveParentPathMap, liveEntitySubViewChildren,
					liveEntitySubViewPathMap, liveEntityViewItemPathMap);

			List<AbstractDMViewItem> dmEntitySubveViewViewItems = liveEntitySubView.getViewItems();
			initLiveEntityViewItemPathMap(entitySubViewChildPath, liveParentPathMap, dmEntitySubveViewViewItems,
					liveEntityViewItemPathMap);

		}
	}

	/**
	 * @param entitySubViewPath              模型子视图一路下来的路径，通过路径可以找到具体的模型子视图
	 * @param dmParentPathMap                全路径和父路径映射
	 * @param dmEntitySubViews               模型子视图
	 * @param dmPropertyNameWithPropertyMap  模型属性名和属性映射
	 * @param dmEntitySubViewPathMap         模型子视图全路径和模型子视图映射
	 * @param dmEntityViewItemPathMap        全路径和模型字段映射
	 *
	 */
	private static void fixSubViewByRemovedProperty(String entitySubViewPath, Map<String, String> dmParentPathMap,
			List<EntitySubView> dmEntitySubViews, Map<String, Property> dmPropertyNameWithPropertyMap,
			Map<String, EntitySubView> dmEntitySubViewPathMap,
			Map<String, AbstractDMViewItem> dmEntityViewItemPathMap) {
		if (dmEntitySubViews == null || dmEntitySubViews.isEmpty())
			return;

		// Uses the same depth-first order and path scheme as the live walk, so a node present on
		// both sides produces the same key on both.
		for (EntitySubView dmEntitySubView : dmEntitySubViews) {
			String entitySubViewChildPath = entitySubViewPath + dmEntitySubView.getName();

			dmParentPathMap.put(entitySubViewChildPath, entitySubViewPath);
			dmEntitySubViewPathMap.put(entitySubViewChildPath, dmEntitySubView);

			//递归子集视图
			List<EntitySubView> dmEntitySubViewChildren = dmEntitySubView.getSubViews();
			fixSubViewByRemovedProperty(entitySubViewChildPath, dmParentPathMap, dmEntitySubViewChildren,
					dmPropertyNameWithPropertyMap, dmEntitySubViewPathMap, dmEntityViewItemPathMap);

			List<AbstractDMViewItem> dmEntitySubveViewViewItems = dmEntitySubView.getViewItems();
			fixViewItemsByRemovedProperty(entitySubViewChildPath, dmParentPathMap, dmEntitySubveViewViewItems,
					dmPropertyNameWithPropertyMap, dmEntityViewItemPathMap);
		}

	}

	/**
	 * Indexes one level of view items and prunes those whose name is not a design property name.
	 * Group views are always kept and indexed, and only their items are pruned; stand-alone group
	 * items are pruned from the list itself. Items of any other view-item type match neither
	 * branch, so they are neither indexed nor removed.
	 */
	private static void fixViewItemsByRemovedProperty(String entitySubViewPath, Map<String, String> dmParentPathMap,
			List<AbstractDMViewItem> dmViewItems, Map<String, Property> dmPropertyNameWithPropertyMap,
			Map<String, AbstractDMViewItem> dmEntityViewItemPathMap) {
		if (dmViewItems == null || dmViewItems.isEmpty())
			return;

		// Removal is deferred until after the loop, because removing from dmViewItems inside the
		// for-each loop would throw ConcurrentModificationException for the standard list types.
		List<AbstractDMViewItem> removedmViewItems = new ArrayList<>();
		for (AbstractDMViewItem viewItem : dmViewItems) {
			if (viewItem instanceof DMGroupView) {
				String entityGroupViewChildPath = entitySubViewPath + viewItem.getName();

				dmParentPathMap.put(entityGroupViewChildPath, entitySubViewPath);
				dmEntityViewItemPathMap.put(entityGroupViewChildPath, viewItem);

				DMGroupView dmGroupView = (DMGroupView) viewItem;
				List<DMGroupItemView> dmGroupViewItems = dmGroupView.getItems();
				if (dmGroupViewItems == null || dmGroupViewItems.isEmpty()) {
					continue;
				}

				List<AbstractDMViewItem> removedmGroupViewItems = new ArrayList<>();
				for (DMGroupItemView dmGroupItemView : dmGroupViewItems) {
					String dmGroupItemViewName = dmGroupItemView.getName();
					// A group item survives only if its name equals a design property name. For
					// example, an item named price is dropped when the entity has no property
					// named price.
					if (!dmPropertyNameWithPropertyMap.containsKey(dmGroupItemViewName)) {
						// 缺少属性的group下的字段
						removedmGroupViewItems.add(dmGroupItemView);
					} else {
						String entityGroupItemViewChildPath = entityGroupViewChildPath + dmGroupItemViewName;

						dmParentPathMap.put(entityGroupItemViewChildPath, entityGroupViewChildPath);
						dmEntityViewItemPathMap.put(entityGroupItemViewChildPath, dmGroupItemView);
					}
				}

				// Group items missing a property are removed here; kept group items are keyed under
				// the group path, as on the live side.
				dmGroupView.removeItems(removedmGroupViewItems);

			} else if (viewItem instanceof DMGroupItemView) {
				DMGroupItemView dmGroupItemView = (DMGroupItemView) viewItem;
				String dmGroupItemViewName = dmGroupItemView.getName();
				if (!dmPropertyNameWithPropertyMap.containsKey(dmGroupItemViewName)) {
					// 缺少属性的view item
					removedmViewItems.add(dmGroupItemView);
					continue;
				} else {
					String entityGroupViewChildPath = entitySubViewPath + viewItem.getName();

					dmParentPathMap.put(entityGroupViewChildPath, entitySubViewPath);
					dmEntityViewItemPathMap.put(entityGroupViewChildPath, viewItem);
				}
			}

		}

		// Mutates the list passed in, which is the one obtained from the entity or sub-view
		// getter.
		dmViewItems.removeAll(removedmViewItems);

	}

}
