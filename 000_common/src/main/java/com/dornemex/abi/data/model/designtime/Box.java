/*
 * Holds one data-modelling box and converts it to and from a "Box" XML node. fromXml must read the
 * sources first: the names of sources that SourceFactory cannot build are collected and passed to
 * each entity's fromXml and isIgnore. Relations, inner union relations, the extract schedule and
 * the extract config are read after that. toXml writes these sections in the same order.
 * collectMacroUid walks the sources and every entity's filters, including the children of union
 * entities, to list the macro uids the box refers to.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据建模的模型盒子：数据源、实体、实体间关系、业务联合实体内部关系、抽取计划与抽取设置。
 */
public class Box {

    private List<AbstractSource> sources = new ArrayList<AbstractSource>();

    private List<AbstractEntity> entities = new ArrayList<AbstractEntity>();

    private List<Relation> relations = new ArrayList<Relation>();

    private List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations;

    private Schedule schedule;

    private ExtractConfig extractConfig;

    public List<AbstractSource> getSources() {
        return sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    /**
     * 按名称找数据源，没有则为 null
     */
    public AbstractSource getSource(String sourceName) {
        // Exact, case-sensitive name match that returns the first source found. A null list or a
        // null name gives null.
        if (sources != null && sourceName != null) {
            for (AbstractSource source : sources) {
                if (sourceName.equals(source.getName())) {
                    return source;
                }
            }
        }
        return null;
    }

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        this.entities = entities;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public List<BizUnionInnerEntityRelations> getBizUnionInnerEntityRelations() {
        return bizUnionInnerEntityRelations;
    }

    public void setBizUnionInnerEntityRelations(List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations) {
        this.bizUnionInnerEntityRelations = bizUnionInnerEntityRelations;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public ExtractConfig getExtractConfig() {
        return extractConfig;
    }

    public void setExtractConfig(ExtractConfig extractConfig) {
        this.extractConfig = extractConfig;
    }

    /**
     * 盒子引用的宏的 uid：各数据源引用的宏，以及实体过滤条件中取宏变量值的宏；不重复。
     */
    public List<String> collectMacroUid() {
        // LinkedHashSet drops repeats but keeps first-seen order. For example, uid u found in a
        // source and again in a filter appears once, in the source's position.
        Set<String> uids = new LinkedHashSet<String>();
        if (sources != null) {
            for (AbstractSource source : sources) {
                uids.addAll(source.collectMacroUId());
            }
        }
        if (entities != null) {
            for (AbstractEntity entity : entities) {
                collectFilterMacroUid(entity, uids);
                // Besides the union's own filters, the filters of each child returned by
                // getChildren are scanned.
                if (entity instanceof UnionEntity) {
                    for (Entity child : ((UnionEntity) entity).getChildren()) {
                        collectFilterMacroUid(child, uids);
                    }
                }
            }
        }
        return new ArrayList<String>(uids);
    }

    private static void collectFilterMacroUid(AbstractEntity entity, Set<String> uids) {
        if (entity.getFilters() != null) {
            for (FilterItem filter : entity.getFilters()) {
                // Only filters in MacroVar mode contribute, and then their value is taken as a
                // uid. Other modes and null values are skipped.
                if (filter.getValueMode() == ValueMode.MacroVar && filter.getValue() != null) {
                    uids.add(filter.getValue());
                }
            }
        }
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("Box");
        IXmlElement nodeSources = XmlUtil.createNode("Sources");
        if (sources != null) {
            for (AbstractSource source : sources) {
                nodeSources.addChild(source.toXml());
            }
        }
        node.addChild(nodeSources);

        IXmlElement nodeEntities = XmlUtil.createNode("Entities");
        if (entities != null) {
            for (AbstractEntity entity : entities) {
                IXmlElement nodeEntity = entity.toXml();
                // A null node from an entity is skipped rather than added.
                if (nodeEntity != null) {
                    nodeEntities.addChild(nodeEntity);
                }
            }
        }
        node.addChild(nodeEntities);

        IXmlElement nodeRelations = XmlUtil.createNode("Relations");
        if (relations != null) {
            for (Relation relation : relations) {
                nodeRelations.addChild(relation.toXml());
            }
        }
        node.addChild(nodeRelations);

        if (bizUnionInnerEntityRelations != null && !bizUnionInnerEntityRelations.isEmpty()) {
            IXmlElement nodeInnerRelations = XmlUtil.createNode("BizUnionInnerEntityRelations");
            for (BizUnionInnerEntityRelations innerRelations : bizUnionInnerEntityRelations) {
                nodeInnerRelations.addChild(innerRelations.toXml());
            }
            node.addChild(nodeInnerRelations);
        }

        // ExtractSchedule is always written, even as an empty node. fromXml then builds a Schedule
        // from that node instead of leaving it null.
        IXmlElement nodeSchedule = XmlUtil.createNode("ExtractSchedule");
        if (schedule != null) {
            schedule.toXml(nodeSchedule);
        }
        node.addChild(nodeSchedule);

        if (extractConfig != null) {
            node.addChild(extractConfig.toXml());
        }
        return node;
    }

    /**
     * 从节点读取盒子。无法识别的数据源被跳过；isRemoveUnknownSourceNames 为 true 时，
     * 依赖这些数据源的实体也被去掉。
     */
    public void fromXml(IXmlElement node, boolean isRemoveUnknownSourceNames) throws ModelParseException {
        // Gathers the names of source nodes for which SourceFactory returned null. Those sources
        // are left out of the list.
        Set<String> unknownSourceNames = new HashSet<String>();
        sources = new ArrayList<AbstractSource>();
        IXmlElement nodeSources = node.getChild("Sources");
        if (nodeSources != null) {
            for (IXmlElement nodeSource : nodeSources.getChildren()) {
                AbstractSource source = SourceFactory.instanceFromXml(nodeSource);
                if (source != null) {
                    sources.add(source);
                } else {
                    // No source object exists for these nodes, so the name is read from the XML
                    // node itself.
                    unknownSourceNames.add(AbstractSource.getSourceName(nodeSource));
                }
            }
        }

        entities = new ArrayList<AbstractEntity>();
        IXmlElement nodeEntities = node.getChild("Entities");
        if (nodeEntities != null) {
            // With removal off, an empty set is passed instead, so entities are parsed and checked
            // against no unknown names. With removal on and an unknown source S, an entity whose
            // isIgnore returns true for S is left out.
            Set<String> unknownNames = isRemoveUnknownSourceNames ? unknownSourceNames : new HashSet<String>(0);
            for (IXmlElement nodeEntity : nodeEntities.getChildren()) {
                // create chooses the subclass from the node before fromXml runs, because parsing
                // differs by subclass.
                AbstractEntity entity = AbstractEntity.create(nodeEntity);
                entity.fromXml(nodeEntity, unknownNames);
                if (!entity.isIgnore(unknownNames)) {
                    entities.add(entity);
                }
            }
        }

        relations = new ArrayList<Relation>();
        IXmlElement nodeRelations = node.getChild("Relations");
        if (nodeRelations != null) {
            for (IXmlElement nodeRelation : nodeRelations.getChildren()) {
                Relation relation = new Relation();
                relation.fromXml(nodeRelation);
                relations.add(relation);
            }
        }

        // Each optional section is reset to null before reading, so a reused Box never keeps a
        // value from an earlier parse when the node is absent.
        bizUnionInnerEntityRelations = null;
        IXmlElement nodeInnerRelations = node.getChild("BizUnionInnerEntityRelations");
        if (nodeInnerRelations != null) {
            bizUnionInnerEntityRelations = new ArrayList<BizUnionInnerEntityRelations>();
            for (IXmlElement nodeInner : nodeInnerRelations.getChildren()) {
                BizUnionInnerEntityRelations innerRelations = new BizUnionInnerEntityRelations();
                innerRelations.fromXml(nodeInner);
                bizUnionInnerEntityRelations.add(innerRelations);
            }
        }

        schedule = null;
        IXmlElement nodeSchedule = node.getChild("ExtractSchedule");
        if (nodeSchedule != null) {
            schedule = new Schedule();
            try {
                schedule.fromXml(nodeSchedule);
            } catch (ScheduleModelParseException e) {
                // Schedule parse errors are wrapped so callers handle only ModelParseException,
                // with the original kept as the cause.
                throw new ModelParseException("ScheduleModel parse fail", e);
            }
        }

        extractConfig = null;
        IXmlElement nodeExtractConfig = node.getChild("ExtractConfig");
        if (nodeExtractConfig != null) {
            extractConfig = new ExtractConfig();
            extractConfig.fromXml(nodeExtractConfig);
        }
    }
}
