/*
 * Binary operator nodes whose two operands are stored as sub-expressions in left, right order.
 * Each operator supplies its text and priority, and encode uses the priority to wrap only the
 * operands that need parentheses. Arithmetic operators share a base that evaluates both sides,
 * converts them to BigDecimal and yields null if either is null. Comparison operators share a base
 * that hands the raw values to ValueUtil.compare. Plus and minus override execution to handle
 * strings and Calendar dates before falling back to the numeric rules.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

/**
 * 二元运算：算术运算 + - * / 与比较运算 = &lt;&gt; &lt; &lt;= &gt; &gt;=。
 */
public abstract class AbstractDulisticOpExpr extends AbstractOpExpr {

	/**
	 * Milliseconds in a 24-hour day, used to turn day counts into time spans and back;
	 * daylight-saving shifts are not taken into account.
	 */
	private static final long MILLIS_OF_DAY = 24L * 60 * 60 * 1000;

	protected AbstractDulisticOpExpr(IExpr left, IExpr right) {
		setSubExprs(new IExpr[] { left, right });
	}

	/**
	 * 运算符文本，如 "+"、"&lt;&gt;"。
	 */
	public abstract String getOperator();

	/**
	 * 运算优先级：比较为1，加减为2，乘除为3。
	 */
	public abstract int getPriority();

	protected IExpr left() {
		return getSubExprs()[0];
	}

	protected IExpr right() {
		return getSubExprs()[1];
	}

	@Override
	public String encode() {
		return encodeOperand(left(), false) + " " + getOperator() + " " + encodeOperand(right(), true);
	}

	/**
	 * A left operand gets parentheses only when it binds looser; a right operand also gets them at
	 * equal priority, since the parser groups equal priorities to the left. Example: (a-b)-c
	 * encodes as "a - b - c", a-(b-c) as "a - (b - c)", and (a+b)*c as "(a + b) * c".
	 */
	private String encodeOperand(IExpr expr, boolean isRight) {
		String text = expr.encode();
		if (expr instanceof AbstractDulisticOpExpr) {
			int p = ((AbstractDulisticOpExpr) expr).getPriority();
			if (p < getPriority() || isRight && p == getPriority()) {
				return "(" + text + ")";
			}
		}
		return text;
	}

	private static boolean isDateType(int dataType) {
		return dataType >= 3 && dataType <= 5;
	}

	/**
	 * 算术运算的基类，任一操作数为空时结果为空。
	 */
	private abstract static class AbstractArithmeticOp extends AbstractDulisticOpExpr {

		AbstractArithmeticOp(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public int getReturnDataType() {
			// Base return type for all arithmetic; plus and minus override it for strings and
			// dates.
			return 2;
		}

		@Override
		public int getPriority() {
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// Both operands are evaluated and converted before the null check, so a conversion
			// error on either side propagates even if the other side is null.
			BigDecimal l = ValueUtil.toNumber(left().execute(ctx), left());
			BigDecimal r = ValueUtil.toNumber(right().execute(ctx), right());
			if (l == null || r == null) {
				return null;
			}
			return calculate(l, r);
		}

		protected abstract BigDecimal calculate(BigDecimal l, BigDecimal r);
	}

	/**
	 * 加法。有字符串操作数时为字符串连接（空值按空串）；日期加数字为加天数；否则为数字相加。
	 */
	public static class OpPlus extends AbstractArithmeticOp {

		public OpPlus(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "+";
		}

		@Override
		public int getReturnDataType() {
			int l = left().getReturnDataType();
			int r = right().getReturnDataType();
			if (l == 1 || r == 1) {
				return 1;
			}
			// A date plus a known non-date keeps the date's own code, e.g. 4 plus 2 gives 4; when
			// the other side is unknown (0) or also a date, the result falls to 2.
			if (isDateType(l) && r != 0 && !isDateType(r)) {
				return l;
			}
			if (isDateType(r) && l != 0 && !isDateType(l)) {
				return r;
			}
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Object lv = left().execute(ctx);
			Object rv = right().execute(ctx);
			// When the static type is not 1, a String on the right with a Number on the left skips
			// concatenation and goes on to numeric conversion.
			if (getReturnDataType() == 1 || lv instanceof String || rv instanceof String && !(lv instanceof Number)) {
				// Both null gives null, not an empty string.
				if (lv == null && rv == null) {
					return null;
				}
				String ls = lv == null ? "" : ValueUtil.toStr(lv);
				String rs = rv == null ? "" : ValueUtil.toStr(rv);
				return ls + rs;
			}
			if (lv instanceof Calendar || rv instanceof Calendar) {
				// The Calendar side is the date and the other side is the day count, in either
				// order, so 3 + date also adds days.
				return addDays(lv instanceof Calendar ? lv : rv, lv instanceof Calendar ? rv : lv);
			}
			BigDecimal l = ValueUtil.toNumber(lv, left());
			BigDecimal r = ValueUtil.toNumber(rv, right());
			if (l == null || r == null) {
				return null;
			}
			return l.add(r);
		}

		/**
		 * Fractional days are kept to the millisecond, e.g. 1.5 days adds 129600000 ms; longValue
		 * drops anything finer.
		 */
		private Object addDays(Object date, Object days) throws ExecuteException {
			BigDecimal d = ValueUtil.toNumber(days, this);
			if (date == null || d == null) {
				return null;
			}
			Calendar c = ValueUtil.toCalendar(date, this);
			c.setTimeInMillis(c.getTimeInMillis() + d.multiply(BigDecimal.valueOf(MILLIS_OF_DAY)).longValue());
			return c;
		}

