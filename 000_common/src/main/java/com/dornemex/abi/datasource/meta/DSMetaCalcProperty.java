/*
 * Extends a property with its formula, the full names the formula reads and a user-created flag.
 * The formula and the dependence are set separately and start null, so changing one doesn't update
 * the other.
 */
package com.dornemex.abi.datasource.meta;

import java.util.Set;

/**
 * A field computed by a formula over other fields ("[entity.property]" references).
 */
public class DSMetaCalcProperty extends DSMetaProperty {

    private String formula;
    private Set<String> dependence;
    private boolean userCreated;

    public DSMetaCalcProperty(String name, String displayName, DataType dataType, String formatString, boolean hide,
            int precision) {
        super(name, displayName, dataType, formatString, hide, precision);
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Only stores the text; the dependence isn't derived from it.
     */
    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** full names of the fields the formula reads */
    public Set<String> getDependence() {
        return dependence;
    }

    public void setDependence(Set<String> dependence) {
        this.dependence = dependence;
    }

    public boolean isUserCreated() {
        return userCreated;
    }

    public void setUserCreated(boolean userCreated) {
        this.userCreated = userCreated;
    }
}
