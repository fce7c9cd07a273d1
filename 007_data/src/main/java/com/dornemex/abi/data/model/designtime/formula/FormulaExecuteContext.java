/*
 * Resolves field references while a formula is evaluated against one bound row of raw values.
 * getValue looks a name up in the calculated map, then the pri map, then the all-field map. It
 * works out a missing calculated value on demand, converts it, and caches it in the row. It turns
 * Long timestamps of date fields into Calendars. All three maps and bindData must be set before
 * any evaluation, since getValue reads them without null checks.
 */
package com.dornemex.abi.data.model.designtime.formula;

import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.util.AbstractConverter;
import com.dornemex.abi.data.util.OutputDataTypeUtils;
import com.dornemex.abi.datasource.meta.DataType;

import java.util.Calendar;
import java.util.Map;

/**
 * 公式执行上下文
 */
public class FormulaExecuteContext extends AbstractExecuteContext {
	
	// 只有需重新计算的字段
	private Map<String, RuntimeProperty> _calculatePropertiesMap;
	
	// 非计算且当前内存模型里不存在此字段，且数据库里存在此字段
	private Map<String, RuntimeProperty> _priPropertiesMap;
	
	// 所有字段
	private Map<String, RuntimeProperty> _allPropertiesMap;
	
	/*
	 * 一行数据, 其中值是非格式化处理过的
	 * 仅仅底层公式引擎自己使用此MAP
	 * 表现层不要再对此MAP进行任何操作
	 * 否则极可能会引入数据不一致的问题
	 */
	private Map<String, Object> _rowData;
	
	public void setCalculatePropertiesMap(Map<String, RuntimeProperty> calculatePropertiesMap) {
		_calculatePropertiesMap = calculatePropertiesMap;
	}
	
	public void setPriPropertiesMap(Map<String, RuntimeProperty> priPropertiesMap) {
		_priPropertiesMap = priPropertiesMap;
	}
	
	public Map<String, RuntimeProperty> getAllPropertiesMap() {
		return _allPropertiesMap;
	}
	
	public void setAllPropertiesMap(Map<String, RuntimeProperty> allPropertiesMap) {
		_allPropertiesMap = allPropertiesMap;
	}
	
	/**
	 * The caller's map is held as is, so values that getValue computes and puts are written
	 * straight into the caller's row.
	 */
	public void bindData(Map<String, Object> rowData) {
		_rowData = rowData;
	}
	
	@Override
	public Object getValue(IExpr expr) throws ExecuteException {
		if (expr instanceof RefExpr) {
			String fieldName = ((RefExpr)expr).getName();
			// A name missing from all three maps fails with REF_NOT_FOUND before the row is read.
			RuntimeProperty property = getRuntimeProperty(fieldName);
			if (property == null) {
				throw new ExecuteException(ExecuteException.REF_NOT_FOUND, expr);
			}
			Object value = _rowData.get(fieldName);
			if (value == null) {
				// 值为空并且是重新计算的字段则需要计算
				if (property.isCalculation()) {
					if (property.isValidCalculation()) {
						IExpr refExpr = property.getExpr();
						// Nested references inside this formula come back through this same
						// getValue, so calculated fields that depend on other calculated fields
						// are filled in depth-first.
						value = refExpr.execute(this);
						// 转换一下数据，使之与字段类型对应
						DataType inputdataType = property.getInputDataType();
						DataType outputDataType = property.getOutputDataType();
						value = AbstractConverter.convert(inputdataType, outputDataType, value);
					}
					// The put also runs when the calculation is invalid and value is still null,
					// so later lookups for that field take this branch again.
					_rowData.put(property.getName(), value);
				}
			} else if (value instanceof Long
					&& (property.getOutputDataType() == DataType.DATETIME || property.getOutputDataType() == DataType.DATE)) {
				// This branch runs only for values already present in the row, so values just
				// computed above are not turned into Calendars here.
				value = createCalendar((Long) value);
			}
			return OutputDataTypeUtils.handle(property.getOutputDataType(), value);
		}
		// This context resolves only reference expressions; every other expression type passed in
		// ends here.
		throw new RuntimeException("Unsupported");
	}
	
	/**
	 * The first map that holds the name wins, so a field in the calculated map shadows one of the
	 * same name in the other two; null means the name is unknown in all three.
	 */
	private RuntimeProperty getRuntimeProperty(String fieldName) {
		RuntimeProperty property = _calculatePropertiesMap.get(fieldName);
		if (property == null) {
			property = _priPropertiesMap.get(fieldName);
		}
		if(null == property){
			property=_allPropertiesMap.get(fieldName);
		}
		return property;
	}
	
	/**
	 * Sets the time on the inherited temporary calendar and returns what
	 * CalendarUtil.copyNewInstance builds from it, not the temporary calendar itself.
	 */
	private Calendar createCalendar(long timestamp) {
		Calendar calendar = getTempCalendar();
		calendar.setTimeInMillis(timestamp);
		return CalendarUtil.copyNewInstance(calendar);
	}
}
