/*
 * Base for functions that use a total value; it only passes its name to the superclass.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.func.AbstractWithTotalFunctionExpr;

/**
 * 带合计值计算函数抽象依赖类。
 */
public abstract class AbstractWithTotalFunction extends
	AbstractWithTotalFunctionExpr {
	
	public AbstractWithTotalFunction(String name) {
		super(name);
	}


}
