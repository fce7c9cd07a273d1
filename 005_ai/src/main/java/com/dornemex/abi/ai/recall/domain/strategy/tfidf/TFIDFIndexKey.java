/*
 * Identifies one cached TF-IDF index by tenant, user, subject, table, sub-table name, field name,
 * knowledge source types, candidate limit and data version. All nine fields take part in equals
 * and hashCode, so two keys match only when every field matches, and a null string matches only
 * null. A different dataVersion gives a different key, so lookups after a data change miss the
 * index built for the old version.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public class TFIDFIndexKey {
    private final String tenantId;
    private final String userId;
    private final String subjectId;
    private final String tableId;
    private final String subTableName;
    private final String fieldName;
    private final Set<KnowledgeSourceType> sourceTypes;
    private final int candidateLimit;
    private final String dataVersion;

    public TFIDFIndexKey(String tenantId, String userId, String subjectId, String tableId, String subTableName,
                         String fieldName, Set<KnowledgeSourceType> sourceTypes, int candidateLimit,
                         String dataVersion) {
        this.tenantId = tenantId;
        this.userId = userId;
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.subTableName = subTableName;
        this.fieldName = fieldName;
        // Null and empty both become the same empty set, so they compare equal. The emptiness
        // check must come first, because EnumSet.copyOf throws on an empty collection that is not
        // an EnumSet. The copy also keeps later changes to the caller's set out of the key.
        this.sourceTypes = sourceTypes == null || sourceTypes.isEmpty()
                ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(sourceTypes));
        this.candidateLimit = candidateLimit;
        this.dataVersion = dataVersion;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Set<KnowledgeSourceType> getSourceTypes() {
        return sourceTypes;
    }

    public int getCandidateLimit() {
        return candidateLimit;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TFIDFIndexKey)) {
            return false;
        }
        TFIDFIndexKey that = (TFIDFIndexKey) o;
        // The source-type sets compare by content, so keys built from different set instances with
        // the same types are equal.
        return candidateLimit == that.candidateLimit
                && Objects.equals(tenantId, that.tenantId)
                && Objects.equals(userId, that.userId)
                && Objects.equals(subjectId, that.subjectId)
                && Objects.equals(tableId, that.tableId)
                && Objects.equals(subTableName, that.subTableName)
                && Objects.equals(fieldName, that.fieldName)
                && Objects.equals(sourceTypes, that.sourceTypes)
                && Objects.equals(dataVersion, that.dataVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so keys that are equal always hash
        // alike when used in the cache map.
        return Objects.hash(tenantId, userId, subjectId, tableId, subTableName, fieldName, sourceTypes,
                candidateLimit, dataVersion);
    }
}
