/*
 * Holds a source's entities and relations and derives the eliminations for one analysis.
 * fixEliminations maps the entities by name and collects the entities named by the traversal
 * fields. When more than one entity is used, it asks isRepeatedInJoin, for each entity that owns
 * measures, whether a relation between used entities repeats that entity's rows. Each such entity
 * yields one DSElimination keyed on its rowid field. The result replaces the eliminations list,
 * which stays null until it is set or fixed.
 */
package com.dornemex.abi.datasource.meta;

import com.dornemex.abi.datasource.exception.UnAnalysableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structure of a data source: its entities, the relations between them and the eliminations
 * that keep repeated values from being counted twice in a join.
 */
public class DSMeta {

    /**
     * Property name of the row-id column; an elimination's id field is the entity plus this name,
     * for example "Order._ROWID_".
     */
    private static final String ROWID = "_ROWID_";

    private List<DSMetaEntity> entities = new ArrayList<DSMetaEntity>();

    private List<DSMetaRelation> relations = new ArrayList<DSMetaRelation>();

    /**
     * Null until set or until fixEliminations runs, which always stores a new list, empty when
     * nothing is eliminated.
     */
    private List<DSElimination> eliminations;

    public List<DSMetaEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<DSMetaEntity> entities) {
        this.entities = entities;
    }

    public List<DSMetaRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<DSMetaRelation> relations) {
        this.relations = relations;
    }

    public List<DSElimination> getEliminations() {
        return eliminations;
    }

    public void setEliminations(List<DSElimination> eliminations) {
        this.eliminations = eliminations;
    }

    /**
     * Works out the eliminations for an analysis of the traversal fields. When the entities used
     * are joined, the rows of an entity on the "one" side of a one-to-many relation repeat once per
     * row of the "many" side; its measures are then counted once per row id of that entity.
     *
     * @throws UnAnalysableException when a field names an entity that the source doesn't have
     */
    public void fixEliminations(Set<DSFieldKey> traversalFields, Set<DSFieldKey> measures) throws UnAnalysableException {
        List<DSElimination> result = new ArrayList<DSElimination>();
        Set<String> usedEntities = new HashSet<String>();
        Map<String, DSMetaEntity> entityMap = new HashMap<String, DSMetaEntity>();
        for (DSMetaEntity entity : entities) {
            entityMap.put(entity.getName(), entity);
        }
        // With no entities the traversal fields aren't checked, so no exception is thrown and no
        // entity counts as used. A field without entity matches only an entity whose name is null.
        if (traversalFields != null && !entityMap.isEmpty()) {
            for (DSFieldKey field : traversalFields) {
                if (!entityMap.containsKey(field.getEntityName())) {
                    throw new UnAnalysableException("field of a not existed entity: " + field.toFullName());
                }
                usedEntities.add(field.getEntityName());
            }
        }
        // A single used entity means no join, so nothing repeats; the measures themselves aren't
        // checked against the entities.
        if (usedEntities.size() > 1 && relations != null && measures != null) {
            // The linked map keeps the entities in the order their first measure comes out of the
            // set.
            Map<String, List<String>> measuresByEntity = new LinkedHashMap<String, List<String>>();
            for (DSFieldKey measure : measures) {
                List<String> names = measuresByEntity.get(measure.getEntityName());
                if (names == null) {
                    names = new ArrayList<String>();
                    measuresByEntity.put(measure.getEntityName(), names);
                }
                names.add(measure.toFullName());
            }
            for (Map.Entry<String, List<String>> entry : measuresByEntity.entrySet()) {
                // Example: with Order oneToN Item, traversal fields on both and measure
                // Order.amount, the elimination has id "Order._ROWID_" and fields
                // ["Order.amount"]; Item's measures get none.
                if (isRepeatedInJoin(entry.getKey(), usedEntities)) {
                    DSElimination elimination = new DSElimination();
                    elimination.setIdField(new DSFieldKey(entry.getKey(), ROWID).toFullName());
                    elimination.addAssociatedFields(entry.getValue());
                    result.add(elimination);
                }
            }
        }
        this.eliminations = result;
    }

    private boolean isRepeatedInJoin(String entityName, Set<String> usedEntities) {
        for (DSMetaRelation relation : relations) {
            // Relations with a missing end or no type never count.
            if (relation.isInvalid() || relation.getRelationType() == null) {
                continue;
            }
            String from = relation.getFromEntity().getName();
            String to = relation.getToEntity().getName();
            if (!usedEntities.contains(from) || !usedEntities.contains(to)) {
                continue;
            }
            // The one side is the side that repeats: the from entity of oneToN, or the to entity
            // of nToOne; oneToOne never repeats.
            if ((relation.getRelationType() == DSMetaRelation.DSMetaRelationType.oneToN && entityName.equals(from))
                    || (relation.getRelationType() == DSMetaRelation.DSMetaRelationType.nToOne && entityName.equals(to))) {
                return true;
            }
        }
        return false;
    }
}
