/*
 * Builds the join model for a query. It collects which properties each known entity needs from the
 * requested fields and the filter fields, and roots a relation tree at the first used entity in
 * entity-list order. Relations that link the used entities are kept and their key properties
 * added. Entities are then folded into one model one relation at a time. initialize is the entry
 * point, and setNeedJoinAllFields must be called before it to take effect. A single used entity
 * yields its own model; a used entity with no relation path to the root raises
 * UnAnalysableException.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.DataSetModel;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由查询用到的字段与过滤条件，按实体间的关系构建主JOIN数据集模型。
 * <p>
 * 用到的实体为字段与过滤字段所属的实体；从其中第一个实体出发，按关系序号沿关系（不论方向）扩展出一棵关系树，
 * 只保留连到用到实体的路径，再按扩展的先后把每个实体连接进来。过滤条件不下推到单表：JOIN结果按实体名称缓存并复用，
 * 过滤字段随结果输出，由结果的迭代器统一过滤。
 */
public class MainJoinDataSetModelInitializer {

    /**
     * The order of this list decides which used entity becomes the root.
     */
    private final List<DSMetaEntity> entities;

    /**
     * Candidate relations; invalid ones are ignored and the rest are tried in index order.
     */
    private final List<DSMetaRelation> relations;

    private final MultiDataSourceWrap multiDataSourceWrap;

    /** 是否连接实体的全部字段，否则只连接用到的字段与关联字段。 **/
    private boolean needJoinAllFields = false;

    public MainJoinDataSetModelInitializer(List<DSMetaEntity> entities, List<DSMetaRelation> relations,
            MultiDataSourceWrap multiDataSourceWrap) {
        this.entities = entities;
        this.relations = relations;
        this.multiDataSourceWrap = multiDataSourceWrap;
    }

    public void setNeedJoinAllFields(boolean needJoinAllFields) {
        this.needJoinAllFields = needJoinAllFields;
    }

    /**
     * @return 只用到一个实体时为该实体的数据集模型，多个实体时为JOIN数据集模型；没有用到任何实体时为null
     */
    public AbstractDataSetModel initialize(Set<DSFieldKey> fields, Set<IPushdownFilter> filters)
            throws AbstractDataSourceException {
        // Fields whose entity is not in the list are silently dropped below.
        Set<String> entityNames = new HashSet<>();
        for (DSMetaEntity entity : entities) {
            entityNames.add(entity.getName());
        }
        // 各实体用到的字段（属性名）
        Map<String, Set<String>> usedProperties = new HashMap<>();
        List<DSFieldKey> usedFields = new ArrayList<>(fields);
        // Filter fields count as used, so their entities are joined and their values are output
        // for the result's filtering.
        if (filters != null) {
            for (IPushdownFilter filter : filters) {
                usedFields.addAll(filter.getAssociatedFields());
            }
        }
        for (DSFieldKey field : usedFields) {
            if (entityNames.contains(field.getEntityName())) {
                addProperty(usedProperties, field.getEntityName(), field.getPropertyName());
            }
        }
        // This follows the order of the entity list, not of the fields. Example: entities [A, B,
        // C] with fields on C and B make B the root.
        List<String> usedEntities = new ArrayList<>();
        for (DSMetaEntity entity : entities) {
            if (usedProperties.containsKey(entity.getName())) {
                usedEntities.add(entity.getName());
            }
        }
        if (usedEntities.isEmpty()) {
            return null;
        }

        String root = usedEntities.get(0);
        // Key properties are added only for relations in the tree, so keys of unused relations are
        // never selected.
        List<DSMetaRelation> treeRelations = buildRelationTree(root, new HashSet<>(usedEntities));
        for (DSMetaRelation relation : treeRelations) {
            addProperty(usedProperties, relation.getFromEntity().getName(), relation.getFromProperty().getName());
            // Intermediate entities on a path get at least their key properties here, so every
            // model created below has some fields.
            addProperty(usedProperties, relation.getToEntity().getName(), relation.getToProperty().getName());
        }

        // In tree order each relation brings in exactly one new entity, because its other end was
        // reached earlier.
        AbstractDataSetModel mainModel = createEntityModel(root, usedProperties);
        Set<String> joinedEntities = new HashSet<>();
        joinedEntities.add(root);
        for (DSMetaRelation relation : treeRelations) {
            mainModel = join(mainModel, joinedEntities, relation, usedProperties);
        }
        return mainModel;
    }

    private static void addProperty(Map<String, Set<String>> usedProperties, String entityName, String propertyName) {
        Set<String> properties = usedProperties.get(entityName);
        if (properties == null) {
            // The LinkedHashSet keeps properties in first-use order and drops duplicates.
            properties = new LinkedHashSet<>();
            usedProperties.put(entityName, properties);
        }
        properties.add(propertyName);
    }

