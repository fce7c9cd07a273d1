/*
 * Double-dispatch base for walking formula trees: each node's accept calls the visit overload for
 * its own class. The default overloads send string, number and TRUE/FALSE/NULL literals to
 * visitConstExpr, and send unary minus, functions and binary operators to visitOpExpr. Subclasses
 * must supply the four abstract methods and may override any specific overload to treat one node
 * kind differently, leaving the rest on the shared path. R is the result of each visit, and C is
 * passed unchanged through every call.
 */
package com.dornemex.abi.common.grammar.expr.visitor;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractDulisticOpExpr;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.ConstanceExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.NegativeExpr;
import com.dornemex.abi.common.grammar.expr.NumberExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.StringExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;

/**
 * 表达式树的访问者。常量默认交给 {@link #visitConstExpr}，运算与函数默认交给 {@link #visitOpExpr}。
 *
 * @param <R> 访问结果类型
 * @param <C> 访问时传递的上下文类型
 */
public abstract class AbstractExprVisitor<R, C> {

	public abstract R visit(RefExpr expr, C context) throws ExecuteException;

	public abstract R visit(VariantExpr expr, C context) throws ExecuteException;

	/**
	 * Receives every literal node, so one implementation covers StringExpr, NumberExpr and
	 * ConstanceExpr unless their overloads are overridden.
	 */
	public abstract R visitConstExpr(IExpr expr, C context) throws ExecuteException;

	/**
	 * Also reached directly from AbstractOpExpr.accept, so an operator node that does not override
	 * accept arrives here without passing through a specific overload.
	 */
	public abstract R visitOpExpr(AbstractOpExpr expr, C context) throws ExecuteException;

	public R visit(StringExpr expr, C context) throws ExecuteException {
		return visitConstExpr(expr, context);
	}

	public R visit(NumberExpr expr, C context) throws ExecuteException {
		return visitConstExpr(expr, context);
	}

	public R visit(ConstanceExpr expr, C context) throws ExecuteException {
		return visitConstExpr(expr, context);
	}

	/**
	 * NegativeExpr overrides accept to land here, so overriding this method alone changes how
	 * unary minus is visited.
	 */
	public R visit(NegativeExpr expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractFunctionExpr expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpPlus expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpMinus expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpMultiply expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpDivide expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpEqual expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpNotEqual expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpLess expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpLessEqual expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpLarger expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}

	public R visit(AbstractDulisticOpExpr.OpLargerEqual expr, C context) throws ExecuteException {
		return visitOpExpr(expr, context);
	}
}
