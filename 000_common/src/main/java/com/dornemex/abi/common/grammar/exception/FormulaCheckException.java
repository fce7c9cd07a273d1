/*
 * Base for the errors a formula check raises: each subclass fixes a message prefix, and every
 * instance carries a field name and a position. MixedException also carries a Type naming which
 * aggregation rule was broken.
 */
package com.dornemex.abi.common.grammar.exception;

/**
 * 公式检查（引用关系与聚合状态）发现的错误，带出错位置与相关字段名。
 */
public abstract class FormulaCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String _fieldName;
	private final int _position;

	protected FormulaCheckException(String message, String fieldName, int position) {
		// A null field name leaves only the prefix, e.g. "Cycle reference"; otherwise the name
		// follows a colon, as in "Field not found: Price".
		super(message + (fieldName == null ? "" : ": " + fieldName));
		_fieldName = fieldName;
		_position = position;
	}

	/**
	 * May be null, since the constructor accepts a null name.
	 */
	public String getFieldName() {
		return _fieldName;
	}

	public int getPosition() {
		return _position;
	}

	/** 循环引用 */
	public static class CycleReferenceException extends FormulaCheckException {
		private static final long serialVersionUID = 1L;

		public CycleReferenceException(String fieldName, int position) {
			super("Cycle reference", fieldName, position);
		}
	}

	/** 字段不存在 */
	public static class FieldNotFoundException extends FormulaCheckException {
		private static final long serialVersionUID = 1L;

		public FieldNotFoundException(String fieldName, int position) {
			super("Field not found", fieldName, position);
		}
	}

	/** 引用了无效的字段 */
	public static class InvalidReferenceException extends FormulaCheckException {
		private static final long serialVersionUID = 1L;

		public InvalidReferenceException(String fieldName, int position) {
			super("Invalid reference", fieldName, position);
		}
	}

	/** 引用了预聚合的度量 */
	public static class PreAggregationUnsupportedException extends FormulaCheckException {
		private static final long serialVersionUID = 1L;

		public PreAggregationUnsupportedException(String fieldName, int position) {
			super("Pre-aggregated field unsupported", fieldName, position);
		}
	}

	/** 聚合状态混合不当 */
	public static class MixedException extends FormulaCheckException {
		private static final long serialVersionUID = 1L;

		/**
		 * Only labels the violation; the rules themselves are enforced by the code that throws
		 * this exception.
		 */
		public enum Type {
			/** 聚合运算与数据行取值混合 */
			AggMixRef,
			/** 聚合运算嵌套 */
			NestedAgg,
			/** 视图计算嵌套 */
			NestedInterline,
			/** 聚合函数的参数中出现视图计算 */
			AggBeforeInterline,
			/** 视图计算的参数不是聚合运算 */
			InterlineWithoutAgg
		}

		/**
		 * Fixed at construction so callers can branch on the kind without parsing the message.
		 */
		private final Type _type;

		public MixedException(Type type, String fieldName, int position) {
			// The constant's name goes into the message, giving e.g. "Mixed aggregation NestedAgg:
			// Profit".
			super("Mixed aggregation " + type, fieldName, position);
			_type = type;
		}

		public Type getType() {
			return _type;
		}
	}
}
