/*
 * Computes value ranges for one design-time entity by scanning rows from the iterator that each
 * subclass supplies through iterator(). Distinct-value collection, getDateScope and getNumberScope
 * each ask for a fresh iterator. The two scope methods set it up with only the requested field,
 * read that field under its full name in every row, and close it in a finally block. The
 * constructor stores the user, source, property whitelist and folder ID. It also captures the
 * current request invoke context, which the numeric scan uses to check for interruption.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.util.CloseUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 当前适配器通过获取数据源的方式实现部分接口
 */
public abstract class AbstractEntityDirectModelDataSourceVisitor extends AbstractEntityDataSourceVisitor {
	protected UserContext userContext;
	protected ServerRequestInvokeContext serverRequestInvokeContext;
	protected AbstractSource source;
	protected Set<String> whitePropertySet;
	// 文件夹ID
	protected String ownerId;

	public AbstractEntityDirectModelDataSourceVisitor(UserContext userContext,
			AbstractSource source, AbstractEntity entity, DSMetaEntity dsMetaEntity,
			Set<String> whitePropertySet, String ownerId) {
		super(entity, dsMetaEntity);
		this.userContext = userContext;
		// Captured once, at construction, from the request context; getNumberScope checks it for
		// interruption on every row, while getDateScope never does.
		this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
		this.source = source;
		this.whitePropertySet = whitePropertySet;
		this.ownerId = ownerId;
	}

	@Override
	public abstract IDataIterator iterator() throws AbstractDataSourceException;

	@Override
	public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter,
									   List<DSFieldKey> fields, List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
		// Subclasses only need to implement iterator(); the shared helper does the collecting over
		// it.
		collectDistinctValueWithIterator(iterator(), valueCollecter, fields, exsitField, filters);
	}

	/**
	 * 获取字段日期范围值，如没有字段或数据源数据，则返回首尾均为null的日期数组
	 */
	@Override
	public Calendar[] getDateScope(DSFieldKey field)
			throws AbstractDataSourceException, InterruptedException {
		Calendar maxCalendar = null;
		Calendar minCalendar = null;
		String fieldName = field.getPropertyName();
		int fieldNameIndex = metaInfo.getFieldNameIndex(fieldName);
		// A field the metadata does not know skips the scan, so the result is {null, null} rather
		// than an exception.
		if (fieldNameIndex >= 0) {
			Set<DSFieldKey> selectedDSFieldKey = new HashSet<DSFieldKey>();
			selectedDSFieldKey.add(field);

			IDataIterator dataIterator = iterator();
			try {
				// Only the one field is selected and no filters are passed, so every row of the
				// source is scanned.
				dataIterator.init(selectedDSFieldKey, null, null);
				while (dataIterator.hasNextRow()) {
					Map<String, Object> oneRowData = dataIterator.nextRow();
					Object value = oneRowData.get(field.toFullName());
					Calendar calendarValue = null;
					// Calendar, Date and epoch-millisecond Long values are compared; any other
					// type, or null, leaves calendarValue null and does not move a bound that is
					// already set.
					if (value instanceof Calendar) {
						calendarValue = (Calendar) value;
					} else if (value instanceof Date) {
						Date date = (Date) value;
						calendarValue = Calendar.getInstance();
						calendarValue.setTimeInMillis(date.getTime());
					} else if (value instanceof Long) {
						Long longValue = (Long) value;
						calendarValue = Calendar.getInstance();
						calendarValue.setTimeInMillis(longValue.longValue());
					}

					// When the bound is still null it simply takes the current value, even a null
					// one, so leading unusable rows leave it unset until the first real date.
					if (maxCalendar == null) {
						maxCalendar = calendarValue;
					} else {
						if (calendarValue != null) {
							if (calendarValue.compareTo(maxCalendar) > 0) {
								maxCalendar = calendarValue;
							}
						}
					}
					if (minCalendar == null) {
						minCalendar = calendarValue;
					} else {
						if (calendarValue != null) {
							if (calendarValue.compareTo(minCalendar) < 0) {
								minCalendar = calendarValue;
							}
						}
					}
				}
			} finally {
				CloseUtil.close(dataIterator);
			}
		}
		// The result is ordered as min then max; either or both stay null if no row held a usable
		// date.
		return new Calendar[] { minCalendar, maxCalendar };
	}

	@Override
	public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		// 如果没数据直接返回空
		if (!hasData()) {
			// Unlike getDateScope, a source with no data yields null rather than an array of
			// nulls.
			return null;
		}

		String fieldName = field.getPropertyName();
		int fieldNameIndex = metaInfo.getFieldNameIndex(fieldName);
		DataType dataType = metaInfo.getFieldDataType(fieldNameIndex);

		// 字段不存在，或者非数字类型，数据类型为null，均不支持取值范围
		if ((dataType == null) || (DataType.INT != dataType && DataType.NUMBER != dataType)) {
			return null;
		}

		// 逐行遍历数据，由所有数值决定上下界范围值
		BigDecimal minValue = null;
		BigDecimal maxValue = null;

		IDataIterator dataIterator = iterator();
		try {
			Set<DSFieldKey> selectedDsFieldKey = new HashSet<DSFieldKey>();
			selectedDsFieldKey.add(field);
			dataIterator.init(selectedDsFieldKey, null, null);
			while (dataIterator.hasNextRow()) {
				// 检查任务是否中断
				ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);

				Map<String, ?> row = dataIterator.nextRow();
				Object value = row.get(field.toFullName());
				// Null cells are skipped, so they never become a bound.
				if (value == null) {
					continue;
				}

				BigDecimal comparingValue = null;
				if (value instanceof BigDecimal) {
					comparingValue = (BigDecimal)value;
				} else {
					// Non-BigDecimal values are parsed from their string form; for example Integer
					// 42 becomes 42 and Double 1.5 becomes 1.5.
					comparingValue = new BigDecimal(String.valueOf(value));
				}

				// For example, the rows 3, null, 7 leave min 3 and max 7.
				if (minValue == null) {
					minValue = comparingValue;
				} else {
					minValue = minValue.min(comparingValue);
				}

				if (maxValue == null) {
					maxValue = comparingValue;
				} else {
					maxValue = maxValue.max(comparingValue);
				}
			}
		} finally {
			CloseUtil.close(dataIterator);
		}

		// Only null cells were seen, so there is no range to report.
		if (minValue == null && maxValue == null) {
			return null;
		}
		return new BigDecimal[] {minValue, maxValue};
	}

}
