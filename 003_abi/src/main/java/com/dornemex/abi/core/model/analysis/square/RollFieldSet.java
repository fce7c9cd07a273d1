/*
 * Holds a field set whose fields sit in position-matched pairs with optional roll-in state items,
 * and persists both into one sequence of Item nodes. Each RollInStateItem keeps parallel lists of
 * formula strings and display texts, plus a flag for parent-child next-level lookup. It lazily
 * decodes its last formula into prepared filter values through FilterPreparedValueGainer. The
 * outer class reads, writes and copies fields and states together. Where the two lists differ in
 * length, field-less Items may appear only at the tail, and states are kept only as an unbroken
 * run from the start.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 卷入-字段集<br>
 * 把其它字段集卷入本字段集<br>
 * 包含“边收边算”<br>
 */
public class RollFieldSet extends AbstractFieldSet {

	/**
	 * One roll-in state, serialized as State children of its Item node. values and texts are
	 * parallel lists, so index i of one matches index i of the other.
	 */
	public static class RollInStateItem {
		private List<String> values; // 计算公式的字符串形式
		private List<String> texts; // 对用户展示的文本

		/**
		 * Nullable; a null value reads as false through isPcdNextLevel, and fromXml only sets it
		 * when the attribute is present.
		 */
		private Boolean pcdNextLevel; // 是否按“层次维度”的下级成员来取值

		/**
		 * 选中值
		 */
		private transient List<String> _parsed;

		/**
		 * 获取条件值
		 */
		public List<String> getParsedValue(AnalyticalField field, II18nContext i18nCtx) {
			// The decoded result is cached per instance; fromXml resets the cache so reloaded
			// values are decoded again. A copy starts with an empty cache.
			if (_parsed == null)
				_parsed = decode(field, i18nCtx);
			return _parsed;
		}

		public void toXml(IXmlElement nodeParent) {
			// Writes one State per formula and reads texts at the same index, so texts must hold
			// at least as many entries as values.
			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i);
				String text = texts.get(i);

				IXmlElement nodeState = XmlUtil.createNode("State");
				XmlUtil.writeAttrWhenExist(nodeState, "text", text);

				IXmlElement nodeValue = XmlUtil.createNode("Value");
				XmlUtil.addCdata(nodeValue, value);
				nodeState.addChild(nodeValue);

