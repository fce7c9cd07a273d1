/*
 * Defines the aggregation kinds a measure can use, each pairing an optional message key with a
 * default label. getText resolves that label through Messages, and toPersistance and
 * fromPersistance round-trip the constant name.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.i18n.Messages;

public enum Aggregation {

	/* 无法识别的持久化值时的缺省聚合方式 */
	SUM("sum", "求和"),
	AVG("avg", "平均"),

	CNT("count", "计数"),
	CNTD("cntd", "去重计数"),

	MAX("max", "最大"),
	MIN("min", "最小"),
	MEDIAN("median", "中位数"),

	/* 以下聚合方式没有多语言资源键，getText返回null */
	AGG(null, "聚合"),

	PROPERTIES(null, "属性"),
	
	ROW_NUM(null, "收集RowNumber"),
	
	;

	private String _rsKey;
	private String _text;

	private Aggregation(String rsKey, String text) {
		_rsKey = rsKey;
		_text = text;
	}

	public String getText(II18nContext i18nCtx) {
		return _rsKey == null ? null : Messages.getLangMessage(i18nCtx, _rsKey,
				_text);
	}

	public String toPersistance() {
		// Persists the constant name rather than the message key, so that valueOf can restore it;
		// renaming a constant breaks stored models.
		return super.name();
	}

	public static Aggregation fromPersistance(String name)
			throws PersistentModelParseException {
		try {
			return Aggregation.valueOf(name);
		} catch (Exception ex) {
			return SUM;
		}
	}

}
