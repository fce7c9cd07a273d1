/*
 * Builds a tree of CompareFilter leaves and LogicalFilter nodes from a flat list of FilterItem
 * rows, using one stack of operands and marker nodes; each row carries bracket counts and the
 * operator joining it to the next row. extractFilterItems flattens such a tree back into rows. An
 * operand folds as soon as an operator and a right operand are present, so unbracketed AND and OR
 * combine left to right. createLogicalFilterNode folds constant predictions, and parseFilter
 * reports the final one through Prediction.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.data.model.designtime.FilterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 
 * 通用的高级过滤器工具类
 *
 */
public class RuntimeFilterUtil {

	/**
	 * <code>Prediction</code> 标记parseFilter的过滤条件是否永远为true或false
	 */
	public static class Prediction {
		/**
		 * Null means the result is not constant, and both checks then return false.
		 */
		private Boolean _value;

		private void setValue(Boolean value) {
			_value = value;
		}

		public boolean isAlwaysTrue() {
			return Boolean.TRUE.equals(_value);
		}

		public boolean isAlwaysFalse() {
			return Boolean.FALSE.equals(_value);
		}

	}

	/**
	 * The marker singletons are matched by identity, while operand nodes carry a filter, a
	 * prediction or both.
	 */
	private static class ParsingNode {

		public static final ParsingNode LeftBracket = new ParsingNode(false,
				null);
		public static final ParsingNode Or = new ParsingNode(true, null);
		public static final ParsingNode And = new ParsingNode(true, null);
		public static final ParsingNode AlwaysTrue = new ParsingNode(false,
				Boolean.TRUE);
		public static final ParsingNode AlwaysFalse = new ParsingNode(false,
				Boolean.FALSE);

		private boolean _isLogical;
		private IRuntimeFilter _runtimeFilter;
		private Boolean _prediction;

		private ParsingNode(boolean isLogical, Boolean prediction) {
			_isLogical = isLogical;
			_runtimeFilter = null;
			_prediction = prediction;
		}

		private ParsingNode(IRuntimeFilter runtimeFilter, Boolean prediction) {
			_isLogical = false;
			_runtimeFilter = runtimeFilter;
			_prediction = prediction;
		}

		public Boolean predict() {
			return _prediction;
		}

		public IRuntimeFilter getRuntimeFilter() {
			return _runtimeFilter;
		}

		public boolean isLogical() {
			return _isLogical;
		}

	}

	/**
	 * Folds the new operand with the operator and left operand on top; on an empty stack or just
	 * after a left bracket it is pushed as is. An operand lying straight above another operand is
	 * rejected.
	 */
	public static void createPushNode(Stack<ParsingNode> stack,
			ParsingNode right,
			Class<? extends LogicalFilter> logicalFilterClass) {

		if (!stack.isEmpty() && stack.peek() != ParsingNode.LeftBracket) {
			if (!stack.peek().isLogical()) {
				throw new RuntimeException("Impossible");
			}
			ParsingNode op = stack.pop(); // 弹出逻辑运算符
			ParsingNode left = stack.pop(); // 弹出左操作数

			ParsingNode node = createLogicalFilterNode(left, op, right,
					logicalFilterClass);
			stack.push(node);
		} else {
			stack.push(right);
		}
	}

