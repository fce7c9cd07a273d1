/*
 * Per-group aggregators for column values, built by create from an Aggregation constant. Callers
 * feed cell values with append, merge partial results for the same group with add, copy another
 * aggregator's state with carry, and read the result with getValue. putExecResult stores a result
 * computed elsewhere; where a subclass keeps a separate _result field, that value takes precedence
 * over the accumulated state. Dates are carried as numbers, converted to and from Calendar through
 * DateAsNumber1900. JsonDecoder rebuilds an aggregator from the JSON keys present, and the shared
 * EmptyInstead sentinel stands for an aggregator with no state.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.common.i18n.util.DateAsNumber1900;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.monitor.heapsize.OccupyByte;
import com.dornemex.abi.util.JsonUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 分组中数值列聚合器。
 */
public abstract class Aggregator {

    /**
     * Folds one cell value into the state; most subclasses silently skip anything that is not a
     * BigDecimal, so null and Calendar inputs leave them unchanged.
     */
    public abstract void append(Object entity);

    /**
     * Replaces this aggregator's state with that of another of the same kind; in every subclass
     * shown, a mismatched class throws a RuntimeException.
     */
    public abstract void carry(Aggregator another);

    public abstract Object getValue();

    /**
     * Merges another partial aggregator of the same kind into this one, for example when combining
     * per-block results for one group.
     */
    public abstract void add(Aggregator another);

    /**
     * Tests whether two aggregators hold equal state; most subclasses first swap the EmptyInstead
     * sentinel for a fresh empty instance of their own type.
     */
    public abstract boolean comparing(Aggregator another);

    /**
     * 写入执行得到的结果
     */
    public abstract void putExecResult(Object result, DataType colType);
    
    /**
     * 获取该对象本身及其持有对象在堆中占用的字节数
     */
    public abstract int getHeapSize();

    /**
     * Only valid where getValue yields a BigDecimal or null; for a Properties aggregator, whose
     * value is a Set, the cast throws ClassCastException.
     */
    public final BigDecimal getNumberValue() {
        return (BigDecimal) getValue();
    }

    /**
     * Interprets the numeric result as a date number; returns null for an empty aggregator instead
     * of building a Calendar.
     */
    public final Calendar getCalendarValue() {
        BigDecimal bigDecimal = getNumberValue();
        return bigDecimal == null ? null : bigDecimalToCalendar(bigDecimal);
    }

    /**
     * Goes through doubleValue, so a BigDecimal with more digits than a double can hold is rounded
     * before conversion.
     */
    public static Calendar bigDecimalToCalendar(BigDecimal bigDecimal) {
        Calendar calendar = CalendarUtil.create();
        DateAsNumber1900.parseNumberToCalendar(bigDecimal.doubleValue(), calendar);
        return calendar;
    }

    /**
     * Inverse of bigDecimalToCalendar; Max and Min use it so that date results are stored in the
     * same numeric form as numbers.
     */
    public static BigDecimal calendarToBigDecimal(Calendar c) {
        return BigDecimal.valueOf(DateAsNumber1900.readDateAsNumber(c));
    }
    
    /**
     * Maps each Aggregation constant to a new, empty aggregator; every call returns a fresh
     * instance, never a shared one.
     */
    public static Aggregator create(Aggregation aggregation) {
        switch (aggregation) {
        case SUM:
            return new Sum();
        case AVG:
            return new Avg();
        case CNT:
            return new Count();
        case CNTD:
            return new CountDistinct();
        case MAX:
            return new Max();
        case MIN:
            return new Min();
        case MEDIAN:
            return new Median();
        case AGG:
            return new Agg();
        case PROPERTIES:
            return new Properties<>();
        case ROW_NUM:
            return new RowNum();
        }
        // Reached only when the switch has no case for the given constant.
        throw new RuntimeException("Modify here when new aggregation is defined.");
    }

