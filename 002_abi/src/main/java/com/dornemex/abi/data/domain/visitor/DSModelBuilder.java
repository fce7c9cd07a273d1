/*
 * Builds data-source metadata for one Box entirely inside the constructor. Sources are indexed by
 * name first, because wrapping an entity's data file visitor looks its source up by name. Each
 * entity is then indexed, given a meta entity, and has its visitor wrapped. Relations whose two
 * ends both exist become meta relations numbered by their position in the box. The visitor map
 * passed in is shared and updated in place, so the caller's map holds the wrapped visitors
 * afterwards.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.datasource.GeneralDirectQueryDataSourceCreator;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.mult.MultiDataSourceVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由Box模型构建数据源元数据：每个实体一个元实体（只含选中的字段），每个关联一个元关联，
 * 并给出按名称索引的实体、数据源，以及Box整体的多表数据源访问器。
 */
public class DSModelBuilder {

    private final Box box;

    /* 各实体已提取的数据文件访问器，访问器按 Box 的数据源包装取用 */
    private final Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps;

    /**
     * Insertion order follows the box's entity order, and getErEntities hands that same order to
     * the multi-source visitor.
     */
    private final Map<String, DSMetaEntity> erEntityMap = new LinkedHashMap<>();

    /**
     * Holds only relations whose two ends exist, kept in box order.
     */
    private final List<DSMetaRelation> erRelations = new ArrayList<>();

    private final Map<String, AbstractEntity> entityMap = new HashMap<>();

    private final Map<String, AbstractSource> sourceMap = new HashMap<>();

    public DSModelBuilder(Box box, Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps) {
        this.box = box;
        this.dataFileVisitorMaps = dataFileVisitorMaps;
        build();
    }

    private void build() {
        // This loop must finish before the entity loop, since wrapDataFileVisitor reads sourceMap.
        for (AbstractSource source : box.getSources()) {
            sourceMap.put(source.getName(), source);
        }
        for (AbstractEntity entity : box.getEntities()) {
            // With two entities of the same name, the later one replaces the earlier in every map.
            entityMap.put(entity.getName(), entity);
            DSMetaEntity dsMetaEntity = GeneralDirectQueryDataSourceCreator.buildDSMetaEntity(null, entity);
            erEntityMap.put(entity.getName(), dsMetaEntity);
            wrapDataFileVisitor(entity, dsMetaEntity);
        }
        List<Relation> relations = box.getRelations();
        // A box with no relations list leaves erRelations empty, and the builder stays usable.
        if (relations == null) {
            return;
        }
        // An index loop is used because a relation's position in the box becomes its index, and
        // skipped relations still take up a number. Example: with three relations where the second
        // is skipped, the two kept relations carry indexes 0 and 2.
        for (int index = 0; index < relations.size(); index++) {
            Relation relation = relations.get(index);
            DSMetaEntity fromEntity = erEntityMap.get(relation.getFromEntity());
            DSMetaEntity toEntity = erEntityMap.get(relation.getToEntity());
            // 关联到Box中不存在的实体时跳过
            if (fromEntity == null || toEntity == null) {
                continue;
            }
            // A meta entity holds only the selected fields, so findProperty returns null for a
            // field that was not selected, and that null goes into the relation as it is.
            erRelations.add(new DSMetaRelation(fromEntity, toEntity, findProperty(fromEntity, relation.getFromProperty()),
                    findProperty(toEntity, relation.getToProperty()), getRelationType(relation), getJoinType(relation), index));
        }
    }

