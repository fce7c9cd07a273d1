package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.meta.view.AbstractViewItem;
import com.dornemex.abi.core.model.meta.view.MetaTableSubView;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型表：字段、父子维度与表内视图（子视图、字段分组）。
 */
public class MetaTable {
	private String name;
	private String displayName;
	private String parentName;
	/**
	 * Starts empty rather than null, so toXml always has a Fields node to write; the other lists
	 * stay null until they are set.
	 */
	private List<MetaField> fields = new ArrayList<MetaField>();
	private List<ParentChildDimension> parentChildDimensions;
	private List<MetaTableSubView> subViews;
	private List<AbstractViewItem> viewItems;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public List<MetaField> getFields() {
		return fields;
	}

	public void setFields(List<MetaField> fields) {
		this.fields = fields;
	}

	public List<ParentChildDimension> getParentChildDimensions() {
		return parentChildDimensions;
	}

	public void setParentChildDimensions(List<ParentChildDimension> parentChildDimensions) {
		this.parentChildDimensions = parentChildDimensions;
	}

	public ParentChildDimension searchParentChildDimension(String name) {
		// A linear search by exact name: a null name or no dimensions gives null, and if names
		// repeat, the first match wins.
		if (parentChildDimensions != null && name != null) {
			for (ParentChildDimension pcd : parentChildDimensions) {
				if (name.equals(pcd.getName())) {
					return pcd;
				}
			}
		}
		return null;
	}

	public List<MetaTableSubView> getSubViews() {
		return subViews;
	}

	public void setSubViews(List<MetaTableSubView> subViews) {
		this.subViews = subViews;
	}

	public List<AbstractViewItem> getViewItems() {
		return viewItems;
	}

	public void setViewItems(List<AbstractViewItem> viewItems) {
		this.viewItems = viewItems;
	}

	/**
	 * 让每个字段指回本表（字段全名要用到表名）。
	 */
	public void fixMetaFieldOwner() {
		// Also re-owns fields that still point at another table, since setMetaTable overwrites the
		// old link.
		for (MetaField field : fields) {
			field.setMetaTable(this);
		}
	}

	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "name", name);
		XmlUtil.writeAttrWhenExist(node, "displayName", displayName);
		XmlUtil.writeAttrWhenExist(node, "parentName", parentName);

		// The Fields node is always written, even when the list is empty.
		IXmlElement nodeFields = XmlUtil.createNode("Fields");
		for (MetaField field : fields) {
			IXmlElement nodeField = XmlUtil.createNode("Field");
			field.toXml(nodeField);
			nodeFields.addChild(nodeField);
		}
		node.addChild(nodeFields);

		// Each optional section is written only when its list is non-null, so a null list writes
		// nothing while an empty list writes an empty container.
		if (parentChildDimensions != null) {
			IXmlElement nodePcds = XmlUtil.createNode("ParentChildDimensions");
			for (ParentChildDimension pcd : parentChildDimensions) {
				IXmlElement nodePcd = XmlUtil.createNode("Item");
				pcd.toXml(nodePcd);
				nodePcds.addChild(nodePcd);
			}
			node.addChild(nodePcds);
		}
		if (subViews != null) {
			node.addChild(MetaTableSubView.subViewsToXml(subViews));
		}
		if (viewItems != null) {
			node.addChild(AbstractViewItem.itemsToXml(viewItems));
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		name = XmlUtil.readAttrWhenExist(node, "name");
		displayName = XmlUtil.readAttrWhenExist(node, "displayName");
		parentName = XmlUtil.readAttrWhenExist(node, "parentName");

		// Every part is reset, so reading into an instance that was used before keeps none of its
		// earlier fields or dimensions.
		fields = new ArrayList<MetaField>();
		IXmlElement nodeFields = XmlUtil.getChild(node, "Fields");
		if (nodeFields != null) {
			for (IXmlElement nodeField : XmlUtil.getChildren(nodeFields, "Field")) {
				MetaField field = new MetaField();
				field.fromXml(nodeField);
				fields.add(field);
			}
		}

		parentChildDimensions = null;
		IXmlElement nodePcds = XmlUtil.getChild(node, "ParentChildDimensions");
		if (nodePcds != null) {
			parentChildDimensions = new ArrayList<ParentChildDimension>();
			for (IXmlElement nodePcd : XmlUtil.getChildren(nodePcds, "Item")) {
				ParentChildDimension pcd = new ParentChildDimension();
				pcd.fromXml(nodePcd);
				parentChildDimensions.add(pcd);
			}
		}
		subViews = MetaTableSubView.subViewsFromXml(node);
		viewItems = AbstractViewItem.itemsFromXml(node);
		// Must come last, after the fields are built, so that each field's getFullName uses the
		// name read above.
		fixMetaFieldOwner();
	}
}
