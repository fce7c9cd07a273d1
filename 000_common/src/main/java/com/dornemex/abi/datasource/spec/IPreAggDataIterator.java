/*
 * Lets the source group its own rows. The caller names the analysis dimensions through
 * appointDimensions, and each date dimension is read from a column named after its DatePart.
 */
package com.dornemex.abi.datasource.spec;

import java.util.Set;

/**
 * An iterator that can aggregate its rows by the dimensions of the analysis before returning them.
 */
public interface IPreAggDataIterator extends IDataIterator {

    /**
     * The part of a date that a pre-aggregated date dimension keeps; its column is the field's
     * full name followed by the postfix.
     */
    enum DatePart {
        /**
         * For example, a field with full name "order.date" and part YM has its column read as
         * "order.date_YM".
         */
        Y, Q, M, D, YQ, YM, YMD;

        public String getPostfix() {
            return "_" + name();
        }
    }

    /**
     * A dimension of the analysis: a field full name and, for a date, the part kept (or null).
     */
    class Dimension {

        private final String fullName;

        private final DatePart datePart;

        public Dimension(String fullName, DatePart datePart) {
            this.fullName = fullName;
            this.datePart = datePart;
        }

        @Override
        public int hashCode() {
            // Both parts feed the hash, so two dimensions that differ only in date part fall into
            // different set slots; a null part adds 0.
            return fullName.hashCode() * 31 + (datePart == null ? 0 : datePart.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Dimension)) {
                return false;
            }
            Dimension other = (Dimension) obj;
            // An enum compares safely with ==. fullName must not be null, because both hashCode
            // and equals call methods on it.
            return fullName.equals(other.fullName) && datePart == other.datePart;
        }
    }

    void appointDimensions(Set<Dimension> dimensions);
}
