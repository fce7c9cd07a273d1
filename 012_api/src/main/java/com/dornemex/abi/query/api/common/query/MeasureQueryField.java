/*
 * A query field used as a measure; it adds nothing to the shared field state.
 */
package com.dornemex.abi.query.api.common.query;

public class MeasureQueryField extends AbstractQueryField {

    public MeasureQueryField() {
    }

    public MeasureQueryField(String id, String name, String formula, int dataType) {
        super(id, name, formula, dataType);
    }
}
