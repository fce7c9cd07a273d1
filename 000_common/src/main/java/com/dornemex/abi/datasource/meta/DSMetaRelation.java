/*
 * Joins a field of one entity to a field of another, with a cardinality and a join kind, all fixed
 * at construction. DSMeta.isRepeatedInJoin skips relations that are invalid or have no type, and
 * it reads the cardinality in the from-to direction.
 */
package com.dornemex.abi.datasource.meta;

/**
 * A relation between two entities of a data source: the fields joined, the cardinality and the
 * kind of join.
 */
public class DSMetaRelation {

    public enum DSMetaRelationType {
        /**
         * Read from the from entity to the to entity: oneToN means one from row meets many to
         * rows, so the from rows repeat in the join.
         */
        oneToOne, oneToN, nToOne
    }

    public enum DSMetaJoinType {
        InnerJoin, LeftJoin, RightJoin, FullJoin
    }

    private final DSMetaEntity fromEntity;
    private final DSMetaEntity toEntity;
    private final DSMetaProperty fromProperty;
    private final DSMetaProperty toProperty;
    private final DSMetaRelationType relationType;
    private final DSMetaJoinType joinType;
    private final int index;

    public DSMetaRelation(DSMetaEntity fromEntity, DSMetaEntity toEntity, DSMetaProperty fromProperty,
            DSMetaProperty toProperty, DSMetaRelationType relationType, DSMetaJoinType joinType, int index) {
        this.fromEntity = fromEntity;
        this.toEntity = toEntity;
        this.fromProperty = fromProperty;
        this.toProperty = toProperty;
        this.relationType = relationType;
        this.joinType = joinType;
        this.index = index;
    }

    public DSMetaEntity getFromEntity() {
        return fromEntity;
    }

    public DSMetaEntity getToEntity() {
        return toEntity;
    }

    public DSMetaProperty getFromProperty() {
        return fromProperty;
    }

    public DSMetaProperty getToProperty() {
        return toProperty;
    }

    public DSMetaRelationType getRelationType() {
        return relationType;
    }

    public DSMetaJoinType getJoinType() {
        return joinType;
    }

    public int getIndex() {
        return index;
    }

    /**
     * A relation is invalid when an entity or joined field it names doesn't exist.
     */
    public boolean isInvalid() {
        // Any null entity or field makes the relation invalid; the cardinality and join kind
        // aren't checked here.
        return fromEntity == null || toEntity == null || fromProperty == null || toProperty == null;
    }
}
