/*
 * Handles not in, the mirror of the in supplier. SQL gets a NotInSqlConditionBuilder sized to the
 * set, with each element as a raw parameter. The entity filter splits converted values into groups
 * of at most 256 and builds a not in filter per group. It folds those filters pairwise with AND,
 * then ORs the result with a null test so that rows without a value are kept.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.NotInSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.util.valueconvert.SetValueHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotInComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotInComparator();
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        // Elements are added unconverted, bypassing getValueHandler; a null set adds nothing.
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
            return new NotInSqlConditionBuilder(listValue.size());
        }
        return new UnsupportSqlCondtionBuilder(false);
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        return getNotInFilterConstructor(getCompareFilter());
    }

    public static IEntityFilter getNotInFilterConstructor(CompareFilter compareFilter) {

        Collection<?> valueCollections = (Collection<?>) compareFilter.getRuntimeComparedValue();
        // The value must be non-null here. An empty set returns a constant 1 = 1 filter, which
        // excludes nothing and keeps all rows.
        if (valueCollections.isEmpty()) {
            return new SimpleEntityFilter("1", "=", 1);
        }
        PrimaryDataValueHandlerDelegate primaryDataValueHandling = compareFilter.getPrimaryDataValueHandler();
        List<IEntityFilter> entityFilters = createEntityFilterList(compareFilter, valueCollections, primaryDataValueHandling);
        IEntityFilter entityFilter = mergeFilters(entityFilters);
        // The null side uses "empty or not exist" when the filter supports it, else "is null";
        // either way it carries no value.
        SimpleEntityFilter nullFilter = new SimpleEntityFilter(compareFilter.getFilterName(), compareFilter.supportEmptyOrNotExistFilter() ? "empty or not exist"
                : "is null", null);
        // The null test is ORed around the whole AND chain, so a row with a null field passes
        // whatever the groups say.
        return new EntityFilterPair(entityFilter, "or", nullFilter);
    }

    private static IEntityFilter mergeFilters(List<IEntityFilter> entityFilters) {
        // Ends when one filter remains; the list is never empty, because empty collections return
        // earlier.
        if (entityFilters.size() == 1) {
            return entityFilters.get(0);
        }

        List<IEntityFilter> mergedResult = doBinaryMerge(entityFilters);
        return mergeFilters(mergedResult);
    }

    private static List<IEntityFilter> doBinaryMerge(List<IEntityFilter> entityFilters) {
        // Groups are joined with AND, since a value must be outside every group to be outside the
        // set; 3 groups become [A AND B, C], then (A AND B) AND C.
        Iterator<IEntityFilter> iterator = entityFilters.iterator();
        List<IEntityFilter> mergedResult = new ArrayList<>();
        while (iterator.hasNext()) {
            IEntityFilter filter1 = iterator.next();
            if (iterator.hasNext()) {
                IEntityFilter filter2 = iterator.next();
                EntityFilterPair pair = new EntityFilterPair(filter1, "AND", filter2);
                mergedResult.add(pair);
            } else {
                mergedResult.add(filter1);
            }
        }
        return mergedResult;
    }

    private static List<IEntityFilter> createEntityFilterList(CompareFilter compareFilter, Collection<?> valueCollections, PrimaryDataValueHandlerDelegate primaryDataValueHandling) {
        List<IEntityFilter> entityFilters = new ArrayList<>();
        // A group closes at every 256th element or at the last one, so 256 values give one group
        // and 257 give groups of 256 and 1.
        Set<Object> groupFilterValues = new HashSet<>(valueCollections.size());
        int count = 0;
        for (Object value : valueCollections) {
            count++;
            Object entityFilterValue = primaryDataValueHandling.toCloudEntityFilterValue(value);
            // Values are stored after conversion in a set, so duplicates after conversion shrink a
            // group below its count.
            groupFilterValues.add(entityFilterValue);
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
        // String mode renders the group as " ( a,b ) " text via String.valueOf in set iteration
        // order; otherwise the set itself is passed as the filter value.
        if (compareFilter.needConvertFilterValueToString()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" ( ");
            for (Object value : groupFilterValues) {
                stringBuilder.append(String.valueOf(value)).append(',');
            }
            // Removes the last comma; each group holds at least one value, so there is always one
            // to remove.
            stringBuilder.setLength(stringBuilder.length() - 1);
            stringBuilder.append(" ) ");
            return new SimpleEntityFilter(compareFilter.getFilterName(), "not in", stringBuilder.toString());
        } else {
            return new SimpleEntityFilter(compareFilter.getFilterName(), "not in", groupFilterValues);
        }
    }
}
