/*
 * Holds a filter's options as one flat list, each option a value, its display text and a selected
 * flag. The base is given the discrete type tag, and the list is also exposed through
 * IDiscretePreparedValue, so a reader can walk these options and tree options the same way.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.List;

/**
 * 离散的平铺可选值
 */
public class DiscreteSelectableValues extends AbstractPreparedValue implements IDiscretePreparedValue {

    /**
     * Only getters come from IDiscreteItem and the setters exist only on this class, so code that
     * holds the interface type can read an option but not change it.
     */
    public static class Item implements IDiscretePreparedValue.IDiscreteItem {

        /**
         * 一项的内存占用（不含值与文本字符串本身）
         */
        public static final int HEAPSIZE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 2 + OccupyByte.BOOLEAN);

        private String value;
        private String text;
        private boolean selected;

        @Override
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private List<Item> values;

    public DiscreteSelectableValues() {
        super(TYPE_DISCRETE);
    }

    @Override
    public List<Item> getValues() {
        return values;
    }

    public void setValues(List<Item> values) {
        this.values = values;
    }
}
