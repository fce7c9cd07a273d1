package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.II18nContext;

/**
 * 公式执行上下文：为字段引用、变量以及依赖上下文的函数提供取值。
 */
public interface IExecuteContext {

	/**
	 * 取得表达式在当前上下文中的值，如字段引用取当前行的值。
	 */
	Object getValue(IExpr expr) throws ExecuteException;

	/**
	 * 国际化上下文，可为空。
	 */
	II18nContext getI18nContext();
}
