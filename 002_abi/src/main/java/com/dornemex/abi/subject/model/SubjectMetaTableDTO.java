/*
 * Describes one table of a theme's model and its fields. Each field is a name, a display name and
 * a data type, all kept as strings. The parent is recorded only by its name.
 */
package com.dornemex.abi.subject.model;

import java.util.List;

/**
 * One table (entity) of a theme's model with its fields.
 */
public class SubjectMetaTableDTO {
    private String name;
    private String displayName;
    /**
     * A plain name, not a reference, so finding the parent table means looking it up by this
     * string.
     */
    private String parentName;
    /**
     * Null until set, and the getter returns the same list object.
     */
    private List<SubjectMetaField> fields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<SubjectMetaField> getFields() {
        return fields;
    }

    public void setFields(List<SubjectMetaField> fields) {
        this.fields = fields;
    }

    /**
     * Static, so fields can be built on their own before they are attached to a table.
     */
    public static class SubjectMetaField {
        private String name;
        private String displayName;
        /**
         * A free-form string, and its values are not checked here.
         */
        private String dataType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }
    }
}
