/*
 * Models a warning rule as a name, an ordered list of condition items and an optional
 * post-processing script, and round-trips it through XML. toXml writes a Conditions child with one
 * Item per condition, then an optional PostScript CDATA node, and fromXml reads the same layout
 * back into a new item list. Each item holds at most one condition, whose type attribute selects
 * the subclass on reading; only the custom type is known. Parsed expressions are transient and
 * must be set again through the setters after loading.
 */
package com.dornemex.abi.core.model.analysis.common.brief;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 预警规则：按顺序排列的条件项与后处理脚本。脚本的解析结果（表达式）不保存。
 */
public class WarningRuleDefinition {
	private String name;
	private List<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
	private String postScript;
	/**
	 * Transient: it is neither written by toXml nor read by fromXml, so it is null after loading
	 * until setPostScriptExpr is called.
	 */
	private transient IExpr postScriptExpr;

	public String getName() {
		return name;
	}

	public List<ConditionItem> getConditionItems() {
		return conditionItems;
	}

	public String getPostScript() {
		return postScript;
	}

	public IExpr getPostScriptExpr() {
		return postScriptExpr;
	}

	public void setPostScriptExpr(IExpr postScriptExpr) {
		this.postScriptExpr = postScriptExpr;
	}

	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrNotNull(node, "name", name);
		IXmlElement nodeConditions = XmlUtil.createNode("Conditions");
		for (ConditionItem item : conditionItems) {
			IXmlElement nodeItem = XmlUtil.createNode("Item");
			item.toXml(nodeItem);
			nodeConditions.addChild(nodeItem);
		}
		node.addChild(nodeConditions);
		// A null script produces no PostScript node, which fromXml reads back as null.
		if (postScript != null) {
			IXmlElement nodePostScript = XmlUtil.createNode("PostScript");
			XmlUtil.addCdata(nodePostScript, postScript);
			node.addChild(nodePostScript);
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		name = XmlUtil.readAttrWhenExist(node, "name");
		// A fresh list replaces the old one, so reading into an existing instance never keeps
		// earlier items; a missing Conditions node leaves the list empty.
		conditionItems = new ArrayList<ConditionItem>();
		IXmlElement nodeConditions = XmlUtil.getChild(node, "Conditions");
		if (nodeConditions != null) {
			for (IXmlElement nodeItem : XmlUtil.getChildren(nodeConditions, "Item")) {
				ConditionItem item = new ConditionItem();
				item.fromXml(nodeItem);
				conditionItems.add(item);
			}
		}
		IXmlElement nodePostScript = XmlUtil.getChild(node, "PostScript");
		postScript = nodePostScript == null ? null : XmlUtil.getCdata(nodePostScript);
	}

	public static class ConditionItem {
		private AbstractCondition condition;

		public AbstractCondition getCondition() {
			return condition;
		}

		void toXml(IXmlElement node) {
			// An item without a condition writes an empty Item node, which fromXml reads back as a
			// null condition.
			if (condition != null) {
				IXmlElement nodeCondition = XmlUtil.createNode("Condition");
				XmlUtil.writeAttrNotNull(nodeCondition, "type", condition.getType());
				condition.toXml(nodeCondition);
				node.addChild(nodeCondition);
			}
		}

		void fromXml(IXmlElement node) throws PersistentModelParseException {
			IXmlElement nodeCondition = XmlUtil.getChild(node, "Condition");
			condition = null;
			if (nodeCondition != null) {
				String type = XmlUtil.readAttrWhenExist(nodeCondition, "type");
				// Comparing from the constant side sends a null type into the exception branch
				// instead of failing on null.
				if (CustomCondition.TYPE.equals(type)) {
					condition = new CustomCondition();
				} else {
					throw new PersistentModelParseException("Unknown condition type: " + type);
				}
				condition.fromXml(nodeCondition);
			}
		}
	}

	public abstract static class AbstractCondition {
		abstract String getType();

		abstract void toXml(IXmlElement node);

		abstract void fromXml(IXmlElement node);
	}

	/**
	 * 自定义条件：脚本中以 VALUE 表示被判断的值。
	 */
	public static class CustomCondition extends AbstractCondition {
		static final String TYPE = "custom";

		private String conditionScript;
		private transient IExpr conditionExpr;

		public String getConditionScript() {
			return conditionScript;
		}

		public IExpr getConditionExpr() {
			return conditionExpr;
		}

		public void setConditionExpr(IExpr conditionExpr) {
			this.conditionExpr = conditionExpr;
		}

		@Override
		String getType() {
			return TYPE;
		}

		@Override
		void toXml(IXmlElement node) {
			if (conditionScript != null) {
				XmlUtil.addCdata(node, conditionScript);
			}
		}

		@Override
		void fromXml(IXmlElement node) {
			conditionScript = XmlUtil.getCdata(node);
		}
	}

	public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractCondition> {
		@Override
		protected AbstractCondition decode(Json json) {
			// The decoder chooses the subclass by whether conditionScript is present, since that
			// is the only field CustomCondition declares; any other shape throws.
			if (json.hasAttr("conditionScript")) {
				return fromJson(json, CustomCondition.class);
			} else {
				throw new RuntimeException("Unknown warning rule condition.");
			}
		}
	}
}
