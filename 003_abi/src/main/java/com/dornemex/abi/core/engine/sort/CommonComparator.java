/*
 * Orders values for sorting, placing null or empty-string values last by default, or first after
 * setEmptyAheadAlways(true). Strings go through a locale-aware comparer. SortableCompositeMember
 * values are compared by their sort value, with Integer sort values first in numeric order. Other
 * values use their own compareTo when both share a runtime class, and their string forms
 * otherwise. Each compare call also records whether its result came from the empty rule, which
 * isReversedEnabled reports; that flag is shared state and describes only the latest comparison.
 */
package com.dornemex.abi.core.engine.sort;

import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.i18n.sort.LocaleComparer;

import java.util.Comparator;
import java.util.Locale;

public class CommonComparator implements Comparator<Comparable<?>> {
    private boolean _isEmptyAhead = false;

    private LocaleComparer _localeComparer;
    private boolean _isReversedEnabled;

    public CommonComparator(Locale locale) {
        this._localeComparer = LocaleComparer.create(locale);
    }

    public void setEmptyAheadAlways(boolean isEmptyAhead) {
        _isEmptyAhead = isEmptyAhead;
    }

    /**
     * Hook for subclasses to map a value to what is actually compared; the base returns it
     * unchanged.
     */
    protected Comparable<?> getComparingValue(Comparable<?> o) {
        return o;
    }

    @Override
    public int compare(Comparable<?> o1, Comparable<?> o2) {
        o1 = getComparingValue(o1);
        o2 = getComparingValue(o2);

        // Reset on every call and cleared only when exactly one side is empty, so
        // isReversedEnabled reports false for results that come from empty placement.
        _isReversedEnabled = true;

        final boolean isO1Empty = isValueEmpty(o1);
        final boolean isO2Empty = isValueEmpty(o2);
        if (isO1Empty && isO2Empty) {
            return 0;
        } else if (isO1Empty) {
            _isReversedEnabled = false;
            return _isEmptyAhead ? -1 : 1;
        } else if (isO2Empty) {
            _isReversedEnabled = false;
            return _isEmptyAhead ? 1 : -1;
        }
        if (o1 instanceof String && o2 instanceof String) {
            return _localeComparer.compare(o1, o2);
        } else if (o1 instanceof SortableCompositeMember && o2 instanceof SortableCompositeMember) {
            Object v1 = ((SortableCompositeMember) o1).getSortAccordingValue();
            Object v2 = ((SortableCompositeMember) o2).getSortAccordingValue();
            // Example: sort values 3 and "a" give -1, so Integer-backed members come before all
            // others, and two Integers compare numerically.
            boolean isV1Int = (v1 instanceof Integer);
            boolean isV2Int = (v2 instanceof Integer);
            if (isV1Int && isV2Int) {
                return ((Integer) v1).compareTo((Integer) v2);
            } else if (isV1Int) {
                return -1;
            } else if (isV2Int) {
                return 1;
            }

            boolean isV1Empty = isValueEmpty(v1);
            boolean isV2Empty = isValueEmpty(v2);
            if (isV1Empty && isV2Empty) {
                return 0;
            } else if (isV1Empty) {
                _isReversedEnabled = false;
                return _isEmptyAhead ? -1 : 1;
            } else if (isV2Empty) {
                _isReversedEnabled = false;
                return _isEmptyAhead ? 1 : -1;
            }

            // the second level sort according list
            if (v1 instanceof String && v2 instanceof String) {
                return _localeComparer.compare(v1, v2);
            } else {
                return compareSameRuntimeTypeOrStringFallback(v1, v2);
            }
        } else {
            return compareSameRuntimeTypeOrStringFallback(o1, o2);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private int compareSameRuntimeTypeOrStringFallback(Object first, Object second) {
        // Example: Long 5 and Integer 7 differ in class, so they are compared as the strings "5"
        // and "7".
        if (first != null && second != null && first.getClass() == second.getClass()
                && first instanceof Comparable) {
            int c = ((Comparable) first).compareTo(second);
            return c;
        }
        String s1 = first != null ? String.valueOf(first) : "";
        String s2 = second != null ? String.valueOf(second) : "";
        return _localeComparer.compare(s1, s2);
    }

    public boolean isReversedEnabled() {
        return _isReversedEnabled;
    }

    private boolean isValueEmpty(Object value) {
        return value == null || "".equals(value);
    }

}
