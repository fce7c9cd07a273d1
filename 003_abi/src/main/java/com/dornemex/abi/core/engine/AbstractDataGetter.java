/*
 * Builds per-row value extractors for analytical fields and supplies their implementations. The
 * static create method picks a getter by field kind. A parent-child dimension gets a composite
 * that reads id, parent id, display and sort values and reuses one member object per id. A
 * dimension or property with custom order or a sort-according field gets a composite pairing the
 * value with its sort key. Any other field gets a single getter. A single getter reads a column
 * from the row map by full name, evaluates a calculated field's expression, or returns null for
 * formulas that wait on aggregation.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.spec.IPreAggDataIterator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataGetter {
	
	/**
	 * 创建数据提取器
	 */
	public static AbstractDataGetter create(AnalyticalField field, IExecuteContext ctx, Meta meta) {
		// Parent-child dimensions need four values per row, id, parent id, display value and an
		// optional sort key, each read by its own single getter.
		if (field.isParentChildDimension()) {
			MetaField pcdIdMf = field.getParentChildDimensionIdField();
			MetaField pcdParentIdMf = field.getParentChildDimensionParentIdField();
			MetaField sortAccordingMf = field.getSortAccordingField();
			AbstractDataGetter idGetter = createSingle(pcdIdMf, ctx);
			AbstractDataGetter parentIdGetter = createSingle(pcdParentIdMf, ctx);
			AbstractDataGetter valueGetter = createSingle(field.getMetaField(), ctx);
			PcdCompositeDataGetter getter;
			// Custom order takes precedence over the sort-according field. When no sort-according
			// field is set, the sort getter is null and the composite sorts by the display value.
			if (field.getMetaField().isOrderCustomized()) {
				// 自定义排序的维度属性，基础排序值就是自己
				OrderCustomizedDataGetter orderCustomizedDataGetter =
						new OrderCustomizedDataGetter(field.getMetaField());
				getter = new PcdCompositeDataGetter(idGetter, parentIdGetter, valueGetter, orderCustomizedDataGetter);
			} else {
				AbstractDataGetter sortAccordingGetter = sortAccordingMf == null ? null : createSingle(sortAccordingMf, ctx);
				getter = new PcdCompositeDataGetter(idGetter, parentIdGetter, valueGetter, sortAccordingGetter);
			}
			return getter;
		} else {
			PartValue partValue = null;
			if (meta != null) {
				// Only in pre-aggregated source mode, and only for date dimensions, is the date
				// part kept. It makes the getter read a column whose name carries the part's
				// postfix instead of the raw date column.
				if (meta.isPreAggOfSrcMode() && field.getDataType() == DataType.DATE) {
					if (field.isDimension()) {
						partValue = field.getPartValue();
					}
				}
			}
			AbstractDataGetter dataGetter = createSingle(field.getMetaField(), partValue, ctx);
			// Fields that are neither dimensions nor properties, and dimensions with neither
			// custom order nor a sort-according field, get the bare getter with no sort key
			// attached.
			if (field.isDimension() || field.isProperty()) {
				// 对于一般维度和维度属性
				if (field.getMetaField().isOrderCustomized()) {
					// 自定义排序的维度属性，基础排序值就是自己
					OrderCustomizedDataGetter orderCustomizedDataGetter =
							new OrderCustomizedDataGetter(field.getMetaField());
					return new CompositeDataGetter(dataGetter, orderCustomizedDataGetter);
				} else if (field.getSortAccordingField() != null) {
					AbstractDataGetter sortAccordingGetter = createSingle(field.getSortAccordingField(), ctx);
					return new CompositeDataGetter(dataGetter, sortAccordingGetter);
				}
			}
			return dataGetter;
		}
	}

	/**
	 * 创建普通取值器(指字段或公式，不包含父子维度)
	 * 
	 * @param mf       普通数据集字段(即 ABI 字段)
	 */
	private static AbstractDataGetter createSingle(MetaField mf, IExecuteContext ctx) {
		return createSingle(mf, null, ctx);
	}
	
	/**
	 * 创建普通的取值器(指字段或公式，不包含父子维度)
	 * 
	 * @param mf        普通数据集字段(即 ABI 字段)
	 * @param partValue 如果要取日期字段只取其中的年月日等，这里指定这个值，为NULL则表示取日期原始值
	 */
	private static AbstractDataGetter createSingle(MetaField mf, PartValue partValue, IExecuteContext ctx) {
		if (mf.isCalculation()) { // 如果是计算字段
			if (MetaField.FormulaAggStatus.isRelativeAggregation(mf.getFormulaAggStatus())) { // 如果是引用了指标型聚合字段
				// 引用了聚合字段，则要延后取值（等待计算完聚合之后才能取到值）
				return new DelayedDataGetter(); 
			} else {
				// getData evaluates the expression against ctx and ignores the row argument.
				return new CalculatingFieldDataGetter(mf, ctx);
			}
		} else {
			String fieldName = mf.getFullName();
			if (partValue != null) {
				// 对于预聚合的日期字段，后面拼上相应的部分
				IPreAggDataIterator.DatePart datePart = transformDatePart(partValue);
				// For example, partValue DATE_YM makes the getter read the column named by the
				// full name followed by the YM part's postfix.
				fieldName = fieldName + datePart.getPostfix();
			}
			return new PrimitiveFieldDataGetter(fieldName);
		}
	}
	
	/**
	 * Maps a date part to its pre-aggregation kind. A null part gives null, and any part not
	 * listed falls to the default and gives YMD.
	 */
	public static IPreAggDataIterator.DatePart transformDatePart(PartValue partValue) {
		IPreAggDataIterator.DatePart datePart = null;
		if (partValue != null) {
			switch (partValue) {
				case DATE_YEAR:
					datePart = IPreAggDataIterator.DatePart.Y;
					break;
				case DATE_QUARTER:
					datePart = IPreAggDataIterator.DatePart.Q;
					break;
				case DATE_MONTH:
					datePart = IPreAggDataIterator.DatePart.M;
					break;
				case DATE_DAY:
					datePart = IPreAggDataIterator.DatePart.D;
					break;
				case DATE_YQ:
					datePart = IPreAggDataIterator.DatePart.YQ;
					break;
				case DATE_YM:
					datePart = IPreAggDataIterator.DatePart.YM;
					break;
				default:
					datePart = IPreAggDataIterator.DatePart.YMD;
					break;
			}
		}
		return datePart;
	}
	
	/**
	 * 取值前对字段是否存在进行判断，不存在就不应该调用getData
	 */
	public boolean isFieldExist(Map<String, ?> row) { return true; }
	
	/**
	 * 从行中取值
	 * 
	 * @throws FormulaExecutingException 
	 */
	public abstract Object getData(Map<String, ?> row) throws FormulaExecutingException;
	
	/**
	 * 普通字段数据提取器
	 * 
	 */
	static class PrimitiveFieldDataGetter extends AbstractDataGetter {
		
		private String _fieldFullName;
		/**
		 * Cached after the first check, so existence is decided from the first row passed and
		 * reused for every later row. A key present with a null value counts as existing.
		 */
		private Boolean _isFieldExist = null;
		
		PrimitiveFieldDataGetter(String fieldFullName) {
			_fieldFullName = fieldFullName;
		}
		
		@Override
		public Object getData(Map<String, ?> row) {
			// Returns null both when the column is absent and when its value is null; isFieldExist
			// tells the two apart.
			return row.get(_fieldFullName);
		}
		
		@Override
		public boolean isFieldExist(Map<String, ?> row) {
			if (_isFieldExist == null) {
				_isFieldExist = row.containsKey(_fieldFullName);
			}
			return _isFieldExist;
		}
	}
	
	/**
	 * 计算字段数据提取器
	 * 
	 */
	static class CalculatingFieldDataGetter extends AbstractDataGetter {
		
		/**
		 * 小数类型最大取8位小数
		 */
		private static final int MAX_DECIMAL_SCALE = 8;
		private IExpr _expr;
		private IExecuteContext _ctx;
		
		CalculatingFieldDataGetter(MetaField metaField, IExecuteContext ctx) {
			_ctx = ctx;
			// An invalid calculation leaves _expr null, so getData returns null for every row
			// instead of throwing.
			if (metaField.isValidCalculation()) {
				_expr = metaField.getExpr();
			}
		}
		
		@Override
		public Object getData(Map<String, ?> row) throws FormulaExecutingException {
			if (_expr != null) {
				Object data = null;
				try {
					data = _expr.execute(_ctx);
				} catch (ExecuteException ex) {
					// Expression failures are rethrown wrapped in FormulaExecutingException.
					throw new FormulaExecutingException(ex);
				}
				if (data != null) {
					return process(data);
				}
			}
			return null;
		}
		
		/**
		 * BigDecimals with more than 8 decimals are rounded half-up to 8: 1.123456785 becomes
		 * 1.12345679, while 1.5 keeps scale 1. Calendars become epoch milliseconds, and any other
		 * value becomes its string form.
		 */
		private static Object process(Object data) {
			if (data instanceof BigDecimal) {
				BigDecimal decimal = (BigDecimal) data;
				if (decimal.scale() > MAX_DECIMAL_SCALE) {
					decimal = decimal.setScale(MAX_DECIMAL_SCALE, RoundingMode.HALF_UP);
				}
				return decimal;
			} else if (data instanceof Calendar) {
				return ((Calendar) data).getTimeInMillis();
			} else {
				return data == null ? null : data.toString();
			}
		}
	}
	
	/**
	 * 延后计算的字段（等所有指标型聚合计算完成后才计算的字段）
	 * 
	 */
	static class DelayedDataGetter extends AbstractDataGetter {
		
		@Override
		public Object getData(Map<String, ?> row) {
			// Returns null for every row, and isFieldExist keeps the default true, so callers
			// cannot tell this from a genuinely null value.
			return null;
		}
	}
	
	/**
	 * 用于返回多个字段值的提取器
	 * 
	 */
	static class CompositeDataGetter extends AbstractDataGetter {
		
		private AbstractDataGetter _getterForField;
		private AbstractDataGetter _getterForSortAccording;
		/**
		 * Only one of the two secondary getters is set, depending on the constructor used; getData
		 * checks custom order first.
		 */
		private OrderCustomizedDataGetter _getterForCustomOrder;
		
		public CompositeDataGetter(AbstractDataGetter getter, AbstractDataGetter sortAccordingGetter) {
			_getterForField = getter;
			_getterForSortAccording = sortAccordingGetter;
		}
		
		public CompositeDataGetter(AbstractDataGetter getter, OrderCustomizedDataGetter cursomOderGetter) {
			_getterForField = getter;
			_getterForCustomOrder = cursomOderGetter;
		}
		
		@Override
		public Object getData(Map<String, ?> row) throws FormulaExecutingException {
			Object value =  _getterForField.getData(row);
			// The field value is handed to the order getter as the member to look up. If it has no
			// custom index (null), the value itself becomes the sort key.
			if (_getterForCustomOrder != null) {
				_getterForCustomOrder.setBaseMember(value);
				Object order = _getterForCustomOrder.getData(row);
				Object sortAccordingValue = order == null ? value : order;
				return new SortableCompositeMember(value, sortAccordingValue);
			} else if (_getterForSortAccording.isFieldExist(row)) {
				Object sortAccordingValue =  _getterForSortAccording.getData(row);
				return new SortableCompositeMember(value, sortAccordingValue);
			}
			return value;
		}
	}
	
	/**
	 * 自定义排序维度属性的提取器
	 */
	static class OrderCustomizedDataGetter extends AbstractDataGetter {
		private MetaField _metaField;
		/**
		 * Shared state between calls: setBaseMember must run before each getData, because getData
		 * ignores the row and looks up the index of the last member set.
		 */
		private Object _member;
		
		public OrderCustomizedDataGetter(MetaField metaField) {
			_metaField = metaField;
		}
		
		public void setBaseMember(Object member) {
			_member = member;
		}

		@Override
		public Object getData(Map<String, ?> row) throws FormulaExecutingException {
			// Both composites treat a null result as sort by the value itself.
			return _metaField.getCustomOrderIndex(_member);
		}
	}
	
	/**
	 * 父子维度的取值
	 * 
	 */
	static class PcdCompositeDataGetter extends AbstractDataGetter {
		
		/**
		 * Maps a member to itself so that later rows reuse the first member object built. The
		 * lookup key is a fresh member built from the id only. The map is never cleared, so it
		 * grows with the number of distinct ids over this getter's lifetime.
		 */
		private Map<ParentChildDimensionMember, ParentChildDimensionMember> _cache = new HashMap<>();
		private AbstractDataGetter _getterForIdField;
		private AbstractDataGetter _getterForParentIdField;
		private AbstractDataGetter _getterForDisplayField;
		private AbstractDataGetter _getterForSortAccordingField;
		private OrderCustomizedDataGetter _getterForCustomOrder;
		
		public PcdCompositeDataGetter(AbstractDataGetter idGetter,
				AbstractDataGetter parentIdGetter, AbstractDataGetter valueGetter,
				AbstractDataGetter sortAccordingGetter) {
			_getterForIdField = idGetter;
			_getterForParentIdField = parentIdGetter;
			_getterForDisplayField = valueGetter;
			_getterForSortAccordingField = sortAccordingGetter;
			_getterForCustomOrder = null;
		}
		
		public PcdCompositeDataGetter(AbstractDataGetter idGetter,
				AbstractDataGetter parentIdGetter, AbstractDataGetter valueGetter,
				OrderCustomizedDataGetter cursomOderGetter) {
			_getterForIdField = idGetter;
			_getterForParentIdField = parentIdGetter;
			_getterForDisplayField = valueGetter;
			_getterForSortAccordingField = null;
			_getterForCustomOrder = cursomOderGetter;
		}
		
		@Override
		public Object getData(Map<String, ?> row) throws FormulaExecutingException {
			Object id = _getterForIdField.getData(row);
			ParentChildDimensionMember member = new ParentChildDimensionMember(id);
			ParentChildDimensionMember exist = _cache.get(member);
			// On a cache hit, the parent id, display and sort values of later rows are not read;
			// the first row seen for an id fixes them.
			if (exist == null) {
				Object parentId = _getterForParentIdField.getData(row);
				Object display = _getterForDisplayField.getData(row);
				// The sort key defaults to the display value. Custom order replaces it only when
				// an index is found, while a sort-according getter replaces it unconditionally,
				// even with null.
				Object sortAccording = display;
				if (_getterForCustomOrder != null) {
					_getterForCustomOrder.setBaseMember(display);
					Object order = _getterForCustomOrder.getData(row);
					if (order != null) {
						sortAccording = order;
					}
				} else if(_getterForSortAccordingField != null) {
					sortAccording = _getterForSortAccordingField.getData(row);
				}
				member.setValue(parentId, display, sortAccording);
				_cache.put(member, member);
				exist = member;
			}
			return exist;
		}
	}
	

}
