/*
 * Holds the parsed metadata for one table: an identifier, an optional sub-table name, a role
 * string and the underlying entity. For analysis tables it also holds three derived collections:
 * the tables the analysis draws from, the lookup fields keyed by field name, and the explicit join
 * relations with their field match pairs. TableMetadataModelParser fills these through the setters
 * and leaves a collection unset when it would be empty. The getters turn an unset collection into
 * an immutable empty one, so readers can iterate without null checks but must not add to the
 * result.
 */
package com.dornemex.abi.ai.dataprofile.metadata;

import com.dornemex.abi.data.model.designtime.AbstractEntity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TableMetadataModel {

    /**
     * Role values stored in modelRole; the parser sets SOURCE_TABLE from parseSourceTable and
     * ANALYSIS_TABLE from parseAnalysisTable.
     */
    public static final String MODEL_ROLE_SOURCE_TABLE = "SOURCE_TABLE";
    public static final String MODEL_ROLE_ANALYSIS_TABLE = "ANALYSIS_TABLE";

    private String tableId;
    private String subTableName;
    /**
     * Compared only against MODEL_ROLE_ANALYSIS_TABLE in isAnalysisTable, so any other value,
     * including null, reads as not an analysis table.
     */
    private String modelRole;
    private AbstractEntity entity;
    /**
     * Keys are lookup field names; the parser writes them into a LinkedHashMap, so iteration
     * follows the order the lookups were read in.
     */
    private Map<String, LookupFieldInfo> lookupFieldMap;
    private List<ExplicitTableRelation> explicitRelations;
    private List<TableSourceRef> sourceTableRefs;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public String getModelRole() {
        return modelRole;
    }

    public void setModelRole(String modelRole) {
        this.modelRole = modelRole;
    }

    public AbstractEntity getEntity() {
        return entity;
    }

    public void setEntity(AbstractEntity entity) {
        this.entity = entity;
    }

    /**
     * When unset this returns Collections.emptyMap(), which throws UnsupportedOperationException
     * on put. When set, it returns the stored map itself, so changes to it show up in this model.
     */
    public Map<String, LookupFieldInfo> getLookupFieldMap() {
        return lookupFieldMap == null ? Collections.emptyMap() : lookupFieldMap;
    }

    public void setLookupFieldMap(Map<String, LookupFieldInfo> lookupFieldMap) {
        this.lookupFieldMap = lookupFieldMap;
    }

    /**
     * Null-safe in the same way as getLookupFieldMap: an unset list comes back as an immutable
     * empty list, and a set list is returned as it is.
     */
    public List<ExplicitTableRelation> getExplicitRelations() {
        return explicitRelations == null ? Collections.emptyList() : explicitRelations;
    }

    public void setExplicitRelations(List<ExplicitTableRelation> explicitRelations) {
        this.explicitRelations = explicitRelations;
    }

    public List<TableSourceRef> getSourceTableRefs() {
        return sourceTableRefs == null ? Collections.emptyList() : sourceTableRefs;
    }

    public void setSourceTableRefs(List<TableSourceRef> sourceTableRefs) {
        this.sourceTableRefs = sourceTableRefs;
    }

    /**
     * Calls equals on the constant rather than on modelRole, so a model whose role was never set
     * returns false instead of throwing.
     */
    public boolean isAnalysisTable() {
        return MODEL_ROLE_ANALYSIS_TABLE.equals(modelRole);
    }

    /**
     * One table an analysis table reads from; sourceId is the source's id inside the analysis XML,
     * which lookups use to refer to it, while tableId names the table itself.
     */
    public static class TableSourceRef {
        private String sourceId;
        private String tableId;
        /**
         * The parser fills this from the caller's name lookup, or else falls back to the source's
         * name, entity name or table id, so it can still be null when all of these are blank.
         */
        private String tableName;

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public String getTableId() {
            return tableId;
        }

        public void setTableId(String tableId) {
            this.tableId = tableId;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }
    }

    /**
     * Describes one field an analysis table pulls in through a lookup: which lookup supplies it,
     * the source table and field it comes from, and an optional aggregation.
     */
    public static class LookupFieldInfo {
        private String fieldName;
        private String lookupId;
        /**
         * Left null by the parser when the lookup's source id matches no table source.
         */
        private String sourceTableId;
        private String sourceTableName;
        private String sourceField;
        /**
         * Holds the name() of the aggregation enum, or null when no aggregation is set.
         */
        private String aggregation;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getLookupId() {
            return lookupId;
        }

        public void setLookupId(String lookupId) {
            this.lookupId = lookupId;
        }

        public String getSourceTableId() {
            return sourceTableId;
        }

        public void setSourceTableId(String sourceTableId) {
            this.sourceTableId = sourceTableId;
        }

        public String getSourceTableName() {
            return sourceTableName;
        }

        public void setSourceTableName(String sourceTableName) {
            this.sourceTableName = sourceTableName;
        }

        public String getSourceField() {
            return sourceField;
        }

        public void setSourceField(String sourceField) {
            this.sourceField = sourceField;
        }

        public String getAggregation() {
            return aggregation;
        }

        public void setAggregation(String aggregation) {
            this.aggregation = aggregation;
        }
    }

    /**
     * A join between an analysis table and one source table, built from a lookup's match filters;
     * the parser creates one only when at least one complete pair exists.
     */
    public static class ExplicitTableRelation {
        private String lookupId;
        private String analysisTableId;
        private String sourceTableId;
        private String sourceTableName;
        /**
         * Each pair has both fields non-blank, because the parser drops incomplete filters before
         * building the relation.
         */
        private List<MatchPair> matchPairs;

        public String getLookupId() {
            return lookupId;
        }

        public void setLookupId(String lookupId) {
            this.lookupId = lookupId;
        }

        public String getAnalysisTableId() {
            return analysisTableId;
        }

        public void setAnalysisTableId(String analysisTableId) {
            this.analysisTableId = analysisTableId;
        }

        public String getSourceTableId() {
            return sourceTableId;
        }

        public void setSourceTableId(String sourceTableId) {
            this.sourceTableId = sourceTableId;
        }

        public String getSourceTableName() {
            return sourceTableName;
        }

        public void setSourceTableName(String sourceTableName) {
            this.sourceTableName = sourceTableName;
        }

        public List<MatchPair> getMatchPairs() {
            return matchPairs == null ? Collections.emptyList() : matchPairs;
        }

        public void setMatchPairs(List<MatchPair> matchPairs) {
            this.matchPairs = matchPairs;
        }
    }

    /**
     * One join condition: a field of the analysis table matched against a field of the source
     * table.
     */
    public static class MatchPair {
        private String analysisField;
        private String sourceField;
        /**
         * The name() of the filter's compare operator enum, or null when the filter has none.
         */
        private String compare;

        public String getAnalysisField() {
            return analysisField;
        }

        public void setAnalysisField(String analysisField) {
            this.analysisField = analysisField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public void setSourceField(String sourceField) {
            this.sourceField = sourceField;
        }

        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }
    }
}
