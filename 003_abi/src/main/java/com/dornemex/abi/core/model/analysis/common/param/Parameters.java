/*
 * Keeps named string parameters in insertion order. getNotNullItem looks one up by exact,
 * case-sensitive name and appends a new one with a null value when none matches, so callers can
 * set a value without checking first.
 */
package com.dornemex.abi.core.model.analysis.common.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析模型的运行期参数：按名称保存字符串值，供公式中的参数表达式取值。
 */
public class Parameters {

	private List<Parameter> items = new ArrayList<Parameter>();

	public int getItemCount() {
		return items.size();
	}

	public Parameter getItem(int index) {
		return items.get(index);
	}

	/**
	 * 取指定名称的参数，没有时新建一个（值为null）并加入。
	 */
	public Parameter getNotNullItem(String name) {
		for (Parameter item : items) {
			// Linear scan where the first equal name wins; since only this method adds items,
			// names stay unique.
			if (item.getName().equals(name)) {
				return item;
			}
		}
		Parameter item = new Parameter(name);
		items.add(item);
		return item;
	}

	public static class Parameter {
		private final String name;
		private String value;

		public Parameter(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
