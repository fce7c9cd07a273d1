/*
 * Field reference leaf: execute hands the node itself to the context's getValue, which can read
 * the name and the external flag to find the value, and encode rebuilds [name] or @{name} from
 * that flag.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

/**
 * 字段引用：公式中写作 [字段名]，对外部字段的引用写作 @{字段名}。值由执行上下文提供。
 */
public class RefExpr extends AbstractExpr {

	private final String _name;
	private final boolean _external;
	/**
	 * Starts as 0 (unknown) and changes only through setReturnDataType, so the reported type is
	 * whatever the code that resolves the field sets.
	 */
	private int _returnDataType;

	public RefExpr(String name, boolean external) {
		_name = name;
		_external = external;
	}

	public String getName() {
		return _name;
	}

	/**
	 * 是否以 @{} 形式引用外部字段。
	 */
	public boolean isExternal() {
		return _external;
	}

	@Override
	public int getReturnDataType() {
		return _returnDataType;
	}

	public void setReturnDataType(int returnDataType) {
		_returnDataType = returnDataType;
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	@Override
	public String encode() {
		return _external ? "@{" + _name + "}" : "[" + _name + "]";
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
