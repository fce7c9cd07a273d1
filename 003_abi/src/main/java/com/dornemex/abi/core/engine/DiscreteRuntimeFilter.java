/*
 * Decides whether one value passes a discrete filter by turning it into the same string form as
 * the filter's selected values and testing membership. The constructor copies the selections and
 * works out the include or exclude mode, plus the case where nothing can pass; isAccepted then
 * reads only that state.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.meta.DataType;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 处理离散型运行期Filter用的过滤器。
 */
class DiscreteRuntimeFilter
		extends AbstractRuntimeDsFilter {

	private Set<String> _comparingSet;
	private boolean _isComparingExclude;
	private boolean _isExcludeAll;
	private Formater _formater;
	private FilterPreparedValueGainer.IDateReprocessing _reprocessing;

	/**
	 * 构造一个过滤器。
	 * 
	 * @param field
	 *            区域字段。 非空。
	 * @param filter
	 *            过滤设置。 非空。
	 */
	public DiscreteRuntimeFilter(AnalyticalField field, DiscreteFilter filter) {
		super(field, filter);
		prepare(filter);
	}

	private void prepare(DiscreteFilter filter) {
		_comparingSet = new HashSet<String>();
		_comparingSet.addAll(filter.getSelecteds());
		_isComparingExclude = filter.isExclude();
		// Nothing passes when excluding the full value set, or when including with no selection at
		// all.
		_isExcludeAll = _isComparingExclude && filter.isFullValue() || !_isComparingExclude && _comparingSet.isEmpty();
		prepareFormater();
	}

	private void prepareFormater() {
		if (DataType.DATE == getField().getDataType()) {
			// Date fields convert values through the date-part reader and get no number formatter.
			_reprocessing = new FilterPreparedValueGainer.DatePartUnifiedReader(getField());
		} else {
			String formatString = getField().getUsableNumberFormat();
			if (null != formatString && formatString.length() > 0) {
				_formater = new Formater(formatString);
			}
		}
	}

	@Override
	public boolean isAccepted(Object value) throws AnalysisException {
		if (_isExcludeAll) {
			return false;
		}
		String str = null;
		if (value instanceof ParentChildDimensionMember) {
			// Parent-child members are matched by their id value.
			value = ((ParentChildDimensionMember) value).getIdValue();
		} else {
			if (null != value) {
				if (null != _reprocessing) {
					value = _reprocessing.toPromissoryValue((Calendar) value);
				}
			}
		}
		if (null != value) {
			if (null != _formater) {
				str = _formater.format(value);
			} else {
				str = value.toString();
			}
		}
		// A null value gives a null string, which matches only when null is among the selections.
		// Example: including {"A"}, "A" passes and "B" fails; excluding inverts both.
		boolean isContains = _comparingSet.contains(str);
		return _isComparingExclude && !isContains || !_isComparingExclude && isContains;
	}

}
