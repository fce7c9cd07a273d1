/*
 * Holds function prototypes keyed by lower-cased name, so registering "Sum" and searching "SUM"
 * reach the same entry.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 函数提供者：按名称（不区分大小写）登记和查找函数原型。
 */
public class FunctionProvider {

	private final Map<String, AbstractFunctionExpr> _functions = new HashMap<String, AbstractFunctionExpr>();

	/**
	 * 登记函数原型；同名的后登记者覆盖先登记者。
	 */
	public void regist(AbstractFunctionExpr function) {
		_functions.put(toKey(function.getName()), function);
	}

	/**
	 * 查找函数原型，找不到返回null。
	 */
	public AbstractFunctionExpr search(String functionName) {
		if (functionName == null) {
			return null;
		}
		return _functions.get(toKey(functionName));
	}

	private static String toKey(String name) {
		// A fixed English locale keeps the case folding independent of the default locale, so keys
		// match on every machine.
		return name.toLowerCase(Locale.ENGLISH);
	}
}
