/*
 * Base for errors found while parsing a formula, each carrying a position in the formula and, for
 * field-related cases, the referenced field name. Every subclass goes through the one protected
 * constructor, so all of them share code 501000 and pass the field name as the message. The four
 * field-related subclasses (cycle, not found, invalid reference, unsupported pre-aggregation)
 * store the same data, so only their class tells them apart; MixedException instead carries a Type
 * value and no field name.
 */
package com.dornemex.abi.core.exception;

public abstract class FormulaException extends AnalysisException {
    private static final long serialVersionUID = 7596413057849780607L;

    /**
     * Set by subclass constructors after super returns and read through the final getters, which
     * subclasses cannot override.
     */
    protected String _metaFieldName;
    protected int _position;

    protected FormulaException(String message) {
        super(message, ErrorCode.FORMULA_PARSER);
    }

    public final String getMetaFieldName() {
        return _metaFieldName;
    }

    public final int getPosition() {
        return _position;
    }

    public static class CycleReferenceException extends FormulaException {
        private static final long serialVersionUID = 5785606735422354836L;

        public CycleReferenceException(String referencedMetaFieldName,
                int position) {
            super(referencedMetaFieldName);
            _metaFieldName = referencedMetaFieldName;
            _position = position;
        }
    }

    public static class FieldNotFoundException extends FormulaException {
        private static final long serialVersionUID = 5280313266518268536L;

        public FieldNotFoundException(String referencedMetaFieldName,
                int position) {
            super(referencedMetaFieldName);
            _metaFieldName = referencedMetaFieldName;
            _position = position;
        }
    }

    public static class InvalidReferenceException extends FormulaException {
        private static final long serialVersionUID = -4475732209673808229L;

        public InvalidReferenceException(String referencedMetaFieldName,
                int position) {
            super(referencedMetaFieldName);
            _metaFieldName = referencedMetaFieldName;
            _position = position;
        }
    }

    public static class PreAggregationUnsupportedException extends
            FormulaException {
        public PreAggregationUnsupportedException(
                String referencedMetaFieldName, int position) {
            super(referencedMetaFieldName);
            _metaFieldName = referencedMetaFieldName;
            _position = position;
        }
    }

    public static class MixedException extends FormulaException {
        private static final long serialVersionUID = 1396593244625714779L;

        public enum Type {
            AggMixRef, NestedAgg, NestedInterline, AggBeforeInterline, InterlineWithoutAgg
        }

        private Type _type;

        /**
         * Passes an empty message and leaves the field name null, so getMetaFieldName returns null
         * here and the Type and position are the only details.
         */
        public MixedException(Type type, int position) {
            super("");
            _type = type;
            _metaFieldName = null;
            _position = position;
        }

        public Type getType() {
            return _type;
        }

    }
}
