/*
 * Builds the deduplication key for a recall item from its knowledge source. Field and
 * field-synonym sources form NAME_CONFIG keys that carry the measure or dimension kind and an id,
 * dimension members and their synonyms form DIMENSION_VALUE keys from id and content, and tables
 * form TABLE_CONFIG keys from id alone. Any other source type, or no source at all, falls back to
 * the item's content.
 */
package com.dornemex.abi.ai.recall.domain.merge;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallItem;

public class RecallItemKeyBuilder {

    /**
     * The field-type value that marks a field as a measure.
     */
    private static final String FIELD_TYPE_NUMERIC = "1";

    public String build(RecallItem item) {
        if (item == null) {
            return null;
        }
        KnowledgeSource source = item.getSource();
        RecallGroupType groupType = RecallGroupType.fromSource(source);
        if (groupType == null) {
            return item.getContent();
        }

        // The id part is the first non-empty value among field id, source id and content; if all
        // three are null or empty, the text null is joined into the key.
        String idKey = source == null ? item.getContent() : firstNonEmpty(source.getFieldId(), source.getSourceId(), item.getContent());
        if (groupType == RecallGroupType.DIMENSION_VALUE) {
            // Content is part of the key so that different members of one field stay apart.
            return groupType.name() + "|" + idKey + "|" + item.getContent();
        }
        if (groupType == RecallGroupType.TABLE_CONFIG) {
            // Tables are keyed by id only, so items from one table collapse into one whatever
            // their content.
            return groupType.name() + "|" + idKey;
        }
        // Example: a field with field type "1" and field id f1 gives NAME_CONFIG|measure|f1, so
        // the field and its synonym share a key and merge.
        return groupType.name() + "|" + resolveValueType(source) + "|" + idKey;
    }

    private String resolveValueType(KnowledgeSource source) {
        if (source == null) {
            return null;
        }
        // Only the exact string "1" counts as numeric; any other value, null included, is treated
        // as a dimension.
        return FIELD_TYPE_NUMERIC.equals(source.getFieldType()) ? "measure" : "dimension";
    }

    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Sorts source types into the three key groups; fromSource returns null for every other type,
     * and the caller then falls back to the content.
     */
    private enum RecallGroupType {
        NAME_CONFIG,
        DIMENSION_VALUE,
        TABLE_CONFIG;

        private static RecallGroupType fromSource(KnowledgeSource source) {
            if (source == null || source.getSourceType() == null) {
                return null;
            }
            KnowledgeSourceType sourceType = source.getSourceType();
            if (sourceType == KnowledgeSourceType.FIELD || sourceType == KnowledgeSourceType.FIELD_SYNONYM) {
                return NAME_CONFIG;
            }
            if (sourceType == KnowledgeSourceType.DIM_MEMBER || sourceType == KnowledgeSourceType.DIM_MEMBER_SYNONYM) {
                return DIMENSION_VALUE;
            }
            if (sourceType == KnowledgeSourceType.TABLE) {
                return TABLE_CONFIG;
            }
            return null;
        }
    }
}
