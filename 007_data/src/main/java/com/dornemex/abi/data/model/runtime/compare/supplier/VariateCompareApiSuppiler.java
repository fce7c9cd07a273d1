/*
 * Forwards every comparison call to either a macro-variable supplier or a system-variable
 * supplier. The choice is made from the compare filter's value mode on first use, and that
 * supplier is then reused for every later call.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;

import java.util.List;

public class VariateCompareApiSuppiler extends AbstractComparatorRuntimeApiSupplier {

	/**
	 * Cached delegate; it stays null until the first call and is not rebuilt after that.
	 */
	private AbstractComparatorRuntimeApiSupplier comparatorRuntimeApiSupplier;

	private AbstractComparatorRuntimeApiSupplier getComparatorApiSupplier() {
		if (comparatorRuntimeApiSupplier == null) {
			ValueMode valueMode = getCompareFilter().getValueMode();
			// Only MacroVar selects the macro supplier; every other value mode, including null,
			// selects the system-variable supplier.
			if (valueMode == ValueMode.MacroVar) {
				comparatorRuntimeApiSupplier = new SQLMacroVarCompareApiSuppiler();
			} else {
				comparatorRuntimeApiSupplier = new SystemVarCompareApiSupplier();

			}
			// The delegate receives this supplier's compare filter once, when it is created. A
			// compare filter set later does not reach the cached delegate or change the chosen
			// mode.
			comparatorRuntimeApiSupplier.setCompareFilter(getCompareFilter());
		}
		return comparatorRuntimeApiSupplier;
	}

	@Override
	public IComparator getComparator() {
		return getComparatorApiSupplier().getComparator();
	}

	@Override
	public SqlConditionBuilder getSqlCondition() {
		return getComparatorApiSupplier().getSqlCondition();
	}

	@Override
	public void collectDbFilterValue(List<Object> filterParams) {
		getComparatorApiSupplier().collectDbFilterValue(filterParams);

	}

	@Override
	public IValueHandler getValueHandler() {
		return getComparatorApiSupplier().getValueHandler();
	}

	@Override
	public IEntityFilter getFilterConstructor() {
		return getComparatorApiSupplier().getFilterConstructor();
	}
}
