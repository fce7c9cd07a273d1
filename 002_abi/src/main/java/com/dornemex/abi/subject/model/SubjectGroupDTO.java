/*
 * Represents the subject listing as a three-level tree: a group holds SubjectDTO themes, and each
 * theme holds SchemaDTO schemas. Both nested classes are static, so they can be created without a
 * group. Each list is stored and returned by reference and is null until set.
 */
package com.dornemex.abi.subject.model;

import java.util.List;

/**
 * A theme group with its themes and, under each theme, its schemas.
 */
public class SubjectGroupDTO {
    private String themeGroupId;
    private String themeGroupName;
    /**
     * The getter hands back this same list, so adding to it changes this group, and callers must
     * allow for null.
     */
    private List<SubjectDTO> themes;

    public String getThemeGroupId() {
        return themeGroupId;
    }

    public void setThemeGroupId(String themeGroupId) {
        this.themeGroupId = themeGroupId;
    }

    public String getThemeGroupName() {
        return themeGroupName;
    }

    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }

    public List<SubjectDTO> getThemes() {
        return themes;
    }

    public void setThemes(List<SubjectDTO> themes) {
        this.themes = themes;
    }

    /**
     * One theme inside a group, with no link back to its group.
     */
    public static class SubjectDTO {
        private String themeId;
        private String themeName;
        /**
         * Same rules as the group's list: null until set, and shared by reference.
         */
        private List<SchemaDTO> schemas;

        public String getThemeId() {
            return themeId;
        }

        public void setThemeId(String themeId) {
            this.themeId = themeId;
        }

        public String getThemeName() {
            return themeName;
        }

        public void setThemeName(String themeName) {
            this.themeName = themeName;
        }

        public List<SchemaDTO> getSchemas() {
            return schemas;
        }

        public void setSchemas(List<SchemaDTO> schemas) {
            this.schemas = schemas;
        }
    }

    /**
     * One schema inside a theme, identified by id and name only.
     */
    public static class SchemaDTO {
        private String schemaId;
        private String schemaName;

        public String getSchemaId() {
            return schemaId;
        }

        public void setSchemaId(String schemaId) {
            this.schemaId = schemaId;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }
    }
}
