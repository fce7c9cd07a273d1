/*
 * Turns table definition XML bytes into TableMetadataModel objects, with one entry point for
 * source tables and one for analysis tables. Both entry points first fill in the id, sub-table
 * name and role, return early when there is no content, and wrap any parsing failure in a
 * RuntimeException that carries the table id. For analysis tables the table sources are indexed by
 * source id first. Each lookup is then resolved against that index, producing lookup field entries
 * and, when it has usable match filters, an explicit relation. Empty results are never stored, so
 * the model's getters return empty collections for them.
 */
package com.dornemex.abi.ai.dataprofile.metadata;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisEntity;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisLookup;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.data.model.designtime.analysis.RefProperty;
import com.dornemex.abi.table.analysis.TableEntitySource;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableMetadataModelParser {

    /**
     * The model's entity is chosen from the parsed box by resolveSourceEntity, so subTableName
     * selects among several entities in one source table definition.
     */
    public TableMetadataModel parseSourceTable(String tableId, String subTableName, byte[] content) {
        TableMetadataModel model = new TableMetadataModel();
        model.setTableId(tableId);
        model.setSubTableName(subTableName);
        model.setModelRole(TableMetadataModel.MODEL_ROLE_SOURCE_TABLE);
        // With no bytes the model carries only id, sub-table name and role, and getEntity()
        // returns null.
        if (content == null) {
            return model;
        }
        try {
            IXmlElement root = loadRoot(content);
            SourceTableBox box = new SourceTableBox();
            box.setTableId(tableId);
            box.fromEntityXml(root);
            model.setEntity(resolveSourceEntity(box, subTableName));
            return model;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse source table XML, tableId=" + tableId, e);
        }
    }

    public TableMetadataModel parseAnalysisTable(String tableId, String subTableName, byte[] content,
                                                 Map<String, String> sourceTableNameLookup) {
        TableMetadataModel model = new TableMetadataModel();
        model.setTableId(tableId);
        model.setSubTableName(subTableName);
        model.setModelRole(TableMetadataModel.MODEL_ROLE_ANALYSIS_TABLE);
        // Same early return as for source tables: no entity, no references and no lookups.
        if (content == null) {
            return model;
        }
        try {
            IXmlElement root = loadRoot(content);
            AnalysisTableBox box = new AnalysisTableBox();
            box.fromXml(root);

            AnalysisEntity entity = box.getEntity();
            model.setEntity(entity);

            // Built before the lookup loop because each lookup finds its source table through this
            // id-keyed map. It is stored even when the entity has no lookups.
            Map<String, TableMetadataModel.TableSourceRef> sourceRefById = buildSourceRefs(box, sourceTableNameLookup);
            if (!sourceRefById.isEmpty()) {
                model.setSourceTableRefs(new ArrayList<TableMetadataModel.TableSourceRef>(sourceRefById.values()));
            }

            // A box without an entity, or an entity without lookups, still returns the model with
            // its entity and source references set.
            List<AnalysisLookup> lookups = entity == null ? null : entity.getLookups();
            if (lookups == null || lookups.isEmpty()) {
                return model;
            }

            // Keyed by field name, so when two lookups expose the same field name the later one
            // replaces the earlier entry.
            Map<String, TableMetadataModel.LookupFieldInfo> lookupFieldMap = new LinkedHashMap<String, TableMetadataModel.LookupFieldInfo>();
            List<TableMetadataModel.ExplicitTableRelation> relations = new ArrayList<TableMetadataModel.ExplicitTableRelation>();
            for (AnalysisLookup lookup : lookups) {
                if (lookup == null) {
                    continue;
                }
                // Null when the lookup's sourceId is not among the table sources; the lookup is
                // still processed, but without source table id and name.
                TableMetadataModel.TableSourceRef sourceRef = sourceRefById.get(lookup.getSourceId());
                collectLookupFields(lookup, sourceRef, lookupFieldMap);
                TableMetadataModel.ExplicitTableRelation relation = buildExplicitRelation(tableId, lookup, sourceRef);
                if (relation != null) {
                    relations.add(relation);
                }
            }
            if (!lookupFieldMap.isEmpty()) {
                model.setLookupFieldMap(lookupFieldMap);
            }
            if (!relations.isEmpty()) {
                model.setExplicitRelations(relations);
            }
            return model;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse analysis table XML, tableId=" + tableId, e);
        }
    }

    private IXmlElement loadRoot(byte[] content) throws Exception {
        InputStream stream = new ByteArrayInputStream(content);
        return XmlUtil.loadRootElement(stream);
    }

    /**
     * A blank subTableName takes the box's default entity. Otherwise the first entity whose name
     * equals it exactly, case-sensitively, is returned. For "Orders" with entities named "orders"
     * and "Orders", the second is chosen. With no match, the default entity is returned instead of
     * null.
     */
    private AbstractEntity resolveSourceEntity(SourceTableBox box, String subTableName) {
        if (StringUtils.isBlank(subTableName)) {
            return box.getEntity();
        }
        List<AbstractEntity> entities = box.getEntities();
        if (entities != null) {
            for (AbstractEntity entity : entities) {
                if (entity != null && subTableName.equals(entity.getName())) {
                    return entity;
                }
            }
        }
        return box.getEntity();
    }

    /**
     * Indexes the box's TableEntitySource entries by source id, skipping other source types and
     * blank ids. The display name is taken first from sourceTableNameLookup by table id, then from
     * the first non-blank of name, entity name and table id. For example, with lookup {t1: ""} and
     * a source named "Sales", the name becomes "Sales". A repeated id replaces the earlier value
     * but keeps that entry's position.
     */
    private Map<String, TableMetadataModel.TableSourceRef> buildSourceRefs(AnalysisTableBox box,
                                                                           Map<String, String> sourceTableNameLookup) {
        Map<String, TableMetadataModel.TableSourceRef> result =
                new LinkedHashMap<String, TableMetadataModel.TableSourceRef>();
        List<AbstractSource> sources = box.getSources();
        if (sources == null) {
            return result;
        }
        for (AbstractSource source : sources) {
            if (!(source instanceof TableEntitySource)) {
                continue;
            }
            TableEntitySource entitySource = (TableEntitySource) source;
            String id = entitySource.getId();
            if (StringUtils.isBlank(id)) {
                continue;
            }
            TableMetadataModel.TableSourceRef ref = new TableMetadataModel.TableSourceRef();
            ref.setSourceId(id);
            ref.setTableId(entitySource.getTableId());
            String tableName = sourceTableNameLookup == null ? null : sourceTableNameLookup.get(entitySource.getTableId());
            if (StringUtils.isBlank(tableName)) {
                tableName = firstNonBlank(entitySource.getName(), entitySource.getEntityName(), entitySource.getTableId());
            }
            ref.setTableName(tableName);
            result.put(id, ref);
        }
        return result;
    }

    /**
     * Adds one LookupFieldInfo per ref property with a non-blank name, keyed by that name into the
     * shared map. Properties that are null or unnamed are skipped.
     */
    private void collectLookupFields(AnalysisLookup lookup, TableMetadataModel.TableSourceRef sourceRef,
                                     Map<String, TableMetadataModel.LookupFieldInfo> lookupFieldMap) {
        List<RefProperty> refProperties = lookup.getRefProperties();
        if (refProperties == null) {
            return;
        }
        for (RefProperty refProperty : refProperties) {
            if (refProperty == null || StringUtils.isBlank(refProperty.getName())) {
                continue;
            }
            TableMetadataModel.LookupFieldInfo info = new TableMetadataModel.LookupFieldInfo();
            info.setFieldName(refProperty.getName());
            info.setLookupId(lookup.getId());
            info.setSourceField(refProperty.getProperty());
            info.setAggregation(refProperty.getAggregation() == null ? null : refProperty.getAggregation().name());
            if (sourceRef != null) {
                info.setSourceTableId(sourceRef.getTableId());
                info.setSourceTableName(sourceRef.getTableName());
            }
            lookupFieldMap.put(refProperty.getName(), info);
        }
    }

    /**
     * Converts the lookup's match filters into pairs. In each filter, the property is the source
     * field and the value is the analysis field. Filters missing either field are dropped, and
     * null is returned when nothing usable remains, so callers add a relation only for lookups
     * that really join.
     */
    private TableMetadataModel.ExplicitTableRelation buildExplicitRelation(String analysisTableId, AnalysisLookup lookup,
                                                                           TableMetadataModel.TableSourceRef sourceRef) {
        List<FilterItem> matchFilters = lookup.getMatchFilters();
        if (matchFilters == null || matchFilters.isEmpty()) {
            return null;
        }
        List<TableMetadataModel.MatchPair> pairs = new ArrayList<TableMetadataModel.MatchPair>();
        for (FilterItem item : matchFilters) {
            if (item == null) {
                continue;
            }
            String sourceField = item.getProprety();
            String analysisField = item.getValue();
            if (StringUtils.isBlank(sourceField) || StringUtils.isBlank(analysisField)) {
                continue;
            }
            TableMetadataModel.MatchPair pair = new TableMetadataModel.MatchPair();
            pair.setAnalysisField(analysisField);
            pair.setSourceField(sourceField);
            pair.setCompare(item.getCompareOp() == null ? null : item.getCompareOp().name());
            pairs.add(pair);
        }
        if (pairs.isEmpty()) {
            return null;
        }
        TableMetadataModel.ExplicitTableRelation relation = new TableMetadataModel.ExplicitTableRelation();
        relation.setLookupId(lookup.getId());
        relation.setAnalysisTableId(analysisTableId);
        // Without a resolved source ref the relation still carries the lookup id and pairs, but no
        // source table id or name.
        if (sourceRef != null) {
            relation.setSourceTableId(sourceRef.getTableId());
            relation.setSourceTableName(sourceRef.getTableName());
        }
        relation.setMatchPairs(pairs);
        return relation;
    }

    /**
     * Returns the first argument that StringUtils.isBlank rejects as blank, or null when all of
     * them are blank; a value that is non-blank is returned exactly as given, not trimmed.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