		@Override
		protected BigDecimal calculate(BigDecimal l, BigDecimal r) {
			return l.add(r);
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	/**
	 * 减法。日期减日期为相差天数，日期减数字为减天数。
	 */
	public static class OpMinus extends AbstractArithmeticOp {

		public OpMinus(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "-";
		}

		@Override
		public int getReturnDataType() {
			int l = left().getReturnDataType();
			int r = right().getReturnDataType();
			// A date minus a known non-date keeps the date's code; date minus date, whose result
			// is a day count, falls to 2.
			if (isDateType(l) && r != 0 && !isDateType(r)) {
				return l;
			}
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Object lv = left().execute(ctx);
			Object rv = right().execute(ctx);
			// Unlike plus, any null operand makes the result null before type dispatch.
			if (lv == null || rv == null) {
				return null;
			}
			// Only a Calendar on the left means date arithmetic; a number minus a date goes to
			// numeric conversion.
			if (lv instanceof Calendar) {
				Calendar c = ValueUtil.toCalendar(lv, left());
				if (rv instanceof Calendar) {
					long diff = c.getTimeInMillis() - ((Calendar) rv).getTimeInMillis();
					// Difference in days, possibly fractional: 36 hours apart gives 1.5, and a
					// later right side gives a negative value.
					return BigDecimal.valueOf(diff).divide(BigDecimal.valueOf(MILLIS_OF_DAY), MathContext.DECIMAL64);
				}
				BigDecimal d = ValueUtil.toNumber(rv, right());
				c.setTimeInMillis(c.getTimeInMillis() - d.multiply(BigDecimal.valueOf(MILLIS_OF_DAY)).longValue());
				return c;
			}
			// Non-date operands take the shared numeric path, where super.execute evaluates both
			// operands a second time before subtracting.
			return super.execute(ctx);
		}

		@Override
		protected BigDecimal calculate(BigDecimal l, BigDecimal r) {
			return l.subtract(r);
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	public static class OpMultiply extends AbstractArithmeticOp {

		public OpMultiply(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "*";
		}

		@Override
		public int getPriority() {
			return 3;
		}

		@Override
		protected BigDecimal calculate(BigDecimal l, BigDecimal r) {
			return l.multiply(r);
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	/**
	 * 除法，除数为零时结果为空。
	 */
	public static class OpDivide extends AbstractArithmeticOp {

		public OpDivide(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "/";
		}

		@Override
		public int getPriority() {
			return 3;
		}

		@Override
		protected BigDecimal calculate(BigDecimal l, BigDecimal r) {
			// Nonzero divisors give a quotient rounded to 34 significant digits, e.g. 1/3 gives 0.
			// followed by 34 threes.
			if (r.signum() == 0) {
				return null;
			}
			return l.divide(r, MathContext.DECIMAL128);
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	/**
	 * 比较运算的基类，结果为布尔。
	 */
	private abstract static class AbstractCompareOp extends AbstractDulisticOpExpr {

		AbstractCompareOp(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public int getReturnDataType() {
			return 6;
		}

		@Override
		public int getPriority() {
			return 1;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// Both sides are evaluated in order and the raw values compared without prior
			// conversion.
			Object lv = left().execute(ctx);
			Object rv = right().execute(ctx);
			return judge(lv, rv);
		}

		protected abstract boolean judge(Object lv, Object rv);
	}

	/**
	 * 等于：两边都为空时相等，只有一边为空时不等。
	 */
	public static class OpEqual extends AbstractCompareOp {

		public OpEqual(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "=";
		}

		@Override
		protected boolean judge(Object lv, Object rv) {
			if (lv == null || rv == null) {
				return lv == null && rv == null;
			}
			return ValueUtil.compare(lv, rv) == 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	public static class OpNotEqual extends AbstractCompareOp {

		public OpNotEqual(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "<>";
		}

		@Override
		protected boolean judge(Object lv, Object rv) {
			if (lv == null || rv == null) {
				// Mirror of OpEqual: exactly one null side counts as unequal, two nulls as equal.
				return !(lv == null && rv == null);
			}
			return ValueUtil.compare(lv, rv) != 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	/**
	 * 大小比较的基类，有空值时为false。
	 */
	private abstract static class AbstractOrderOp extends AbstractCompareOp {

		AbstractOrderOp(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		protected boolean judge(Object lv, Object rv) {
			// When compare gives null every ordering operator yields false, so "a < b" and "a >=
			// b" can both be false.
			Integer c = ValueUtil.compare(lv, rv);
			return c != null && accept(c);
		}

		protected abstract boolean accept(int compared);
	}

	public static class OpLess extends AbstractOrderOp {

		public OpLess(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "<";
		}

		@Override
		protected boolean accept(int compared) {
			return compared < 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	public static class OpLessEqual extends AbstractOrderOp {

		public OpLessEqual(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return "<=";
		}

		@Override
		protected boolean accept(int compared) {
			return compared <= 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	public static class OpLarger extends AbstractOrderOp {

		public OpLarger(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return ">";
		}

		@Override
		protected boolean accept(int compared) {
			return compared > 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}

	public static class OpLargerEqual extends AbstractOrderOp {

		public OpLargerEqual(IExpr left, IExpr right) {
			super(left, right);
		}

		@Override
		public String getOperator() {
			return ">=";
		}

		@Override
		protected boolean accept(int compared) {
			return compared >= 0;
		}

		@Override
		public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
			return visitor.visit(this, context);
		}
	}
}
