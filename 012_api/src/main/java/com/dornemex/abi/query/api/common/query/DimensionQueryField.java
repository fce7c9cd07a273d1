/*
 * A query field used as a dimension, adding an optional level string that is stored as given and
 * stays null unless supplied.
 */
package com.dornemex.abi.query.api.common.query;

public class DimensionQueryField extends AbstractQueryField {
    private String level;

    public DimensionQueryField() {
    }

    public DimensionQueryField(String id, String name, String formula, int dataType) {
        super(id, name, formula, dataType);
    }

    public DimensionQueryField(String id, String name, String formula, int dataType, String level) {
        super(id, name, formula, dataType);
        this.level = level;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
