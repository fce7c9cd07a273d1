/*
 * Models one node of a sub-view tree: a name, an alias, a view type, nested sub-views and view
 * items. toXml writes the node and recurses into its children. fromXml rebuilds the node the same
 * way, creating child sub-views and view items from their XML elements. Both child lists stay null
 * until something is added or read, so every reader checks for null.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntitySubView {

	/** 子视图名 */
	private String name;
	/** 别名 */
	private String alias;

	/** 子视图类型 */
	private ViewType viewType = ViewType.TABLE;

	/** 子视图 */
	private List<EntitySubView> subViews;

	/**
	 * Items shown in this sub-view; null until addViewItem, setViewItems or fromXml fills it.
	 */
	private List<AbstractDMViewItem> viewItems;

	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	public ViewType getViewType() {
		return viewType;
	}

	/**
	 * Maps the view type to an integer: TABLE to 0, FLEX_FIELD to 1, DIMENSION to 2. The values
	 * are spelled out, so reordering the enum constants would not change them. A null viewType
	 * makes the switch throw NullPointerException.
	 */
	public int getDSSubViewType() {
		int type = 0;
		switch (this.viewType) {
		case TABLE:
			type = 0;
			break;
		case DIMENSION:
			type = 2;
			break;
		case FLEX_FIELD:
			type = 1;
			break;
		}
		return type;
	}

	public void setSubViews(List<EntitySubView> subViews) {
		this.subViews = subViews;
	}

	public List<EntitySubView> getSubViews() {
		return subViews;
	}

	/**
	 * Creates the list on first use, so callers can add without checking for null; duplicates are
	 * kept.
	 */
	public void addSubView(EntitySubView newEntitySubView) {
		if (this.subViews == null) {
			this.subViews = new ArrayList<EntitySubView>();
		}
		this.subViews.add(newEntitySubView);
	}

	public void removeSubView(EntitySubView removeDMEntitySubView) {
		if (this.subViews != null) {
			this.subViews.remove(removeDMEntitySubView);
		}
	}

	public void removeViewItem(AbstractDMViewItem removeDMEntitySubView) {
		if (this.viewItems != null) {
			this.viewItems.remove(removeDMEntitySubView);
		}
	}

	public void addViewItem(AbstractDMViewItem addDMViewItem) {
		if (this.viewItems == null) {
			this.viewItems = new ArrayList<AbstractDMViewItem>();
		}
		this.viewItems.add(addDMViewItem);
	}

	public List<AbstractDMViewItem> getViewItems() {
		return viewItems;
	}

	public void setViewItems(List<AbstractDMViewItem> viewItems) {
		this.viewItems = viewItems;
	}

	/**
	 * Writes subViewType as the enum constant name, e.g. "DIMENSION", which fromXml reads back
	 * with valueOf. The EntitySubViews and ViewItems wrappers are written only when their lists
	 * are non-empty. Child elements that come back null are skipped.
	 */
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("SubView");
		node.setAttribute("name", name);
		node.setAttribute("alias", alias);
		node.setAttribute("subViewType", this.viewType + "");
		if (this.subViews != null && this.subViews.size() > 0) {
			IXmlElement subViews = XmlUtil.createNode("EntitySubViews");
			for (EntitySubView subView : this.subViews) {
				IXmlElement element = subView.toXml();
				if (element != null) {
					subViews.addChild(element);
				}
			}
			node.addChild(subViews);
		}
		if (this.viewItems != null && this.viewItems.size() > 0) {
			IXmlElement viewItems = XmlUtil.createNode("ViewItems");
			for (AbstractDMViewItem item : this.viewItems) {
				IXmlElement element = item.toXml();
				if (element != null) {
					viewItems.addChild(element);
				}
			}
			node.addChild(viewItems);
		}
		return node;
	}

	/**
	 * A missing subViewType falls back to TABLE. An unknown name makes valueOf throw
	 * IllegalArgumentException. Child lists are replaced only when their wrapper element exists;
	 * otherwise any lists already on this object are kept.
	 */
	public void fromXml(IXmlElement node) {
		this.name = node.getAttribute("name");
		this.alias = node.getAttribute("alias");
		String subViewTypeString = node.getAttribute("subViewType");
		if (subViewTypeString == null) {
			viewType = ViewType.TABLE;
		} else {
			this.viewType = ViewType.valueOf(subViewTypeString);
		}
		// Writes the resolved type back onto the input node, so a node read without the attribute
		// now carries "TABLE".
		node.setAttribute("subViewType", this.viewType.toString());

		IXmlElement nodeEntitySubViews = node.getChild("EntitySubViews");
		if (nodeEntitySubViews != null) {
			Iterator<IXmlElement> itEntitySubViews = nodeEntitySubViews.getChildren().iterator();
			// Replaces any existing list with a new one sized to the child count.
			this.subViews = new ArrayList<EntitySubView>(nodeEntitySubViews.getChildren().size());
			while (itEntitySubViews.hasNext()) {

				IXmlElement nodeEntitySubView = itEntitySubViews.next();
				EntitySubView entitySubView = new EntitySubView();
				entitySubView.fromXml(nodeEntitySubView);

				this.subViews.add(entitySubView);
			}
		}

		IXmlElement nodeViewItems = node.getChild("ViewItems");
		if (nodeViewItems != null) {
			Iterator<IXmlElement> itViewItems = nodeViewItems.getChildren().iterator();
			this.viewItems = new ArrayList<AbstractDMViewItem>(nodeViewItems.getChildren().size());
			while (itViewItems.hasNext()) {

				IXmlElement nodeitViewItem = itViewItems.next();
				// Builds the item from the element, then has it read its own fields from the same
				// element.
				AbstractDMViewItem abstractViewItem = AbstractDMViewItem.create(nodeitViewItem);
				abstractViewItem.fromXml(nodeitViewItem);

				this.viewItems.add(abstractViewItem);
			}
		}
	}

	/**
	 * Kinds of sub-view; the names are what toXml writes and fromXml parses.
	 */
	public enum ViewType {
		TABLE, FLEX_FIELD, DIMENSION,
	}
}
