/*
 * Supplies the runtime parts for a filter whose compared value is the name of a SystemVarType
 * constant. Each method resolves that constant and checks whether it is a collection type.
 * Collection types take IN handling over a Set; the others take single-value equality. The runtime
 * value comes from the compare filter. The entity filter is converted through the compare filter's
 * primary data value handler.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.util.valueconvert.SystemVarValueHandler;

import java.util.List;
import java.util.Set;

public class SystemVarCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

	@Override
	public IComparator getComparator() {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		// valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
		// and a null name throws NullPointerException.
		SystemVarType varType = SystemVarType.valueOf(comparedValue);
		if (varType.isCollectionType()) {
			return new IComparator.InComparator();
		} else {
			return new IComparator.EqualComparator();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public SqlConditionBuilder getSqlCondition() {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		SystemVarType varType = SystemVarType.valueOf(comparedValue);
		Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
		// A null runtime value gets an unsupported builder instead of an equality or IN condition.
		if (null == runtimeCompareValue) {
			return new UnsupportSqlCondtionBuilder(false);
		}
		if (varType.isCollectionType()) {
			Set<Object> listValue = (Set<Object>)runtimeCompareValue;
			// An empty set gets an unsupported builder. A set of three values gets an IN builder
			// sized three, which matches the three parameters collectDbFilterValue adds.
			if (!listValue.isEmpty()) {
				return new InSqlConditionBuilder(listValue.size());
			} else {
				return new UnsupportSqlCondtionBuilder(false);
			}
		} else {
			return new SqlConditionBuilder("=");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void collectDbFilterValue(List<Object> filterParams) {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		SystemVarType varType = SystemVarType.valueOf(comparedValue);
		Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
		// valueOf has already run at this point, so an unknown name still throws even when the
		// runtime value is null.
		if(null == runtimeValue) {
			return;
		}
		// Collection values are added one by one in the Set's iteration order; a scalar value is
		// added as a single parameter.
		if (varType.isCollectionType()) {
			Set<Object> objs = (Set<Object>)runtimeValue;
			filterParams.addAll(objs);
		} else {
			filterParams.add(runtimeValue);
		}
	}

	@Override
	public IValueHandler getValueHandler() {
		return new SystemVarValueHandler(getCompareFilter().getUserContext(), getCompareFilter().getPrimaryDataValueHandler());
	}

	@Override
	public IEntityFilter getFilterConstructor() {
		String comparedValue = (String) getCompareFilter().getComparedValue();
		SystemVarType varType = SystemVarType.valueOf(comparedValue);
		if (varType.isCollectionType()) {
			return InComparaApiSupplier.getInFilterConstructor(getCompareFilter());
		} else {
			Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
			if(null == runtimeValue) {
				// A missing single value becomes the always-false "1 != 1", so the filter matches
				// no rows.
				return new SimpleEntityFilter("1", "!=", 1);
			}
			PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
			return new SimpleEntityFilter(getCompareFilter().getFilterName(), "=", primaryDataValueHandler.toCloudEntityFilterValue(runtimeValue));
		}
	}
}
