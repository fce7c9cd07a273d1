/*
 * Handles the in comparison, where the runtime value is a Set. SQL gets an InSqlConditionBuilder
 * sized to the set, with every element as a raw parameter. The entity filter converts each element
 * and splits the values into groups of at most 256. It builds one in filter per group and folds
 * the groups pairwise with OR until one remains. That path is public and static through
 * getInFilterConstructor, which takes the CompareFilter as an argument.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.util.valueconvert.SetValueHandler;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * in
 * runtime 条件: 是 Set
 */
public class InComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.InComparator();
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        // Elements are added unconverted, without going through getValueHandler; a null set adds
        // nothing.
        Set<?> runtimeValue = (Set<?>) getCompareFilter().getRuntimeComparedValue();
        if (null == runtimeValue) {
            return;
        }
        filterParams.addAll(runtimeValue);
    }

    @Override
    public IValueHandler getValueHandler() {
        return new SetValueHandler(getCompareFilter().getPrimaryDataValueHandler());
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
        Set<?> listValue = (Set<?>) runtimeCompareValue;
        // An empty set gets UnsupportSqlCondtionBuilder; otherwise the builder is sized to the
        // count of parameters that collectDbFilterValue adds.
        if (!listValue.isEmpty()) {
            return new InSqlConditionBuilder(listValue.size());
        }
        return new UnsupportSqlCondtionBuilder(false);
    }


    @Override
    public IEntityFilter getFilterConstructor() {
        return getInFilterConstructor(getCompareFilter());
    }

    public static IEntityFilter getInFilterConstructor(CompareFilter compareFilter) {

        Collection<?> valueCollections = (Collection<?>) compareFilter.getRuntimeComparedValue();
        // An empty collection gives the constant filter 1 != 1, which matches no row.
        if (CollectionUtils.isEmpty(valueCollections)) {
            return new SimpleEntityFilter("1", "!=", 1);
        }
        PrimaryDataValueHandlerDelegate primaryDataValueHandler = compareFilter.getPrimaryDataValueHandler();
        
        List<IEntityFilter> entityFilters = createEntityFilterList(compareFilter, valueCollections, primaryDataValueHandler);
        return mergeFilters(entityFilters);
    }

    private static IEntityFilter mergeFilters(List<IEntityFilter> entityFilters) {
        // Recursion ends when one filter is left; the list is never empty, because empty
        // collections return earlier.
        if (entityFilters.size() == 1) {
            return entityFilters.get(0);
        }

        List<IEntityFilter> mergedResult = doBinaryMerge(entityFilters);
        return mergeFilters(mergedResult);
    }

    private static List<IEntityFilter> doBinaryMerge(List<IEntityFilter> entityFilters) {
        // Pairs neighbours with OR and carries an odd last one over unpaired, so 5 filters become
        // [A OR B, C OR D, E], then [(A OR B) OR (C OR D), E], then one.
        Iterator<IEntityFilter> iterator = entityFilters.iterator();
        List<IEntityFilter> mergedResult = new ArrayList<>();
        while (iterator.hasNext()) {
            IEntityFilter filter1 = iterator.next();
            if (iterator.hasNext()) {
                IEntityFilter filter2 = iterator.next();
                EntityFilterPair pair = new EntityFilterPair(filter1, "OR", filter2);
                mergedResult.add(pair);
            } else {
                mergedResult.add(filter1);
            }
        }
        return mergedResult;
    }

    private static List<IEntityFilter> createEntityFilterList(CompareFilter compareFilter, Collection<?> valueCollections, PrimaryDataValueHandlerDelegate primaryDataValueHandler) {
        List<IEntityFilter> entityFilters = new ArrayList<>();
        // A group closes at every 256th element or at the final one, so 600 values give groups of
        // 256, 256 and 88.
        Set<Object> groupFilterValues = new HashSet<>(valueCollections.size());
        int count = 0;
        for (Object value : valueCollections) {
            count++;
            Object entityFilterValue = primaryDataValueHandler.toCloudEntityFilterValue(value);
            // Converted values go into a set, so inputs that convert to the same value leave a
            // group smaller than its count.
            groupFilterValues.add(entityFilterValue);
            // When the size is an exact multiple of 256, the last element takes this branch, so no
            // empty group is added.
            if (count % 256 == 0) {
                entityFilters.add(createEntityFilter(compareFilter, groupFilterValues));
                groupFilterValues = new HashSet<>();
            } else if (count == valueCollections.size()) {
                entityFilters.add(createEntityFilter(compareFilter, groupFilterValues));
            }
        }
        return entityFilters;
    }

    private static IEntityFilter createEntityFilter(CompareFilter compareFilter, Set<Object> groupFilterValues) {
        // In string mode the group becomes text such as " ( 1,2,3 ) ", joined with String.valueOf
        // in set iteration order; otherwise the set itself is the filter value.
        if (compareFilter.needConvertFilterValueToString()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" ( ");
            for (Object value : groupFilterValues) {
                stringBuilder.append(String.valueOf(value)).append(',');
            }
            // Drops the trailing comma; each group holds at least one value, so there is always a
            // comma to remove.
            stringBuilder.setLength(stringBuilder.length() - 1);
            stringBuilder.append(" ) ");
            return new SimpleEntityFilter(compareFilter.getFilterName(), "in", stringBuilder.toString());
        } else {
            return new SimpleEntityFilter(compareFilter.getFilterName(), "in", groupFilterValues);
        }
    }
}
