/*
 * Collects the candidate values of a filter field, each with a display value and an ordering
 * value, on top of DiscretePreparedValueGainer. gain wraps each incoming value: a plain value
 * becomes a ValuePair, while in a tree structure the incoming ParentChildDimensionMember is
 * updated in place; either is then handed to doGain. Collected ValuePairs are ordered by
 * MyComparator on their ordering value, and MyListFruit turns them into DiscreteSelectableValues
 * items whose text comes from the display value and whose value comes from the raw value. Missing
 * display or ordering fields fall back to the value itself.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.DiscreteSelectableValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 为过滤项收集带显示值和排序依据值的取值 */
class MultiValueGainer extends DiscretePreparedValueGainer {

    private AnalyticalField _fieldForDisplay;
    private AnalyticalField _fieldForOrderBy;

    public MultiValueGainer(AnalyticalField fieldForValue, AnalyticalField fieldForDisplay,
            AnalyticalField fieldForOrderBy, II18nContext i18nCtx) {

        super(fieldForValue, i18nCtx);
        _fieldForDisplay = fieldForDisplay;
        _fieldForOrderBy = fieldForOrderBy;
    }

    @Override
    protected AnalyticalField getUsableDisplayField() {
        // With no separate display field, the value field itself is displayed.
        return _fieldForDisplay == null ? getValueField() : _fieldForDisplay;
    }

    @Override
    protected CommonComparator createComparator(Locale locale) {
        // Sorting goes through this comparator on the order-by value, because ValuePair.compareTo
        // always returns 0.
        return new ValuePair.MyComparator(locale);
    }

    @Override
    protected FilterPreparedValueGainer.IPreparedValueFruit createListFruit(
            Formater formater, FilterPreparedValueGainer.IDateReprocessing reprocessing, Comparable<?>[] valueArray) {
        // The elements are expected to be ValuePair instances; they are copied into a typed array
        // for MyListFruit.
        List<Comparable<?>> list = Arrays.asList(valueArray);
        ValuePair[] vps = list.toArray(new ValuePair[0]);
        return new MyListFruit(formater, reprocessing, vps);
    }

    public void gain(Object value, Object display, Object orderBy) {

        // In a tree structure the value must be a ParentChildDimensionMember, or the cast below
        // throws.
        if (isTreeStructure()) {

            ParentChildDimensionMember member = (ParentChildDimensionMember) value;

            // Without a dedicated field the member keeps the display and sort values it already
            // holds.
            Object usableDisplay = _fieldForDisplay == null ? member.getDisplayValue() : display;
            Object usableOrderBy = _fieldForOrderBy == null ? member.getSortAccordingValue() : orderBy;

            // The parent id is written back unchanged; only the display and sort values may
            // change.
            member.setValue(member.getParentIdValue(), usableDisplay, usableOrderBy);

            super.doGain(member);

        } else {
            // Display falls back to the value, and ordering falls back to the display. Example: no
            // display or order-by field and value 5 gives the pair (5, 5, 5); with display "Five"
            // and no order-by field it gives (5, "Five", "Five").
            Object usableDisplay = _fieldForDisplay == null ? value : display;
            Object usableOrderBy = _fieldForOrderBy == null ? usableDisplay : orderBy;

            ValuePair pair = new ValuePair(value, usableDisplay, usableOrderBy);
            super.doGain(pair);
        }
    }

    /** 带可显示值和排序依据值的取值 */
    private static class ValuePair implements Comparable<ValuePair> {

        private Object _value;
        private Object _usableDisplay;
        private Object _usableOrderBy;

        public ValuePair(Object value, Object usableDisplay, Object usableOrderBy) {

            _value = value;
            _usableDisplay = usableDisplay;
            _usableOrderBy = usableOrderBy;
        }

        public Object getValue() {
            return _value;
        }

        public Object getUsableDisplay() {
            return _usableDisplay;
        }

        public Object getUsableOrderBy() {
            return _usableOrderBy;
        }

        /**
         * Combines all three fields as equals does, so two pairs with the same value but a
         * different display or order-by are distinct.
         */
        @Override
        public int hashCode() {

            int hashCode = 0;
            hashCode += _value == null ? 0 : _value.hashCode();
            hashCode *= 31;
            hashCode += _usableDisplay == null ? 0 : _usableDisplay.hashCode();
            hashCode *= 31;
            hashCode += _usableOrderBy == null ? 0 : _usableOrderBy.hashCode();

            return hashCode;
        }

        @Override
        public boolean equals(Object another) {

            if (another instanceof ValuePair) {
                Object anotherValue = ((ValuePair) another).getValue();
                Object anotherDisplay = ((ValuePair) another).getUsableDisplay();
                Object anotherOrderBy = ((ValuePair) another).getUsableOrderBy();

                if ((_value == null ? anotherValue == null : _value.equals(anotherValue))
                        && (_usableDisplay == null ? anotherDisplay == null : _usableDisplay.equals(anotherDisplay))
                        && (_usableOrderBy == null ? anotherOrderBy == null : _usableOrderBy.equals(anotherOrderBy))) {

                    return true;
                }
            }

            return false;
        }

        /**
         * Always 0; the actual ordering comes from MyComparator.
         */
        @Override
        public int compareTo(MultiValueGainer.ValuePair o) {
            return 0;
        }

        private static class MyComparator extends CommonComparator {

            public MyComparator(Locale locale) {
                super(locale);
            }

            @Override
            protected Comparable<?> getComparingValue(Comparable<?> o) {
                // Supplies the order-by value, which must be Comparable or the cast throws.
                return (Comparable<?>) ((ValuePair) o).getUsableOrderBy();
            }

        }

    }

    private static class MyListFruit implements FilterPreparedValueGainer.IPreparedValueFruit {

        private ValuePair[] _values;
        private Formater _formater;
        private FilterPreparedValueGainer.IDateReprocessing _reprocessing;

        public MyListFruit(Formater formater, FilterPreparedValueGainer.IDateReprocessing reprocessing,
                ValuePair[] valueArray) {

            _formater = formater;
            _reprocessing = reprocessing;
            _values = valueArray;
        }

        @Override
        public boolean isGainerInvalid() {
            // This fruit cannot report gainer validity and throws if asked.
            throw new UnsupportedOperationException();
        }

        @Override
        public AbstractPreparedValue getPreparedValue() {

            List<DiscreteSelectableValues.Item> items = new ArrayList<>(_values.length);

            for (int i = 0; i < _values.length; i++) {

                ValuePair valuePair = _values[i];
                Object value = valuePair.getValue();
                Object display = valuePair.getUsableDisplay();

                DiscreteSelectableValues.Item item = new DiscreteSelectableValues.Item();

                // Null display gives empty text; otherwise the formatter, when present, decides
                // the text.
                if (display == null) {
                    item.setText("");
                } else if (_formater == null) {
                    item.setText(display.toString());
                } else {
                    String formattedValue = _formater.format(display);
                    item.setText(formattedValue);
                }

                // With date reprocessing the value must be a Calendar, or the cast throws; a null
                // value stays null.
                if (value == null) {
                    item.setValue(null);
                } else if (_reprocessing == null) {
                    item.setValue(value.toString());
                } else {
                    item.setValue(_reprocessing.toPromissoryValue((Calendar) value));
                }

                // Every listed item starts out selected.
                item.setSelected(true);
                items.add(item);
            }

            DiscreteSelectableValues dsv = new DiscreteSelectableValues();
            dsv.setValues(items);

            return dsv;
        }

    }

}
