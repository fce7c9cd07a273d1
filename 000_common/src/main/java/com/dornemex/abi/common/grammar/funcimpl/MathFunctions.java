/*
 * Implements the numeric functions of the formula language and adds them to a FunctionProvider
 * through regist. The transcendental functions are built from two generic classes, Unary and
 * Binary, which wrap a double operator and pass its result through toResult. ABS, SIGN, INT, ROUND
 * and MOD work on BigDecimal directly and so keep exact decimals. MAXIMUM and MINIMUM order
 * arbitrary values with compareValues and skip nulls.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * 数学函数。参数为空时结果为空，结果不是有限数（如负数开方）时也为空。
 */
class MathFunctions {

	private MathFunctions() {
	}

	/**
	 * NaN and infinities cannot become a BigDecimal, because valueOf throws for them, so they map
	 * to null. For example, SQRT(-1) gives NaN and LN(0) gives negative infinity, and both return
	 * null.
	 */
	private static BigDecimal toResult(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return null;
		}
		// valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its full binary
		// expansion.
		return BigDecimal.valueOf(value);
	}

	/**
	 * 单参数、按double计算的函数。
	 */
	static class Unary extends AbstractBuiltinFunction {
		/**
		 * Marked transient, so it is not written when the expression is serialized and is null in
		 * a deserialized copy.
		 */
		private final transient DoubleUnaryOperator _op;

		Unary(String name, DoubleUnaryOperator op) {
			super(name, 2, new int[] { 2 });
			_op = op;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			// The value is converted to double, so the result carries only double precision.
			return v == null ? null : toResult(_op.applyAsDouble(v.doubleValue()));
		}
	}

	/**
	 * 双参数、按double计算的函数；第二参数可省略时使用给出的缺省值。
	 */
	static class Binary extends AbstractFunctionExpr {
		private final transient DoubleBinaryOperator _op;
		/**
		 * Null means the second argument is required; otherwise this is the value used when only
		 * one argument is given, such as 10 for LOG.
		 */
		private final Double _defaultSecond;

		Binary(String name, DoubleBinaryOperator op, Double defaultSecond) {
			super(name);
			_op = op;
			_defaultSecond = defaultSecond;
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			// Without a default, exactly two arguments are allowed; with a default, one or two.
			if (_defaultSecond == null) {
				checkSubExprsCommonImpl(subExprs, new int[] { 2, 2 });
			} else {
				checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 2 });
			}
		}

		@Override
		public int getReturnDataType() {
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal a = getNullableNumber(getParams()[0], ctx);
			// With one argument the default is used. It is non-null here because the type check
			// allows a single argument only when a default exists.
			BigDecimal b = getParams().length > 1 ? getNullableNumber(getParams()[1], ctx) : BigDecimal.valueOf(_defaultSecond);
			if (a == null || b == null) {
				return null;
			}
			return toResult(_op.applyAsDouble(a.doubleValue(), b.doubleValue()));
		}
	}

	static class ABS extends AbstractBuiltinFunction {
		ABS() {
			super("ABS", 2, new int[] { 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			return v == null ? null : v.abs();
		}
	}

	static class SIGN extends AbstractBuiltinFunction {
		SIGN() {
			super("SIGN", 2, new int[] { 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			return v == null ? null : BigDecimal.valueOf(v.signum());
		}
	}

	/** INT(数字)：向下取整 */
	static class INT extends AbstractBuiltinFunction {
		INT() {
			super("INT", 2, new int[] { 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			// FLOOR rounds toward negative infinity at scale 0: 2.7 gives 2 and -2.3 gives -3.
			return v == null ? null : v.setScale(0, RoundingMode.FLOOR);
		}
	}

	/** ROUND(数字[, 小数位数])：四舍五入，小数位数缺省为0 */
	static class ROUND extends AbstractBuiltinFunction {
		ROUND() {
			super("ROUND", 2, new int[] { 2 }, new int[] { 2, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			if (v == null) {
				return null;
			}
			int scale = getParams().length > 1 ? getIntValue(getParams()[1], ctx) : 0;
			// HALF_UP rounds ties away from zero: ROUND(2.345, 2) gives 2.35 and ROUND(-2.5) gives
			// -3. A negative scale rounds to the left of the point, so ROUND(1234, -2) gives
			// 1.2E+3.
			return v.setScale(scale, RoundingMode.HALF_UP);
		}
	}

	/** MOD(被除数, 除数)：余数与除数同号，除数为0时为空 */
	static class MOD extends AbstractBuiltinFunction {
		MOD() {
			super("MOD", 2, new int[] { 2, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal a = getNullableNumber(getParams()[0], ctx);
			BigDecimal b = getNullableNumber(getParams()[1], ctx);
			if (a == null || b == null || b.signum() == 0) {
				return null;
			}
			// remainder keeps the sign of the dividend, and adding the divisor moves the result to
			// the divisor's sign. For example, MOD(-7, 3) gives -1 + 3 = 2, and MOD(7, -3) gives 1
			// - 3 = -2.
			BigDecimal r = a.remainder(b);
			if (r.signum() != 0 && r.signum() != b.signum()) {
				r = r.add(b);
			}
			return r;
		}
	}

	static class PI extends AbstractBuiltinFunction {
		PI() {
			super("PI", 2, new int[0]);
		}

		@Override
		public Object execute(IExecuteContext ctx) {
			return BigDecimal.valueOf(Math.PI);
		}
	}

	/** MAXIMUM/MINIMUM(值1, 值2, ...)：参数中的最大/最小值，忽略空值 */
	static class Extremum extends AbstractFunctionExpr {
		private final boolean _max;

		Extremum(String name, boolean max) {
			super(name);
			_max = max;
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			if (subExprs.length < 1) {
				throw exUnmatchedParamCount(this);
			}
		}

		@Override
		public int getReturnDataType() {
			// Reports the first parameter's type only when every parameter shares it, otherwise 0.
			// The type check guarantees at least one parameter.
			int type = getParams()[0].getReturnDataType();
			for (IExpr expr : getParams()) {
				if (expr.getReturnDataType() != type) {
					return 0;
				}
			}
			return type;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Object result = null;
			for (IExpr expr : getParams()) {
				Object v = expr.execute(ctx);
				if (v == null) {
					continue;
				}
				if (result == null) {
					result = v;
				} else {
					// If compareValues returns null because it cannot order the pair, the current
					// result is kept.
					Integer c = compareValues(v, result);
					if (c != null && (_max ? c > 0 : c < 0)) {
						result = v;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Registers one instance of each function; ATAN2 and POWER require both arguments, and LOG
	 * defaults its base to 10.
	 */
	static void regist(com.dornemex.abi.common.grammar.FunctionProvider fp) {
		fp.regist(new ABS());
		fp.regist(new Unary("ACOS", Math::acos));
		fp.regist(new Unary("ASIN", Math::asin));
		fp.regist(new Unary("ATAN", Math::atan));
		fp.regist(new Binary("ATAN2", Math::atan2, null));
		fp.regist(new Unary("COS", Math::cos));
		fp.regist(new Unary("DEGREES", Math::toDegrees));
		fp.regist(new Unary("EXP", Math::exp));
		fp.regist(new INT());
		fp.regist(new Unary("LN", Math::log));
		// Uses the change of base ln v / ln base, so LOG(100) gives about 2. A base of 1 divides
		// by zero and toResult turns the result into null.
		fp.regist(new Binary("LOG", (v, base) -> Math.log(v) / Math.log(base), 10d));
		fp.regist(new Extremum("MAXIMUM", true));
		fp.regist(new Extremum("MINIMUM", false));
		fp.regist(new MOD());
		fp.regist(new PI());
		fp.regist(new Binary("POWER", Math::pow, null));
		fp.regist(new Unary("RADIANS", Math::toRadians));
		fp.regist(new ROUND());
		fp.regist(new SIGN());
		fp.regist(new Unary("SIN", Math::sin));
		fp.regist(new Unary("SQRT", Math::sqrt));
		fp.regist(new Unary("TAN", Math::tan));
	}
}
