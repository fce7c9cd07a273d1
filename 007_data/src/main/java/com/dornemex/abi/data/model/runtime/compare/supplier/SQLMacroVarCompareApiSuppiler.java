/*
 * Supplies the runtime parts for a filter whose compared value names a macro variable. A static
 * provider, set through registMacroVarComparator, decides for the current user context whether
 * that variable is multi-valued. Each method repeats this check and switches between IN handling
 * over a Set and single-value equality. Most methods call the provider directly, so it has to be
 * registered before this supplier is used.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.domain.macro.IMacroVarProvider;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.MacroVarValueHandler;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;

import java.util.List;
import java.util.Set;

/**
 * 宏替换变量的接口实现
 * 
 *
 */

public class SQLMacroVarCompareApiSuppiler extends AbstractComparatorRuntimeApiSupplier {

	/**
	 * Shared by every instance of this class; each call to registMacroVarComparator replaces it,
	 * so the last registration is the one in use.
	 */
	private static IMacroVarProvider macroVarComparator;

	public static void registMacroVarComparator(IMacroVarProvider varComparator) {
		macroVarComparator = varComparator;
	}

	@Override
	public IComparator getComparator() {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getUserContext())) {
			return new IComparator.InComparator();
		} else {
			return new IComparator.EqualComparator();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public SqlConditionBuilder getSqlCondition() {
		Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
		// Without a runtime value no condition is built. An empty multi-value set below is treated
		// the same way, instead of creating an IN builder for zero values.
		if (null == runtimeCompareValue) {
			return new UnsupportSqlCondtionBuilder(false);
		}
		String comparedValue = (String) getCompareFilter().getComparedValue();
		if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getUserContext())) {
			Set<Object> filterValues = (Set<Object>) runtimeCompareValue;
			int size = filterValues.size();
			if (size > 0) {
				// The IN builder is sized from the same Set that collectDbFilterValue adds. For a
				// set of three values it is built for three, and three parameters are added.
				return new InSqlConditionBuilder(size);
			} else {
				return new UnsupportSqlCondtionBuilder(false);
			}
		} else {
			return new SqlConditionBuilder("=");
		}
	}

	@Override
	public void collectDbFilterValue(List<Object> filterParams) {
		Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
		// A null value adds no parameters, which matches the unsupported builder that
		// getSqlCondition returns in this case.
		if(null == runtimeValue) {
			return;
		}
		String comparedValue = (String) getCompareFilter().getComparedValue();
		if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getUserContext())) {
			@SuppressWarnings("unchecked")
			Set<Object> filterValues = (Set<Object>) runtimeValue;
			filterParams.addAll(filterValues);
		} else {
			filterParams.add(runtimeValue);
		}
	}

	@Override
	public IValueHandler getValueHandler() {
		return new MacroVarValueHandler(macroVarComparator, getCompareFilter().getPrimaryDataValueHandler(), getCompareFilter().getUserContext());
	}

	@Override
	public IEntityFilter getFilterConstructor() {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getUserContext())) {
			// Multi-valued variables reuse the IN filter construction shared with
			// InComparaApiSupplier.
			return InComparaApiSupplier.getInFilterConstructor(getCompareFilter());
		} else {
			Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
			if(null == runtimeValue) {
				// With no value for a single-valued variable, the filter becomes "1 != 1". It is
				// always false, so nothing matches rather than everything.
				return new SimpleEntityFilter("1", "!=", 1);
			}
			PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
			return new SimpleEntityFilter(getCompareFilter().getFilterName(), "=", primaryDataValueHandler.toCloudEntityFilterValue(runtimeValue));
		}
	}
}
