/*
 * Holds one conditional-format rule as settable properties and can produce an independent copy of
 * it.
 */
package com.dornemex.abi.core.condition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 条件格式的一条规则：运算符、比较值（区间时另有结束值）及命中时应用的样式
 */
public class ConditionalRule {

	private String id;
	/** 运算符 */
	private OperatorEnum operator;
	/** 比较值；列表运算符时为多个值 */
	private String value;
	/** 区间运算符的结束值 */
	private String valueEnd;
	/** 命中时应用的样式（样式名到值） */
	private Map<String, String> style;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public OperatorEnum getOperator() {
		return operator;
	}

	public void setOperator(OperatorEnum operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueEnd() {
		return valueEnd;
	}

	public void setValueEnd(String valueEnd) {
		this.valueEnd = valueEnd;
	}

	public Map<String, String> getStyle() {
		return style;
	}

	public void setStyle(Map<String, String> style) {
		this.style = style;
	}

	/**
	 * 深拷贝
	 */
	public ConditionalRule copy() {
		// Strings and the enum are immutable, so sharing them is enough; only the style map needs
		// a new instance for the copy to be independent.
		ConditionalRule c = new ConditionalRule();
		c.id = this.id;
		c.operator = this.operator;
		c.value = this.value;
		c.valueEnd = this.valueEnd;
		// A null style stays null in the copy; a non-null one is copied into a LinkedHashMap,
		// which keeps its entry order.
		if (this.style != null) {
			c.style = new LinkedHashMap<String, String>(this.style);
		}
		return c;
	}
}
