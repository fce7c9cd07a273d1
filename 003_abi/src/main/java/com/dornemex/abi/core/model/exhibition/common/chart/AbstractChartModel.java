/*
 * Sorts plain values and ordering-capable chart items by each item's ordering value, using a
 * locale-aware comparator. Plain values are wrapped in OrderingObject, while IOrderingSupported
 * items are used as they are. DefaultComparator casts both ordering values to Comparable and hands
 * the pair to CommonComparator. Both list builders insert items one at a time at a binary-search
 * position, so the growing list stays sorted after every step.
 */
package com.dornemex.abi.core.model.exhibition.common.chart;

import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractChartModel extends AbstractComparableObject {

    public static interface IOrderingSupported {
        public Object getOrderingValue();
    }

    public static class OrderingObject implements IOrderingSupported {
        private Object _orderingVaue;

        public OrderingObject(Object orderingVaue) {
            _orderingVaue = orderingVaue;
        }

        @Override
        public Object getOrderingValue() {
            return _orderingVaue;
        }
    }

    protected static class DefaultComparator implements Comparator<IOrderingSupported> {
        private CommonComparator _comparer;

        public DefaultComparator(Locale locale) {
            _comparer = new CommonComparator(locale);
        }

        @Override
        public int compare(IOrderingSupported o1, IOrderingSupported o2) {
            // A non-null ordering value that is not Comparable fails here with ClassCastException.
            Comparable<?> v1 = (Comparable<?>) o1.getOrderingValue();
            Comparable<?> v2 = (Comparable<?>) o2.getOrderingValue();
            return this._comparer.compare(v1, v2);
        }
    }

    /**
     * The list must already be sorted under the same comparator. binarySearch returns the match
     * index, or -(insertion point) - 1 when there is no match. For a list ordered [a, c] and item
     * b it returns -2, which gives index 1. On a match the new item goes in before the element
     * found.
     */
    protected static int searchInsertingIndex(IOrderingSupported item, List<? extends IOrderingSupported> list, Comparator<IOrderingSupported> comparator) {
        int insertionPoint = Collections.binarySearch(list, item, comparator);
        int idx = insertionPoint > -1 ? insertionPoint : -insertionPoint - 1;
        return idx;
    }

    public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractChartModel> {
        @Override
        protected AbstractChartModel decode(Json json) {
            // Every decoded model is a MultiSeriesChartModel, whatever the JSON holds.
            return fromJson(json, MultiSeriesChartModel.class);
        }
    }

    // 将值集合转化为一个有序的包装列表
    public static List<IOrderingSupported> toOrderedWrapList(Set<?> valueCollector,
            Locale sortingContext) {
        DefaultComparator comparator = new DefaultComparator(sortingContext);
        List<IOrderingSupported> sortingList = new ArrayList<IOrderingSupported>();
        // This is an insertion sort: each add shifts the later elements, so cost grows
        // quadratically with the set size. An empty set yields an empty list.
        for (Object value : valueCollector) {
            IOrderingSupported item = new OrderingObject(value);
            int idx = searchInsertingIndex(item, sortingList, comparator);
            sortingList.add(idx, item);
        }
        return sortingList;
    }

    public static <T extends IOrderingSupported> List<T> toOrderedCollection(
            Collection<T> valueCollector, Locale sortingContext) {
        DefaultComparator comparator = new DefaultComparator(sortingContext);
        List<T> sortingList = new ArrayList<T>();
        // The input collection is left unchanged; the result is a new list.
        for (T item : valueCollector) {
            int idx = searchInsertingIndex(item, sortingList, comparator);
            sortingList.add(idx, item);
        }
        return sortingList;
    }
}