    /**
     * 实体的数据文件按实体及其元实体的结构访问：由实体所在数据源的领域对象包装（组合表取第一个子表的数据源），已包装的不再包装
     */
    private void wrapDataFileVisitor(AbstractEntity entity, DSMetaEntity dsMetaEntity) {
        // Only the single-name key is looked up, so entries keyed by several names are never
        // wrapped here.
        Set<String> key = Collections.singleton(entity.getName());
        AbstractSingleDataSourceVisitor visitor = dataFileVisitorMaps == null ? null : dataFileVisitorMaps.get(key);
        // Skips when there is nothing to wrap, and when the visitor is already wrapped, so reusing
        // the map for another build cannot wrap twice. It also skips a union with no children,
        // which would otherwise fail on get(0).
        if (visitor == null || visitor instanceof AbstractEntityDataSourceVisitor
                || entity instanceof UnionEntity && ((UnionEntity) entity).getChildren().isEmpty()) {
            return;
        }
        // A union entity takes its data source from its first child: children A from source s1 and
        // B from source s2 use s1's domain.
        Entity sourceEntity = entity instanceof UnionEntity ? ((UnionEntity) entity).getChildren().get(0) : (Entity) entity;
        AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomainSilence(sourceMap.get(sourceEntity.getSource()));
        // When no domain is found, the original visitor stays in the map unchanged.
        if (domain != null) {
            dataFileVisitorMaps.put(key, domain.createEntityExtractModelDataSourceVisitor(entity, dsMetaEntity, visitor));
        }
    }

    private static DSMetaProperty findProperty(DSMetaEntity entity, String propertyName) {
        for (DSMetaProperty property : entity.getProperties()) {
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    private static DSMetaRelation.DSMetaJoinType getJoinType(Relation relation) {
        // Both flags set give FullJoin; keepFrom alone gives LeftJoin; keepTo alone gives
        // RightJoin; neither gives InnerJoin.
        boolean keepFrom = relation.isFromPointKeepFifthWheel();
        boolean keepTo = relation.isToPointKeepFifthWheel();
        if (keepFrom && keepTo) {
            return DSMetaRelation.DSMetaJoinType.FullJoin;
        } else if (keepFrom) {
            return DSMetaRelation.DSMetaJoinType.LeftJoin;
        } else if (keepTo) {
            return DSMetaRelation.DSMetaJoinType.RightJoin;
        }
        return DSMetaRelation.DSMetaJoinType.InnerJoin;
    }

    private static DSMetaRelation.DSMetaRelationType getRelationType(Relation relation) {
        // A null related value, or any value not mapped below, gives a null relation type rather
        // than an exception.
        if (relation.getRelated() == null) {
            return null;
        }
        switch (relation.getRelated()) {
            case From1To1:
                return DSMetaRelation.DSMetaRelationType.oneToOne;
            case From1ToN:
                return DSMetaRelation.DSMetaRelationType.oneToN;
            case FromNTo1:
                return DSMetaRelation.DSMetaRelationType.nToOne;
            default:
                return null;
        }
    }

    public Map<String, DSMetaEntity> getErEntityMap() {
        return erEntityMap;
    }

    /**
     * Returns a new list on each call, in box entity order.
     */
    public List<DSMetaEntity> getErEntities() {
        return new ArrayList<>(erEntityMap.values());
    }

    /**
     * Returns the builder's own list, so changes made by a caller also reach later
     * createDataSourceVistor calls.
     */
    public List<DSMetaRelation> getErRelations() {
        return erRelations;
    }

    public Map<String, AbstractEntity> getEntityMap() {
        return entityMap;
    }

    public Map<String, AbstractSource> getSourceMap() {
        return sourceMap;
    }

    public Map<Set<String>, AbstractSingleDataSourceVisitor> getDataFileVisitorMaps() {
        return dataFileVisitorMaps;
    }

    /**
     * Box 的多表访问器：各实体的数据由包装按实体名取得，按元关联连接
     */
    public IDataSourceVisitor createDataSourceVistor(MultiDataSourceWrap multiDataSourceWrap) {
        // Each call makes a new visitor with a fresh entity list, but all visitors share the same
        // relation list.
        return new MultiDataSourceVisitor(multiDataSourceWrap, getErEntities(), erRelations);
    }
}