	/**
	 * 解析出IRuntimeFilter, 过滤项为空时返回null
	 */
	public static IRuntimeFilter parseFilter(List<FilterItem> items,
			Class<? extends CompareFilter> compareFilterClass,
			Class<? extends LogicalFilter> logicalFilterClass,
			Prediction prediction) {
		// Null is also returned when the whole expression folds to a constant, since constant
		// nodes hold no filter.
		if (items == null || items.isEmpty()) {
			return null;
		}

		Stack<ParsingNode> stack = new Stack<ParsingNode>();

		for (int k = 0; k < items.size(); k++) {
			FilterItem item = items.get(k);

			// 创建叶子节点
			CompareFilter compareFilter = createCompareFilter(compareFilterClass);
			compareFilter.init(item);

			// 创建逻辑表达式节点，需要在创建叶子节点完成后才能创建
			if (k > 0) {
				// Each row stores the operator to the next row, so the previous row's operator is
				// pushed before this row's brackets.
				FilterItem previousItem = items.get(k - 1);
				stack.push(previousItem.getLogicOp() == FilterItem.LogicOp.OR ? ParsingNode.Or
						: ParsingNode.And);
			}

			// 左括号入栈
			int c = item.getLeftBracketCount();
			for (int i = 0; i < c; i++) {
				stack.push(ParsingNode.LeftBracket);
			}

			// 叶子结点入栈
			ParsingNode right = new ParsingNode(compareFilter, item.predict());
			// Example: A OR B AND C without brackets becomes (A OR B) AND C.
			createPushNode(stack, right, logicalFilterClass);

			// 右括号出栈（创建逻辑节点）
			int c1 = item.getRightBracketCount();
			// Each right bracket takes the top operand. With a left bracket or nothing beneath it,
			// the bracket is dropped and the operand is folded with what precedes the group, so A
			// AND (B OR C) ends as one node.
			for (int i = 0; i < c1; i++) {
				ParsingNode last = stack.pop();
				ParsingNode last2nd = stack.isEmpty() ? null : stack.pop();

				if (last2nd == null || last2nd == ParsingNode.LeftBracket) {
					// last是单元素的数组或者最后一个
					createPushNode(stack, last, logicalFilterClass);
					continue;
				}

				if (!last2nd.isLogical()) {
					throw new RuntimeException("Impossible");
				}

				// An operator under the operand is folded with the operand beneath it.
				ParsingNode last3rd = stack.pop();
				ParsingNode node = createLogicalFilterNode(last3rd, last2nd,
						last, logicalFilterClass);
				stack.push(node);
			}
		}

		// 经过右括号出栈后，可能会出现一些未处理的表达式
		if (stack.size() > 1) {
			// 栈一定都是有序的，反向以后正序给到stack2
			Stack<ParsingNode> stack2 = new Stack<ParsingNode>();
			// Entries left by unclosed left brackets are reversed without the brackets and then
			// folded left to right. For example, (A AND (B OR C leaves A, And and (B OR C), which
			// gives A AND (B OR C).
			while (!stack.isEmpty()) {
				ParsingNode node = stack.pop();
				if (node == ParsingNode.LeftBracket) {
					continue;
				}
				stack2.push(node);
			}

			while (stack2.size() > 1) {
				ParsingNode leftNode = stack2.pop();
				ParsingNode logicNode = stack2.isEmpty() ? null : stack2.pop();
				ParsingNode rightNode = stack2.isEmpty() ? null : stack2.pop();

				if (rightNode == null) {
					stack.push(leftNode);
				} else {
					ParsingNode node = createLogicalFilterNode(leftNode,
							logicNode, rightNode, logicalFilterClass);
					stack2.push(node);
				}
			}
			stack.push(stack2.pop());
		}

		// The prediction is copied even when null, which resets a reused Prediction.
		ParsingNode lastOnlyOne = stack.pop();
		if (prediction != null) {
			prediction.setValue(lastOnlyOne.predict());
		}
		return lastOnlyOne.getRuntimeFilter();
	}

