/*
 * Holds a brief output's name, its ordered dimension and measure pickers, and its post-script, and
 * writes them to and reads them from XML. Each picker is stored as an Item element whose type
 * attribute holds the enum name; reading picks the concrete class from that name before the picker
 * reads its own content. The parsed script expressions are transient and are never written, so
 * after fromXml they are null until the setters fill them. JsonDecoder rebuilds pickers from JSON.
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
 * 简要输出：按维度、度量的顺序各有一个取数器，选出结果中的行，再由后处理脚本生成展示文字。
 * 脚本的解析结果（表达式）不保存。
 */
public class BriefOutputDefinition {
	private String name;
	private List<AbstractPicker> dimensionPickers = new ArrayList<AbstractPicker>();
	private List<AbstractPicker> measurePickers = new ArrayList<AbstractPicker>();
	private String postScript;
	/**
	 * Transient, and not written by toXml.
	 */
	private transient IExpr postScriptExpr;

	public String getName() {
		return name;
	}

	/**
	 * 第i个取数器对应结果的第i个维度，缺少的视为全取。
	 */
	public List<AbstractPicker> getDimensionPickers() {
		return dimensionPickers;
	}

	/**
	 * 第i个取数器对应结果的第i个度量，缺少的视为全取。
	 */
	public List<AbstractPicker> getMeasurePickers() {
		return measurePickers;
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
		node.addChild(pickersToXml("Dimensions", dimensionPickers));
		node.addChild(pickersToXml("Measures", measurePickers));
		// The PostScript element is written only when a script exists; fromXml turns its absence
		// back into null.
		if (postScript != null) {
			IXmlElement nodePostScript = XmlUtil.createNode("PostScript");
			XmlUtil.addCdata(nodePostScript, postScript);
			node.addChild(nodePostScript);
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		// Every field is overwritten, so reading into a used instance replaces its pickers instead
		// of adding to them.
		name = XmlUtil.readAttrWhenExist(node, "name");
		dimensionPickers = pickersFromXml(XmlUtil.getChild(node, "Dimensions"));
		measurePickers = pickersFromXml(XmlUtil.getChild(node, "Measures"));
		IXmlElement nodePostScript = XmlUtil.getChild(node, "PostScript");
		postScript = nodePostScript == null ? null : XmlUtil.getCdata(nodePostScript);
	}

	private static IXmlElement pickersToXml(String tag, List<AbstractPicker> pickers) {
		IXmlElement nodePickers = XmlUtil.createNode(tag);
		for (AbstractPicker picker : pickers) {
			IXmlElement nodeItem = XmlUtil.createNode("Item");
			XmlUtil.writeAttrNotNull(nodeItem, "type", picker.getType().name());
			// The type attribute is written before the picker's own content so that reading can
			// choose the class first.
			picker.toXml(nodeItem);
			nodePickers.addChild(nodeItem);
		}
		return nodePickers;
	}

	private static List<AbstractPicker> pickersFromXml(IXmlElement nodePickers) throws PersistentModelParseException {
		List<AbstractPicker> pickers = new ArrayList<AbstractPicker>();
		if (nodePickers == null) {
			// A missing container gives an empty list rather than null.
			return pickers;
		}
		for (IXmlElement nodeItem : XmlUtil.getChildren(nodePickers, "Item")) {
			String type = XmlUtil.readAttrWhenExist(nodeItem, "type");
			AbstractPicker picker;
			if (PickerType.CONDITION.name().equals(type)) {
				picker = new ConditionPicker();
			} else if (PickerType.ALL.name().equals(type)) {
				picker = new AllPicker();
			} else {
				// An unknown or missing type fails the whole parse instead of skipping the item.
				throw new PersistentModelParseException("Unknown brief output picker type: " + type);
			}
			picker.fromXml(nodeItem);
			pickers.add(picker);
		}
		return pickers;
	}

	public enum PickerType {
		/**
		 * 全部取
		 */
		ALL,
		/**
		 * 按条件取，条件脚本中以 VALUE 表示被判断的值
		 */
		CONDITION
	}

	public abstract static class AbstractPicker {
		public abstract PickerType getType();

		/**
		 * Adds no content by default; AllPicker relies on this.
		 */
		void toXml(IXmlElement node) {
		}

		void fromXml(IXmlElement node) {
		}
	}

	public static class AllPicker extends AbstractPicker {
		@Override
		public PickerType getType() {
			return PickerType.ALL;
		}
	}

	public static class ConditionPicker extends AbstractPicker {
		private String conditionScript;
		private transient IExpr conditionExpr;

		@Override
		public PickerType getType() {
			return PickerType.CONDITION;
		}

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
		void toXml(IXmlElement node) {
			if (conditionScript != null) {
				// The script is the CDATA of the Item element itself; a null script writes
				// nothing.
				XmlUtil.addCdata(node, conditionScript);
			}
		}

		@Override
		void fromXml(IXmlElement node) {
			conditionScript = XmlUtil.getCdata(node);
		}
	}

	public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractPicker> {
		@Override
		protected AbstractPicker decode(Json json) {
			// The class is chosen by whether a conditionScript attribute is present; any object
			// without it becomes an AllPicker.
			if (json.hasAttr("conditionScript")) {
				return fromJson(json, ConditionPicker.class);
			} else {
				return fromJson(json, AllPicker.class);
			}
		}
	}
}