    /**
     * 从根实体出发按关系序号扩展，返回连到所有用到实体所需的关系，按扩展的先后排列。
     */
    private List<DSMetaRelation> buildRelationTree(String root, Set<String> usedEntities) throws UnAnalysableException {
        List<DSMetaRelation> validRelations = new ArrayList<>();
        for (DSMetaRelation relation : relations) {
            if (!relation.isInvalid()) {
                validRelations.add(relation);
            }
        }
        // Sorting by index makes the expansion repeatable: when two relations could reach the same
        // entity, the one with the lower index wins.
        Collections.sort(validRelations, new Comparator<DSMetaRelation>() {
            @Override
            public int compare(DSMetaRelation o1, DSMetaRelation o2) {
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });

        // 扩展顺序中每个实体及连到它的关系
        Map<String, DSMetaRelation> reachedBy = new HashMap<>();
        List<String> reachOrder = new ArrayList<>();
        reachOrder.add(root);
        boolean extended = true;
        // Passes repeat until one adds nothing. A relation is taken only when exactly one end is
        // already reached, so relations between two reached entities, and hence cycles, are
        // skipped.
        while (extended) {
            extended = false;
            for (DSMetaRelation relation : validRelations) {
                String from = relation.getFromEntity().getName();
                String to = relation.getToEntity().getName();
                boolean fromReached = reachOrder.contains(from);
                boolean toReached = reachOrder.contains(to);
                if (fromReached == toReached) {
                    continue;
                }
                // Direction is ignored: whichever end is not yet reached becomes the new entity.
                String newEntity = fromReached ? to : from;
                reachOrder.add(newEntity);
                reachedBy.put(newEntity, relation);
                extended = true;
            }
        }

        // 只保留根到用到实体的路径
        Set<String> neededEntities = new HashSet<>();
        for (String entityName : usedEntities) {
            if (!reachOrder.contains(entityName)) {
                // A used entity that no chain of valid relations reaches makes the model
                // impossible to build.
                throw new UnAnalysableException("entity " + entityName + " has no relation to " + root);
            }
            String current = entityName;
            // This walks back from each used entity to the root through reachedBy, and stops early
            // at an entity already marked because the rest of that path is marked too. Example:
            // root A with relations A-B (1), B-C (2) and A-D (3), and A and C used, gives needed
            // {C, B}, so D is dropped.
            while (!current.equals(root) && neededEntities.add(current)) {
                DSMetaRelation relation = reachedBy.get(current);
                String from = relation.getFromEntity().getName();
                current = current.equals(from) ? relation.getToEntity().getName() : from;
            }
        }
        // Relations are listed in reach order so each one's already-joined end is in the model
        // before it.
        List<DSMetaRelation> treeRelations = new ArrayList<>();
        for (String entityName : reachOrder) {
            if (neededEntities.contains(entityName)) {
                treeRelations.add(reachedBy.get(entityName));
            }
        }
        return treeRelations;
    }

    /**
     * 把关系另一端的实体连接到已连接的模型上。保留一侧的连接（左、右连接）总以保留的一侧为左边。
     */
    private AbstractDataSetModel join(AbstractDataSetModel joinedModel, Set<String> joinedEntities,
            DSMetaRelation relation, Map<String, Set<String>> usedProperties) throws AbstractDataSourceException {
        String from = relation.getFromEntity().getName();
        String to = relation.getToEntity().getName();
        String fromField = NameUtil.encodeFullName(from, relation.getFromProperty().getName());
        String toField = NameUtil.encodeFullName(to, relation.getToProperty().getName());
        // If the from end is already joined the new entity is the to end, otherwise it is the from
        // end; tree relations never have both ends joined at this point.
        boolean newIsTo = joinedEntities.contains(from);
        String newEntity = newIsTo ? to : from;
        joinedEntities.add(newEntity);
        AbstractDataSetModel newModel = createEntityModel(newEntity, usedProperties);

        // 已连接的一侧与新实体一侧
        String joinedField = newIsTo ? fromField : toField;
        String newField = newIsTo ? toField : fromField;
        // A relation with no join type is treated as an inner join.
        DSMetaRelation.DSMetaJoinType joinType = relation.getJoinType() == null
                ? DSMetaRelation.DSMetaJoinType.InnerJoin : relation.getJoinType();
        switch (joinType) {
            case FullJoin:
                return JoinDataSetModel.createJoinDataSetModel(joinedModel, newModel, joinedField, newField,
                        JoinDataSetModel.JoinType.FullJoin);
            case LeftJoin:
            case RightJoin:
                // 左连接保留from一侧，右连接保留to一侧
                boolean keepNew = (joinType == DSMetaRelation.DSMetaJoinType.LeftJoin) != newIsTo;
                if (keepNew) {
                    return JoinDataSetModel.createJoinDataSetModel(newModel, joinedModel, newField, joinedField,
                            JoinDataSetModel.JoinType.LeftJoin);
                }
                return JoinDataSetModel.createJoinDataSetModel(joinedModel, newModel, joinedField, newField,
                        JoinDataSetModel.JoinType.LeftJoin);
            // InnerJoin and any other join type end here as an inner join.
            default:
                return JoinDataSetModel.createJoinDataSetModel(joinedModel, newModel, joinedField, newField,
                        JoinDataSetModel.JoinType.InnerJoin);
        }
    }

    private DataSetModel createEntityModel(String entityName, Map<String, Set<String>> usedProperties)
            throws AbstractDataSourceException {
        // When all fields are wanted, null is passed instead of a field set; otherwise only the
        // used and key properties gathered for this entity are passed.
        Set<String> selectedFields = needJoinAllFields ? null : usedProperties.get(entityName);
        return DataSetModel.createDataSetModel(multiDataSourceWrap, entityName, selectedFields);
    }
}
