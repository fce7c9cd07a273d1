/*
 * Binary node of a filter tree that joins two child filters with AND or OR. Most calls pass
 * straight down to both children. The node's own logic decides how invalid children are skipped,
 * how the tree is split into pushable and in-memory parts, and how a row is evaluated. init or
 * both setters must run first, since the children are used without null checks.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.FilterItem.LogicOp;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogicalFilter implements IRuntimeFilter {
	private IRuntimeFilter _left;
	private LogicOp _op;
	private IRuntimeFilter _right;

	public final void init(IRuntimeFilter left, LogicOp op, IRuntimeFilter right) {
		_left = left;
		_op = op;
		_right = right;
	}

	public final IRuntimeFilter getLeft() {
		return _left;
	}

	public final <T extends IRuntimeFilter> void setLeft(T left) {
		_left = left;
	}

	public final IRuntimeFilter getRight() {
		return _right;
	}

	public final <T extends IRuntimeFilter> void setRight(T right) {
		_right = right;
	}

	public final LogicOp getOp() {
		return this._op;
	}

	public final void setOp(LogicOp op) {
		this._op = op;
	}

	@Override
	public final void check(Set<String> fieldMap) {
		this._left.check(fieldMap);
		this._right.check(fieldMap);
	}

	@Override
	public final boolean isInvalid() {
		// The node counts as invalid only when both sides are; a single invalid side is instead
		// skipped by the execute and expression methods.
		return this._left.isInvalid() && this._right.isInvalid();
	}

	@Override
	public final void bindRuntimeInfo(UserContext _securityContext, RuntimeEntity runtimeEntity,
									  Map<String, RuntimeProperty> cachedProperty) {
		this._left.bindRuntimeInfo(_securityContext, runtimeEntity, cachedProperty);
		this._right.bindRuntimeInfo(_securityContext, runtimeEntity, cachedProperty);
	}

	@Override
	public void collectPushDownFilter(List<IRuntimeFilter> pushDownFilterItems) {
		// A subtree with no unpushdownable part is added whole. For AND, a pushdownable child is
		// added as is and the other child is split recursively. For OR nothing is added, so the
		// whole OR is left to the in-memory pass. Example: a AND (b OR c) with c unpushdownable
		// yields [a].
		if (isUnPushdownableFilter()) {// 本节点包含了不可下推的条件
			if (this._op == LogicOp.AND) {
				if (this._left.isUnPushdownableFilter()) {
					this._left.collectPushDownFilter(pushDownFilterItems);
				} else {
					pushDownFilterItems.add(this._left);
				}
				if (this._right.isUnPushdownableFilter()) {
					this._right.collectPushDownFilter(pushDownFilterItems);
				} else {
					pushDownFilterItems.add(this._right);
				}
			}
			// 不考虑OR的短路求值
		} else {// 本节点全部为下推的条件
			pushDownFilterItems.add(this);
		}

	}

	@Override
	public boolean isUnPushdownableFilter() {
		return this._left.isUnPushdownableFilter() || this._right.isUnPushdownableFilter();
	}

	@Override
	public void collectUnPushdownableFilter(List<IRuntimeFilter> filterCollected) {
		// Mirrors collectPushDownFilter: AND recurses only into its unpushdownable sides, while an
		// OR holding any unpushdownable part is collected whole, so a AND (b OR c) with c
		// unpushdownable yields [b OR c].
		if (isUnPushdownableFilter()) {// 本节点包含了不可下推的条件
			if (this._op == LogicOp.AND) {
				if (this._left.isUnPushdownableFilter()) {
					this._left.collectUnPushdownableFilter(filterCollected);
				}
				if (this._right.isUnPushdownableFilter()) {
					this._right.collectUnPushdownableFilter(filterCollected);
				}
			} else {// 不考虑OR的短路求值
				filterCollected.add(this);

			}

		}
	}

	@Override
	public boolean isCalculationalFilter() {
		return this._left.isCalculationalFilter() || this._right.isCalculationalFilter();
	}

	@Override
	public void collectProperties(List<RuntimeProperty> properties) {
		this._left.collectProperties(properties);
		this._right.collectProperties(properties);

	}

	@Override
	public final boolean innerExcuteFilterWtihRawValue(Map<String, Object> mappingRow) {
		// When both sides are invalid the row passes; with one invalid side the result is that of
		// the other side alone.
		if (isInvalid()) {
			return true;
		}
		if (this._left.isInvalid()) {
			return this._right.innerExcuteFilterWtihRawValue(mappingRow);
		}
		if (this._right.isInvalid()) {
			return this._left.innerExcuteFilterWtihRawValue(mappingRow);
		}
		// && and || short-circuit, so the right side is not evaluated when the left already
		// decides the result.
		if (LogicOp.AND == getOp()) {
			return this._left.innerExcuteFilterWtihRawValue(mappingRow)
					&& this._right.innerExcuteFilterWtihRawValue(mappingRow);
		}
		return this._left.innerExcuteFilterWtihRawValue(mappingRow)
				|| this._right.innerExcuteFilterWtihRawValue(mappingRow);
	}

	@Override
	public final boolean innerExcuteFilter(Map<String, Object> mappingRow, Map<String, Object> outputRow) {
		if (isInvalid()) {
			return true;
		}
		if (this._left.isInvalid()) {
			return this._right.innerExcuteFilter(mappingRow, outputRow);
		}
		if (this._right.isInvalid()) {
			return this._left.innerExcuteFilter(mappingRow, outputRow);
		}
		if (LogicOp.AND == getOp()) {
			return this._left.innerExcuteFilter(mappingRow, outputRow)
					&& this._right.innerExcuteFilter(mappingRow, outputRow);
		}
		return this._left.innerExcuteFilter(mappingRow, outputRow)
				|| this._right.innerExcuteFilter(mappingRow, outputRow);
	}

	@Override
	public void setSource(AbstractSource source) {
		this._left.setSource(source);
		this._right.setSource(source);

	}

	@Override
	public String getUnpushdownFilterExpress() {
		// Null when both sides are invalid; otherwise the result is wrapped in parentheses, so x
		// AND y gives (x AND y) and a lone valid side y gives (y).
		if (isInvalid()) {
			return null;
		}
		if (this._left.isInvalid()) {
			return "(" + this._right.getUnpushdownFilterExpress() + ")";
		}
		if (this._right.isInvalid()) {
			return "(" + this._left.getUnpushdownFilterExpress() + ")";
		}
		if (LogicOp.AND == getOp()) {
			return "(" + this._left.getUnpushdownFilterExpress() + " AND "
					+ this._right.getUnpushdownFilterExpress() + ")";
		}
		return "(" + this._left.getUnpushdownFilterExpress() + " OR "
				+ this._right.getUnpushdownFilterExpress() + ")";
	}

}
