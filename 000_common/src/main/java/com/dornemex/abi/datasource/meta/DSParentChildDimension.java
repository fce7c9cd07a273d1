/*
 * Names the id, parent id, display and sort fields of a parent-child hierarchy, plus a name, an
 * alias and a necessity setting. Every value starts null and is set one at a time. DSMetaEntity
 * passes its list of these to MetaInfo unchanged.
 */
package com.dornemex.abi.datasource.meta;

/**
 * A parent-child dimension of an entity: the id, parent id, display and sort fields (property
 * names of the entity).
 */
public class DSParentChildDimension {

    private String name;
    private String alias;
    /**
     * Null until set, so neither enum value applies by default.
     */
    private DSDimensionNecessary necessary;
    /**
     * Holds a property name of the entity, not a full name; build the full name with DSFieldKey to
     * look up a MetaInfo column.
     */
    private String idFieldName;
    private String parentIdFieldName;
    private String displayFieldName;
    private String sortAccordingFieldName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DSDimensionNecessary getNecessary() {
        return necessary;
    }

    public void setNecessary(DSDimensionNecessary necessary) {
        this.necessary = necessary;
    }

    public String getIdFieldName() {
        return idFieldName;
    }

    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }

    public String getParentIdFieldName() {
        return parentIdFieldName;
    }

    public void setParentIdFieldName(String parentIdFieldName) {
        this.parentIdFieldName = parentIdFieldName;
    }

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    public void setDisplayFieldName(String displayFieldName) {
        this.displayFieldName = displayFieldName;
    }

    public String getSortAccordingFieldName() {
        return sortAccordingFieldName;
    }

    public void setSortAccordingFieldName(String sortAccordingFieldName) {
        this.sortAccordingFieldName = sortAccordingFieldName;
    }
}