    public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<Aggregator> { // NOPMD

        @Override
        protected Aggregator decode(Json json) { // NOPMD
            // The order of checks matters: _max and _min win first, and _sum together with _count
            // means Avg, so a JSON with only _count decodes as Count and one with only _sum as
            // Sum.
            Aggregator decoded;
            if (json.hasAttr("_max")) {
                decoded = fromJson(json, Max.class);
            } else if (json.hasAttr("_min")) {
                decoded = fromJson(json, Min.class);
            } else if (json.hasAttr("_sum")) {
                if (json.hasAttr("_count")) {
                    decoded = fromJson(json, Avg.class);
                } else {
                    decoded = fromJson(json, Sum.class);
                }
            } else if (json.hasAttr("_count")) {
                decoded = fromJson(json, Count.class);
            } else if (json.hasAttr("_value")) {
                decoded = fromJson(json, Agg.class);
            } else {
                // A JSON with none of the checked keys decodes to the shared sentinel, which acts
                // as an empty Sum.
                decoded = EmptyInstead.Single;
            }
            return decoded;
        }

    }

    /**
     * 求和
     */
    public static class Sum extends Aggregator {

        /**
         * Stays null until the first BigDecimal arrives, so an empty group sums to null, not zero.
         */
        private BigDecimal _sum;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                BigDecimal number = (BigDecimal) entity; // 仅支持BigDecimal，不支持Calendar
                _sum = _sum == null ? number : _sum.add(number);
            }
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Sum) {
                _sum = ((Sum) another)._sum;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            return _sum;
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Sum) {
                Sum another = (Sum) aggregator;
                // A null side is treated as absent: null plus 5 gives 5, 5 plus null gives 5, and
                // only two nulls give null.
                _sum = _sum == null ? another._sum : another._sum == null ? _sum : _sum.add(another._sum);
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            // The sentinel is itself a Sum with a null total, so it matches only a Sum that has
            // seen no values.
            another = another == EmptyInstead.Single ? new Sum() : another;
            if (another instanceof Sum) {
                Sum sum = (Sum) another;
                return _sum == null && sum._sum == null || _sum != null && _sum.equals(sum._sum);
            } else {
                return false;
            }
        }

        @Override
        public int getHeapSize() {
            // Fixed estimate: an aligned object header plus one reference, plus one BigDecimal,
            // whatever the value.
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE) + OccupyByte.BIGDECIMAL;
            return base;
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _sum = (BigDecimal) result;
            }
        }

    }

    /**
     * 求平均值
     */
    public static class Avg extends Aggregator {

        /**
         * _count and _sum accumulate appended values; _result, once set by putExecResult, takes
         * precedence in getValue and blocks further appends.
         */
        private long _count;
        private BigDecimal _sum;
        private BigDecimal _result;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                append((BigDecimal) entity); // 仅支持BigDecimal，不支持Calendar
            }
        }

        private void append(BigDecimal number) {
            // A result injected through putExecResult may not be mixed with raw values, so
            // appending after it throws.
            if (_result != null) {
                throw new RuntimeException("unsupported.");
            }
            _sum = _sum == null ? number : _sum.add(number);
            _count++;
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Avg) {
                _sum = ((Avg) another)._sum;
                _count = ((Avg) another)._count;
                _result = ((Avg) another)._result;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            if (_result != null) {
                return _result;
            } else if (_sum == null || _count == 0) {
                return null;
            } else {
                // The scale follows the sum but is clamped to 8 to 15 digits: sum 10 over count 3
                // has scale 0, so 8 is used and the value is 3.33333333; a sum with scale 20 is
                // cut to 15.
                int scale = Math.min(15, Math.max(8, _sum.scale())); // 小数位数保持在8~15位
                return _sum.divide(new BigDecimal(_count), scale, BigDecimal.ROUND_HALF_UP);
            }
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Avg) {
                // Merging is refused once an injected result is present, because that result
                // cannot be combined with raw sums and counts.
                if (_result != null) {
                    throw new RuntimeException("Same class needed.");
                } else {
                    Avg another = (Avg) aggregator;
                    _count += another._count;
                    _sum = _sum == null ? another._sum : another._sum == null ? _sum : _sum.add(another._sum);
                }
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Avg() : another;
            if (another instanceof Avg) {
                Avg avg = (Avg) another;
                // All three fields must match, so two averages with the same quotient but
                // different sums or counts compare unequal.
                return Objects.equals(_result, avg._result) && _count == avg._count && Objects.equals(_sum, avg._sum);
            } else {
                return false;
            }
            
        }

        @Override
        public int getHeapSize() {
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE + OccupyByte.LONG) + OccupyByte.BIGDECIMAL;
            return base;
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _result = (BigDecimal) result;
            }
        }

    }

    /**
     * 计数（非null才计数）
     */
    public static class Count extends Aggregator {

        /**
         * Counts non-null values of any type, not just numbers.
         */
        private long _count;

        @Override
        public void append(Object entity) {
            if (entity != null) {
                _count++;
            }
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Count) {
                _count = ((Count) another)._count;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            // Never null: an empty group yields a zero count.
            return new BigDecimal(_count);
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Count) {
                Count another = (Count) aggregator;
                _count += another._count;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Count() : another;
            if (another instanceof Count) {
                Count count = (Count) another;
                return _count == count._count;
            } else {
                return false;
            }
        }

        @Override
        public int getHeapSize() {
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.LONG);
            return base;
        }
 
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _count = ((BigDecimal) result).longValue();
            }
        }

    }

    /**
     * 计数（非null才计数，不重复）
     */
    public static class CountDistinct extends Aggregator {

        /**
         * Distinctness follows equals and hashCode, so BigDecimal 1.0 and 1.00 count as two values
         * because they differ in scale.
         */
        private Set<Object> _collector = new HashSet<>();
        private BigDecimal _result;

        @Override
        public void append(Object entity) {
            if (entity != null) {
                _collector.add(entity);
                // Clears the cached count so getValue recomputes it from the set.
                _result = null;
            }
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof CountDistinct) {
                _collector.clear();
                _collector.addAll(((CountDistinct) another)._collector);
                _result = ((CountDistinct) another)._result;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            if (_result == null) {
                // Lazily caches the set size; for example, appending "a", "a" and "b" caches 2
                // until the next append or add.
                _result = new BigDecimal(_collector.size());
            }
            return _result;
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof CountDistinct) {
                CountDistinct another = (CountDistinct) aggregator;
                _collector.addAll(another._collector);
                _result = null;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new CountDistinct() : another;
            if (another instanceof CountDistinct) {
                CountDistinct countDistinct = (CountDistinct) another;
                // Compares the collected sets, not the cached or injected _result.
                return _collector.equals(countDistinct._collector);
            } else {
                return false;
            }            
        }

        @Override
        public int getHeapSize() {
            // Grows with the number of distinct values, one map entry per element on top of the
            // base object and its backing hash map.
            int subs = _collector.size() * OccupyByte.MAP_ENTRY;
            int alignBase = OccupyByte.OBJECT + OccupyByte.REFERENCE;
            alignBase = OccupyByte.align(alignBase) + OccupyByte.HASHMAP + subs;
            return alignBase;
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _result = (BigDecimal) result;
            }
        }

    }

    /**
     * 求最大值
     */
    public static class Max extends Aggregator {

        /**
         * Null until the first BigDecimal, so an empty group has no maximum rather than zero.
         */
        private BigDecimal _max;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                append((BigDecimal) entity);
            }
        }

        private void append(BigDecimal number) {
            // BigDecimal.max compares numerically, so 2.0 and 2.00 tie and either may be kept.
            _max = _max == null ? number : _max.max(number);
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Max) {
                _max = ((Max) another)._max;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            return _max;
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Max) {
                Max another = (Max) aggregator;
                _max = _max == null ? another._max : another._max == null ? _max : _max.max(another._max);
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Max() : another;
            if (another instanceof Max) {
                Max max = (Max) another;
                return _max == null && max._max == null || _max != null && _max.equals(max._max);
            } else {
                return false;
            }

        }

        @Override
        public int getHeapSize() {
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE) + OccupyByte.BIGDECIMAL;
            return base;
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _max = (BigDecimal) result;
            } else if (result instanceof Calendar) {
                _max = calendarToBigDecimal((Calendar) result);
            }
        }

    }

    /**
     * 求最小值
     */
    public static class Min extends Aggregator {

        private BigDecimal _min;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                append((BigDecimal) entity);
            }
        }

        private void append(BigDecimal number) {
            _min = _min == null ? number : _min.min(number);
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Min) {
                _min = ((Min) another)._min;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            return _min;
        }

        @Override
        public void add(Aggregator aggregator) {
            // Merging the sentinel is treated as merging an empty Min, which leaves the minimum
            // unchanged.
            aggregator = aggregator == EmptyInstead.Single ? new Min() : aggregator;
            if (aggregator instanceof Min) {
                Min another = (Min) aggregator;
                _min = _min == null ? another._min : another._min == null ? _min : _min.min(another._min);
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Min() : another;
            if (another instanceof Min) {
                Min min = (Min) another;
                return _min == null && min._min == null || _min != null && _min.equals(min._min);
            } else {
                return false;
            }

        }

        @Override
        public int getHeapSize() {
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE) + OccupyByte.BIGDECIMAL;
            return base;
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _min = (BigDecimal) result;
            } else if (result instanceof Calendar) {
                _min = calendarToBigDecimal((Calendar) result);
            }
        }

    }
    
    /**
     * 求中位数
     */
    public static class Median extends Aggregator {

        /**
         * Every appended number is kept, because the median cannot be merged from partial results
         * without the full list.
         */
        private List<BigDecimal> _list = new LinkedList<>();
        private BigDecimal _result;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                _list.add((BigDecimal) entity);
                _result = null;
            }
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Median) {
                // Takes over the other aggregator's list object itself rather than a copy, so both
                // instances refer to the same list afterwards.
                _list = ((Median) another)._list;
                _result = ((Median) another)._result;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            // An empty list with no injected result returns null; otherwise a cached result is
            // reused until an append or add clears it.
            if (_result == null && !_list.isEmpty()) {
                sort();
                int size = _list.size();
                boolean odd = size % 2 == 1;
                // For size 3, halfIdx is 1 and the middle element is taken; for size 4, halfIdx is
                // 1 and elements 1 and 2 are averaged.
                int halfIdx = (size - 1) / 2;
                if (odd) {
                    _result = _list.get(halfIdx);
                } else {
                    Object m1 = _list.get(halfIdx);
                    Object m2 = _list.get(halfIdx + 1);
                    // Reuses Avg for the two middle values, so [1, 2, 3, 4] gives 5 over 2 at
                    // scale 8, that is 2.50000000.
                    Avg avg = new Avg();
                    avg.append(m1);
                    avg.append(m2);
                    _result = avg.getNumberValue();
                }
            }
            return _result;
        }

        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Median) {
                Median another = (Median) aggregator;
                _list.addAll(another._list);
                _result = null;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Median() : another;
            if (another instanceof Median) {
                Median median = (Median) another;
                // Sorts both lists in place before comparing, so comparing reorders the stored
                // values of both aggregators.
                median.sort();
                sort();
                return _list.equals(median._list);
            } else {
                return false;
            }
        }

        @Override
        public int getHeapSize() {
            int allItemSize = (OccupyByte.REFERENCE + OccupyByte.OBJECT) * _list.size();
            int alignBase = OccupyByte.OBJECT + OccupyByte.REFERENCE;
            alignBase = OccupyByte.align(alignBase) + allItemSize;
            return alignBase;
        }

        @SuppressWarnings("unchecked")
        private void sort() {
            // Skipped when a result is already present, leaving the list in insertion order.
            if (_result == null) {
                _list.sort(new Comparator<Object>() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        // Relies on every element being Comparable; append only ever adds
                        // BigDecimal values.
                        return ((Comparable<Object>) o1).compareTo((Comparable<Object>) o2);
                    }

                });
            }
        }

        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _result = (BigDecimal) result;
            }
        }
    }

    /**
     * Shared stateless placeholder produced by the JSON decoder; being a Sum with a null total, it
     * compares equal to any empty aggregator whose comparing maps it to a fresh instance.
     */
    private static class EmptyInstead extends Sum {

        /**
         * Single instance, compared by identity in the comparing methods.
         */
        public static final EmptyInstead Single = new EmptyInstead();

    }

    /**
     * 计算子表达式
     */
    public static class Agg extends Aggregator {

        /**
         * Holds only the latest value: each append replaces it rather than accumulating.
         */
        private BigDecimal _value;

        /**
         * Created on first use, so aggregators that never store sub-expression values carry no
         * map.
         */
        private Map<IExpr, Object> _interim;

        @Override
        public void append(Object entity) {
            if (entity instanceof BigDecimal) {
                // Last value wins: appending 3 then 7 leaves 7.
                _value = (BigDecimal) entity;
            }
        }

        @Override
        public void carry(Aggregator another) {
            if (another instanceof Agg) {
                _value = ((Agg) another)._value;
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @Override
        public Object getValue() {
            return _value;
        }

        /**
         * 此方法不支持，不做任何处理
         */
        @Override
        public void add(Aggregator aggregator) {

        }

        @Override
        public int getHeapSize() {
            // Counts the base object with two references, for _value and _interim, plus one
            // BigDecimal; the interim map's contents are not included.
            int base = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 2) + OccupyByte.BIGDECIMAL;
            return base;
        }


        @Override
        public boolean comparing(Aggregator another) {
            another = another == EmptyInstead.Single ? new Agg() : another;
            if (another instanceof Agg) {
                Agg agg = (Agg) another;
                return _value == null && agg._value == null || _value != null && _value.equals(agg._value);
            } else {
                return false;
            }
        }

        /**
         * Lazy creation keeps the map null until the first set or get call.
         */
        private Map<IExpr, Object> getInterimMap() {
            if (_interim == null) {
                _interim = new HashMap<>();
            }
            return _interim;
        }

        /**
         * Stores an intermediate value per sub-expression; lookups depend on IExpr equality, and a
         * second put for an equal key overwrites the first.
         */
        public void setInterimValue(IExpr sub, Object value) {
            getInterimMap().put(sub, value);
        }

        public Object getInterimValue(IExpr sub) {
            return getInterimMap().get(sub);
        }
        
        @Override
        public void putExecResult(Object result, DataType type) {
            if (result instanceof BigDecimal) {
                _value = (BigDecimal) result;
            }
        }

    }

    /**
     * 列属性
     */
    public static class Properties<T> extends Aggregator { // NOPMD
       
        /**
         * Distinct raw column values of any type; subclasses such as RowNum read this set
         * directly.
         */
        protected Set<T> _elements = new HashSet<>();

        @SuppressWarnings("unchecked")
        @Override
        public void append(Object entity) {
            // Unlike the other aggregators, null is accepted here and stored as one more distinct
            // element.
            _elements.add((T) entity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void carry(Aggregator another) {
            if (another instanceof Properties) {
                _elements.clear();
                _elements.addAll(((Properties<T>) another)._elements);
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        /**
         * 返回集合本身。
         */
        @Override
        public Object getValue() {
            // Returns the live set, so changes made by the caller alter this aggregator's state.
            return _elements;
        }

        public Set<T> getDistinctValues() {
            return _elements;
        }

        public int getValueCount() {
            return _elements.size();
        }

        /**
         * Returns an arbitrary element because HashSet order is unspecified, or null when the set
         * is empty.
         */
        public T getSingleValue() {
            Iterator<T> itor = _elements.iterator();
            if (itor.hasNext()) {
                return itor.next();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void add(Aggregator aggregator) {
            if (aggregator instanceof Properties) {
                Properties<T> another = (Properties<T>) aggregator;
                _elements.addAll(another._elements);
            } else {
                throw new RuntimeException("Same class needed.");
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean comparing(Aggregator another) {
            // No sentinel mapping here: comparing with EmptyInstead, a Sum, always returns false.
            if (another instanceof Properties) {
                Properties<T> properties = (Properties<T>) another;               
                return properties._elements.equals(_elements);
            } else {
                return false;
            }
            
        }

        @Override
        public int getHeapSize() {
            // Scales with the number of elements, each counted as a reference plus an object
            // header.
            int contentSize = (OccupyByte.REFERENCE + OccupyByte.OBJECT) * _elements.size();
            int alignBase = OccupyByte.OBJECT + OccupyByte.REFERENCE;
            alignBase = OccupyByte.align(alignBase) + contentSize;
            return alignBase;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void putExecResult(Object result, DataType type) {
            // A null result adds nothing; for a List, its non-null items are added one by one, and
            // any other object is added as a single element.
            if (result == null) {
                return;
            } else if (result instanceof List) {
                for (Object item : (List<?>) result) {
                    if (item != null) {
                        _elements.add((T) item);
                    }
                }
            } else {
                _elements.add((T) result);
            }
        }

    }

    /**
     * 行号
     */
    public static class RowNum extends Aggregator.Properties<Long> { // NOPMD
        
        /**
         * Copies the row numbers into a new list, so the caller may modify it freely; the order
         * follows the hash set's iteration, not ascending row order.
         */
        public List<Long> getRowNums() {
            List<Long> rowNums = new LinkedList<>(_elements);
            return rowNums;
        }
        
    }

}