				nodeParent.addChild(nodeState);
			}
			// The flag goes on the parent Item node, not on each State, and is written only when
			// true; fromXml reads it back from the same place.
			if (isPcdNextLevel()) {
				nodeParent.setAttribute("pcdNextLevel", "true");
			}
		}

		public boolean fromXml(IXmlElement nodeParent) throws PersistentModelParseException {
			List<IXmlElement> stateNodes = XmlUtil.getChildren(nodeParent, "State");
			// An Item without State children yields false and leaves this instance unfilled;
			// RollFieldSet.fromXml treats that as the end of the state run.
			if (stateNodes == null || stateNodes.size() == 0) {
				return false;
			}

			values = new ArrayList<String>(stateNodes.size());
			texts = new ArrayList<String>(stateNodes.size());
			for (int i = 0; i < stateNodes.size(); i++) {
				IXmlElement nodeState = stateNodes.get(i);
				texts.add(XmlUtil.readAttrWhenExist(nodeState, "text"));

				IXmlElement nodeValue;
				try {
					// A State without a Value child is rejected as a parse error rather than
					// stored as an empty formula.
					nodeValue = XmlUtil.getChildNotNull(nodeState, "Value");
				} catch (XmlUtil.NullException ex) {
					throw new PersistentModelParseException(ex);
				}
				values.add(XmlUtil.getCdata(nodeValue));
			}

			String nextLevel = nodeParent.getAttribute("pcdNextLevel");
			if (nextLevel != null)
				pcdNextLevel = Boolean.parseBoolean(nextLevel);
			_parsed = null;
			return true;
		}

		public RollInStateItem copy() {
			RollInStateItem inst = new RollInStateItem();
			// Both lists are shared with the copy rather than rebuilt. This depends on neither
			// instance changing them afterwards.
			inst.values = values;// 不需要重建，只读
			inst.texts = texts;
			inst.pcdNextLevel = pcdNextLevel;
			return inst;
		}

		public boolean isPcdNextLevel() {
			return pcdNextLevel == null ? false : pcdNextLevel;
		}

		private List<String> decode(AnalyticalField field, II18nContext i18nCtx) {
			// Tree lookup is used only when the flag is set and the field really is a parent-child
			// dimension. Otherwise the flag is ignored.
			boolean isPcdNextLevel = isPcdNextLevel() && field.isParentChildDimension();
			// Only the last formula is decoded; earlier entries and the texts are kept only for
			// persistence and display. With no values, null is passed to the decoder.
			String lastValue = (values == null || values.size() == 0) ? null : values.get(values.size() - 1);
			List<ExecutableValue> list = ExecutableValueCoder.decodeComplexValue(lastValue);

			FilterPreparedValueGainer.GainerPeers gainerPeer = new FilterPreparedValueGainer.GainerPeers(field, i18nCtx);
			gainerPeer.setAppointedAsTree(isPcdNextLevel);
			for (ExecutableValue ev : list) {
				Object value = ev.getOriginalValue();
				if (isPcdNextLevel)
					value = ParentChildDimensionMember.createSearchingKey(value);
				gainerPeer.gain(value);
			}
			List<String> values = gainerPeer.getAllPreparedValue();
			return values;
		}
	}

	/**
	 * Aligned by index with the fields. It may contain null entries, for example after copy, and a
	 * null marks the end of the usable states.
	 */
	private List<RollInStateItem> state; // 边收边算状态机

	public int getStateItemCount() {
		// Counts only the leading non-null items. For [a, b, null, d] the result is 2, and d is
		// never reached.
		int count = 0;
		if (state != null) {
			for (RollInStateItem stateItem : state) {
				if (stateItem == null)
					break;
				count++;
			}
		}
		return count;
	}

	public RollInStateItem getStateItem(int idx) {
		// Returns null for any index past the list, so callers can walk up to the field count
		// without checking the state length.
		if (state != null && idx < state.size()) {
			return state.get(idx);
		}
		return null;
	}

	public void clearAllState() {
		state = null;
	}

	@Override
	public void toXml(IXmlElement node) {
		// Writes max(state count, field count) Items. With 3 fields and 2 states, Items 0 and 1
		// hold a Field and a State, and Item 2 holds only a Field.
		int c = Math.max(getStateItemCount(), getFieldCount());
		for (int i = 0; i < c; i++) {
			IXmlElement nodeItem = XmlUtil.createNode("Item");

			// 字段部分
			if (i < getFieldCount()) {// state和fields可能长度不一致
				AnalyticalField field = getField(i);
				IXmlElement nodeField = XmlUtil.createNode("Field");
				field.toXml(nodeField);
				nodeItem.addChild(nodeField);
			}

			// 自由度状态机
			RollInStateItem stateItem = getStateItem(i);
			if (stateItem != null) {
				stateItem.toXml(nodeItem);
			}

			node.addChild(nodeItem);
		}
	}

	@Override
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		List<AnalyticalField> fieldList = new ArrayList<AnalyticalField>();
		List<RollInStateItem> stateList = new ArrayList<RollInStateItem>();

		if (node != null) {
			// Once an Item without a Field is seen, every later Item must also lack one; otherwise
			// parsing fails. This mirrors toXml, which emits field-less Items only after the last
			// field.
			boolean isFieldOver = false;
			boolean isStateGoOn = true; // 状态从若干非空位置截止
			List<IXmlElement> children = XmlUtil.getChildren(node, "Item");
			for (IXmlElement nodeChild : children) {
				// 字段
				IXmlElement nodeField = nodeChild.getChild("Field");
				if (nodeField == null) {
					isFieldOver = true;
				} else {
					if (isFieldOver)
						throw new PersistentModelParseException("<Item> must be with <Field>, just last one can be excepted.");
					AnalyticalField field = new AnalyticalField();
					field.fromXml(nodeField);
					fieldList.add(field);
				}

				// 状态机
				if (isStateGoOn) {
					RollInStateItem state = new RollInStateItem();
					if (state.fromXml(nodeChild)) {
						stateList.add(state);
					} else {
						// States after the first Item that has no State are skipped even if
						// present, so the result is always a gap-free run from index 0.
						isStateGoOn = false; // 即使从此处截止，整个文档合理时，也只能后面的状态为空
					}
				}
			}
		}

		// Both lists are replaced outright, so fields or states from before the call do not
		// survive.
		setFields(fieldList);
		this.state = stateList;
	}

	public RollFieldSet copy() {
		List<AnalyticalField> fieldList = new ArrayList<AnalyticalField>();
		List<RollInStateItem> stateList = new ArrayList<RollInStateItem>();
		// Loops up to the longer length, but only the leading non-null states are counted. Past
		// the old state list, getStateItem gives null, so the copy's state list is padded with
		// nulls. With 3 fields and 1 state, the copy holds [s, null, null], and its
		// getStateItemCount is still 1.
		int c = Math.max(getStateItemCount(), getFieldCount());
		for (int i = 0; i < c; i++) {
			if (i < getFieldCount()) {
				AnalyticalField field = getField(i);
				fieldList.add(field.copy());
			}

			RollInStateItem stateItem = getStateItem(i); // 这里允许创建不成对的同位置自由度内容
			stateList.add(stateItem == null ? null : stateItem.copy());
		}

		RollFieldSet inst = new RollFieldSet();
		inst.setFields(fieldList);
		inst.state = stateList;
		return inst;
	}

}
