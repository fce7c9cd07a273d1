/*
 * A named, nestable view with a display mode, a list of view entries and child sub-views, saved to
 * XML recursively. Each view writes its attributes, then a ViewItems node, then a SubViews node
 * whose SubView children are written by this same code. Reading mirrors this, and lists absent
 * from the XML stay null until a getter creates them.
 */
package com.dornemex.abi.core.model.meta.view;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class MetaTableSubView {

	public static enum DisplayAs {
		Table,
		ElasticField;
		
		public String toPersistance() {
			return this.name();
		}
		
		/**
		 * Any string that is not an exact constant name, including null, falls back to Table; for
		 * example "ElasticField" gives ElasticField while "elasticfield" gives Table.
		 */
		public static DisplayAs fromPersistance(String name) {
			try {
				return valueOf(name);
			}
			catch (Exception ex) {
				return Table;
			}
		}
	}
	
	private String name;
	
	private String displayName;
	
	private DisplayAs displayAs = DisplayAs.Table;
	
	private List<MetaTableSubView> subViews;
	
	private List<AbstractViewItem> viewItems;
	
	public MetaTableSubView(String name, String displayName) {
		setName(name);
		setDisplayName(displayName);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayAs(DisplayAs displayAs) {
		this.displayAs = displayAs;
	}
	
	public DisplayAs getDisplayAs() {
		return displayAs;
	}
	
	public void setSubViews(List<MetaTableSubView> subViews) {
		this.subViews = subViews;
	}
	
	/**
	 * Both getters create their list on first call; once one has run, toXml writes that section
	 * even when it is empty, whereas a null list is left out.
	 */
	public List<MetaTableSubView> getSubViews() {
		if (subViews == null) { 
			subViews = new ArrayList<MetaTableSubView>(); 
		}
		return subViews;
	}
	
	public void setViewItems(List<AbstractViewItem> items) {
		this.viewItems = items;
	}
	
	public List<AbstractViewItem> getViewItems() {
		if (viewItems == null) {
			viewItems = new ArrayList<AbstractViewItem>();
		}
		return viewItems;
	}
	
	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrNotNull(node, "name", name);
		XmlUtil.writeAttrNotNull(node, "displayName", displayName);
		// displayAs must be non-null here because toPersistance is called on it, and setDisplayAs
		// accepts null.
		XmlUtil.writeAttrNotNull(node, "as", displayAs.toPersistance());
		
		if (viewItems != null) {
			node.addChild(AbstractViewItem.itemsToXml(viewItems));
		}
		
		if (subViews != null) {
			node.addChild(subViewsToXml(subViews));
		}
	}
	
	public void fromXml(IXmlElement node) {
		name = XmlUtil.readAttrWhenExist(node, "name");
		displayName = XmlUtil.readAttrWhenExist(node, "displayName");
		displayAs = DisplayAs.fromPersistance(XmlUtil.readAttrWhenExist(node, "as"));
		// Both lists are replaced, and each becomes null when its section is missing.
		viewItems = AbstractViewItem.itemsFromXml(node);
		subViews = subViewsFromXml(node);
	}
	
	public static IXmlElement subViewsToXml(List<MetaTableSubView> subViews) {
		IXmlElement nodeSubViews = XmlUtil.createNode("SubViews");
		
		for (MetaTableSubView subView : subViews) {
			IXmlElement nodeSubView = XmlUtil.createNode("SubView");
			subView.toXml(nodeSubView);
			nodeSubViews.addChild(nodeSubView);
		}
		
		return nodeSubViews;
	}
	
	public static List<MetaTableSubView> subViewsFromXml(IXmlElement nodeParent) {
		IXmlElement nodeSubViews = nodeParent.getChild("SubViews");
		if (nodeSubViews == null) {
			return null; 
		}
		
		List<IXmlElement> children = XmlUtil.getChildren(nodeSubViews, "SubView");
		List<MetaTableSubView> subViews = new ArrayList<MetaTableSubView>(children.size());
		
		for (IXmlElement nodeSubView : children) {
			// The empty names are overwritten by fromXml from the node's attributes.
			MetaTableSubView subView = new MetaTableSubView("", "");
			subView.fromXml(nodeSubView);
			subViews.add(subView);
		}
		return subViews;
	}
}
