/*
 * Turns the rows picked for a brief output into text or a count for post-processing scripts. Each
 * function reaches the rows by casting the execute context through rows(), so it works only inside
 * a context that implements IPickedRowsContext; any other context raises ILLEGAL_ARGUMENT against
 * the calling function. EachRow and TopRows read rows in dimension order, and Rank and RankTop
 * read the ranked list. The count, separator and joining helpers are shared by all of them.
 */
package com.dornemex.abi.core.brief;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;
import java.util.List;

/**
 * 简要输出后处理脚本的函数，作用于取数器选出的行：
 * EachRow([分隔符])、TopRows(n[, 分隔符])、Rank(n)、RankTop(n[, 分隔符])、RowsCount()。
 * 排名按第一个度量从大到小。
 */
public class BriefOutputFunctions {

	/**
	 * Applies only when the separator argument is omitted; a separator argument that evaluates to
	 * null gives an empty separator instead, as separator() shows.
	 */
	static final String DEFAULT_SEPARATOR = "; ";

	/**
	 * 执行上下文提供的选出行：每行一段文字（维度与度量已格式化）。
	 */
	interface IPickedRowsContext {
		/**
		 * 按维度顺序排列的行文字
		 */
		List<String> getRowTexts();

		/**
		 * 按第一个度量从大到小排列的行文字，没有度量时同维度顺序
		 */
		List<String> getRankedRowTexts();
	}

	/**
	 * The exception carries expr, the calling function, so the error points at the script call
	 * that ran in the wrong context.
	 */
	private static IPickedRowsContext rows(IExecuteContext ctx, IExpr expr) throws ExecuteException {
		if (ctx instanceof IPickedRowsContext) {
			return (IPickedRowsContext) ctx;
		}
		throw new ExecuteException(ExecuteException.ILLEGAL_ARGUMENT, expr);
	}

	private static String join(List<String> texts, int count, String separator) {
		StringBuilder sb = new StringBuilder();
		// Clamps count to the list size, so a count above the row count joins every row, and zero
		// or a negative count skips the loop and returns an empty string. E.g. count 5 over a, b,
		// c with "; " gives "a; b; c", with the separator only between items.
		int c = Math.min(count, texts.size());
		for (int i = 0; i < c; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(texts.get(i));
		}
		return sb.toString();
	}

	private static String separator(IExpr[] params, int index, IExecuteContext ctx) throws ExecuteException {
		// The optional separator sits at params[index]; a call that omits it gets the default.
		if (params.length > index) {
			String s = getStringValueOf(params[index], ctx);
			return s == null ? "" : s;
		}
		return DEFAULT_SEPARATOR;
	}

	private static String getStringValueOf(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		Object v = expr.execute(ctx);
		return v == null ? null : v.toString();
	}

	/**
	 * Numeric results are truncated by intValue, so 2.7 becomes 2; a null or non-numeric result is
	 * a DATA_TYPE_ERROR reported on that argument.
	 */
	private static int countOf(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		Object v = expr.execute(ctx);
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).intValue();
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		throw new ExecuteException(ExecuteException.DATA_TYPE_ERROR, expr);
	}

	public static class EachRow extends AbstractFunctionExpr {
		public EachRow() {
			super("EachRow");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[0], new int[] { 1 });
		}

		@Override
		public int getReturnDataType() {
			return 1;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			List<String> texts = rows(ctx, this).getRowTexts();
			// The count is the full list size, so every row is joined.
			return join(texts, texts.size(), separator(getParams(), 0, ctx));
		}
	}

	public static class TopRows extends AbstractFunctionExpr {
		public TopRows() {
			super("TopRows");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 1 });
		}

		@Override
		public int getReturnDataType() {
			return 1;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			IExpr[] params = getParams();
			// The count is evaluated before the rows are fetched, so a non-numeric count fails
			// with DATA_TYPE_ERROR even outside a picked-rows context.
			int n = countOf(params[0], ctx);
			return join(rows(ctx, this).getRowTexts(), n, separator(params, 1, ctx));
		}
	}

	/**
	 * 第n名（从1起）的行文字，超出范围为空
	 */
	public static class Rank extends AbstractFunctionExpr {
		public Rank() {
			super("Rank");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[] { 2 });
		}

		@Override
		public int getReturnDataType() {
			return 1;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			int n = countOf(getParams()[0], ctx);
			List<String> ranked = rows(ctx, this).getRankedRowTexts();
			// Out-of-range ranks return null rather than failing; e.g. with three rows Rank(3)
			// gives the third text, while Rank(0) and Rank(4) give null.
			if (n < 1 || n > ranked.size()) {
				return null;
			}
			return ranked.get(n - 1);
		}
	}

	public static class RankTop extends AbstractFunctionExpr {
		public RankTop() {
			super("RankTop");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 1 });
		}

		@Override
		public int getReturnDataType() {
			return 1;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			IExpr[] params = getParams();
			int n = countOf(params[0], ctx);
			// Joins the same way as TopRows but over the ranked list, so RankTop(2) gives the two
			// rows with the largest first measure.
			return join(rows(ctx, this).getRankedRowTexts(), n, separator(params, 1, ctx));
		}
	}

	public static class RowsCount extends AbstractFunctionExpr {
		public RowsCount() {
			super("RowsCount");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[0]);
		}

		@Override
		public int getReturnDataType() {
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// Counts the dimension-ordered row texts and returns the count as a BigDecimal.
			return BigDecimal.valueOf(rows(ctx, this).getRowTexts().size());
		}
	}
}