	/**
	 * For OR, a true side gives AlwaysTrue, two false sides give AlwaysFalse, and one false side
	 * returns the other node; AND mirrors this. A LogicalFilter, with no prediction, is built only
	 * when both sides are unknown. For example, A (unknown) AND B (always true) returns A's node.
	 */
	private static ParsingNode createLogicalFilterNode(ParsingNode leftNode,
			ParsingNode logicNode, ParsingNode rightNode,
			Class<? extends LogicalFilter> logicalFilterClass) {
		Boolean leftPrediction = leftNode.predict();
		Boolean rightPrediction = rightNode.predict();

		if (logicNode == ParsingNode.Or) {
			if (Boolean.TRUE.equals(leftPrediction)
					|| Boolean.TRUE.equals(rightPrediction)) {
				return ParsingNode.AlwaysTrue;
			}
			if (Boolean.FALSE.equals(leftPrediction)
					&& Boolean.FALSE.equals(rightPrediction)) {
				return ParsingNode.AlwaysFalse;
			}
			if (Boolean.FALSE.equals(leftPrediction)) {
				return rightNode;
			}
			if (Boolean.FALSE.equals(rightPrediction)) {
				return leftNode;
			}

		} else if (logicNode == ParsingNode.And) {
			if (Boolean.TRUE.equals(leftPrediction)
					&& Boolean.TRUE.equals(rightPrediction)) {
				return ParsingNode.AlwaysTrue;
			}
			if (Boolean.FALSE.equals(leftPrediction)
					|| Boolean.FALSE.equals(rightPrediction)) {
				return ParsingNode.AlwaysFalse;
			}
			if (Boolean.TRUE.equals(leftPrediction)) {
				return rightNode;
			}
			if (Boolean.TRUE.equals(rightPrediction)) {
				return leftNode;
			}
		}

		IRuntimeFilter left = leftNode.getRuntimeFilter();
		IRuntimeFilter right = rightNode.getRuntimeFilter();

		if (left == null || right == null) {
			throw new RuntimeException("Impossible");
		}

		FilterItem.LogicOp op = (logicNode == ParsingNode.Or ? FilterItem.LogicOp.OR
				: FilterItem.LogicOp.AND);

		LogicalFilter logicalFilter = createLogicalFilter(logicalFilterClass);
		logicalFilter.init(left, op, right);

		return new ParsingNode(logicalFilter, null); // 不需要进行prediction
	}

	/**
	 * 将runtimeFilter转列表
	 */
	public static void extractFilterItems(IRuntimeFilter runtimeFilter,
			List<FilterItem> list) {
		// Leaf rows get no brackets; the value is a RelativeDateRange for that operator and a
		// String otherwise.
		if (runtimeFilter instanceof CompareFilter) { // 叶子节点
			FilterItem filterItem = new FilterItem();

			CompareFilter compareFilter = (CompareFilter) runtimeFilter;

			filterItem.setLeftBracketCount(0);
			filterItem.setProperty(compareFilter.getFieldName());
			FilterItem.CompareOp compareOp = compareFilter.getCompareOp();
			filterItem.setCompareOp(compareOp);
			if (compareOp == FilterItem.CompareOp.RELATIVE_DATE_RANGE) {
				filterItem.setRelativeDateRange((RelativeDateRange) compareFilter
						.getComparedValue());
			} else {
				filterItem.setValue((String) compareFilter.getComparedValue());
			}
			filterItem.setRightBracketCount(0);
			filterItem.setValueMode(compareFilter.getValueMode());
			
			list.add(filterItem);

		} else if (runtimeFilter instanceof LogicalFilter) {
			// Each logical node wraps its subtree in one bracket pair and sets its operator on the
			// left side's last row, so (A AND B) OR C gives the rows ((A AND, B) OR, C).
			List<FilterItem> leftList = new ArrayList<FilterItem>(10);
			extractFilterItems(((LogicalFilter) runtimeFilter).getLeft(),
					leftList);

			List<FilterItem> rightList = new ArrayList<FilterItem>(10);
			extractFilterItems(((LogicalFilter) runtimeFilter).getRight(),
					rightList);

			// Every subtree yields at least one row, so these lists are never empty.
			FilterItem firstLeft = leftList.get(0);
			firstLeft.setLeftBracketCount(firstLeft.getLeftBracketCount() + 1);

			FilterItem lastLeft = leftList.get(leftList.size() - 1);
			lastLeft.setLogicOp(((LogicalFilter) runtimeFilter).getOp());

			FilterItem lastRight = rightList.get(rightList.size() - 1);
			lastRight.setRightBracketCount(lastRight.getRightBracketCount() + 1);

			list.addAll(leftList);
			list.addAll(rightList);

		} else {
			throw new RuntimeException("Unrecognized implementing class");
		}
	}

	/**
	 * Uses the no-argument constructor; any failure is rethrown wrapped in RuntimeException.
	 */
	public static CompareFilter createCompareFilter(
			Class<? extends CompareFilter> compareFilterClass) {
		try {
			return compareFilterClass.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same pattern as createCompareFilter.
	 */
	public static LogicalFilter createLogicalFilter(
			Class<? extends LogicalFilter> logicalFilterClass) {
		try {
			return logicalFilterClass.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
