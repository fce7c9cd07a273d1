/*
 * Holds a data source together with the entities read from it, the relations among them, an
 * extraction schedule, field semantics and calculated fields. Source, entities, relations and
 * schedule are saved as two XML trees by toSourceXml and toEntityXml and read back by
 * fromSourceXml and fromEntityXml. copy chains these methods to clone the box. A single entity and
 * a single fieldSemantic are kept alongside the lists for single-table callers. The getters and
 * setters keep each pair in step: the list wins when it has items, otherwise the single value is
 * used.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 用于封装来自同一source的一个或多个表以及表之间的关系。
 */
public class SourceTableBox {
    private AbstractSource source;
    /**
     * Single-entity form kept next to entities; getEntity prefers the first list item over this
     * field.
     */
    private AbstractEntity entity;
    private List<AbstractEntity> entities = new ArrayList<AbstractEntity>(2);
    private List<Relation> relations = new ArrayList<Relation>(2);
    private Schedule schedule;
    // 存放字段语义数据的容器
    private FieldSemantic fieldSemantic;
    // 现在多表情况下使用list存放多个字段语义数据
    private List<FieldSemantic> fieldSemantics;
    // 计算字段的集合
    private List<CalcField> calcFields;
    private String tableId;
    /**
     * Filled lazily from the first entity's alias by getResourceName when it is unset.
     */
    private String resourceName; // 缺省是entity.alias作为resourceName
    /**
     * 逻辑目录id
     */
    private String resourceDirectoryId;
    private String latestExtractTime;

    public SourceTableBox() {
    }

    /**
     * Returns an empty "Source" node when no source is set, so callers always receive an element.
     */
    public IXmlElement toSourceXml() {
        IXmlElement nodeSource = XmlUtil.createNode("Source");
        if (source != null) {
            nodeSource = source.toXml();
        }
        return nodeSource;
    }

    public IXmlElement toEntityXml() {
        IXmlElement xml = XmlUtil.createNode("Data");

        List<AbstractEntity> entities = getEntities();
        // With one entity and no relations only that entity is written; otherwise every entity is
        // written, then every relation. Entities whose toXml returns null are skipped.
        if ((entities.size() == 1) && (relations == null || relations.isEmpty())) {
            AbstractEntity firstEntity = entities.get(0);
            IXmlElement nodeEntity = firstEntity.toXml();
            if (nodeEntity != null) {
                xml.addChild(nodeEntity);
            }
        } else {
            for (AbstractEntity entityItem : entities) {
                IXmlElement nodeEntity = entityItem.toXml();
                if (nodeEntity != null) {
                    xml.addChild(nodeEntity);
                }
            }
            if (relations != null) {
                for (Relation relation : relations) {
                    xml.addChild(relation.toXml());
                }
            }
        }
        // ExtractSchedule is always added, empty when there is no schedule, so fromEntityXml can
        // always look it up.
        IXmlElement nodeSchedule = XmlUtil.createNode("ExtractSchedule");
        if (schedule != null) {
            schedule.toXml(nodeSchedule);
        }
        xml.addChild(nodeSchedule);
        return xml;
    }

    public void fromSourceXml(IXmlElement xml) throws ModelParseException {
        // 如果不存在Source节点，不报错直接返回
        // 大概有这些情况
        // 1：Source == null 单独
        // 2: Source == xml 单独
        // 3：Source != null 子节点为Source
        IXmlElement nodeSource = xml.getChild("Source");

        // Accepts either a parent that holds a Source child or a Source element itself, checking
        // for the child first.
        if (nodeSource == null && "Source".equalsIgnoreCase(xml.getName())) {
            nodeSource = xml;
        }

        if (nodeSource == null) {
            return ;
        }
        // A node with neither a type nor a bizMetaType attribute counts as no source, and the
        // current source stays unchanged.
        if (nodeSource.getAttribute("type") == null && nodeSource.getAttribute("bizMetaType") == null) {
            return;
        }

        // The factory picks the concrete class and fromXml fills it; a null result also leaves the
        // current source unchanged.
        AbstractSource source = SourceFactory.instanceFromXml(nodeSource);
        if (source != null) {
            source.fromXml(nodeSource);
            this.source = source;
        }
    }

    public void fromEntityXml(IXmlElement xml) throws ModelParseException {
        try {
            // Both lists are replaced rather than cleared, so lists handed out earlier by getters
            // keep their old contents.
            entities = new ArrayList<AbstractEntity>();
            relations = new ArrayList<Relation>();
            this.entity = null;
            // Node names are matched ignoring case; other children, including ExtractSchedule, are
            // skipped in this loop.
            for (IXmlElement child : xml.getChildren()) {
                String nodeName = child.getName();
                if ("Entity".equalsIgnoreCase(nodeName)) {
                    AbstractEntity entity = AbstractEntity.create(child);
                    // Each entity is parsed with its own new empty set.
                    entity.fromXml(child, new HashSet<>(0));
                    entities.add(entity);
                } else if ("Relation".equalsIgnoreCase(nodeName)) {
                    Relation relation = new Relation();
                    relation.fromXml(child);
                    relations.add(relation);
                }
            }

            // load schedule
            schedule = loadExtractSchedule(xml);

            // single entity treat 兼容老版本
            this.entity = entities.isEmpty() ? null : entities.get(0);
        } catch (ScheduleModelParseException ex) {
            // Schedule parse errors are rethrown as ModelParseException, keeping the original as
            // the cause.
            throw new ModelParseException("ScheduleModel parse fail", ex);
        }
    }

    /**
     * Always returns a new Schedule, filled from whatever getChild finds for ExtractSchedule.
     */
    public static Schedule loadExtractSchedule(IXmlElement xml) throws ScheduleModelParseException {
        IXmlElement nodeSchedule = xml.getChild("ExtractSchedule");
        Schedule schedule = new Schedule();
        schedule.fromXml(nodeSchedule);
        return schedule;
    }

    public AbstractSource getSource() {
        return source;
    }

    public void setSource(AbstractSource source) {
        this.source = source;
    }

    public List<AbstractEntity> getEntities() {
        // Moves a legacy single entity into the empty list, so calling this getter can change the
        // box's state.
        if (entities.isEmpty() && entity != null) {
            entities.add(entity);
        }
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        // A null argument becomes an empty list, and entity is reset to the new first item or
        // null.
        this.entities = entities != null ? entities : new ArrayList<>();
        this.entity = this.entities.isEmpty() ? null : this.entities.get(0); // 兼容老模式
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations != null ? relations : new ArrayList<>();
    }

    public AbstractEntity getEntity() {
        // Reads the list first and falls back to the legacy field only when the list is empty.
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return entity; // 兼容老模式，供新老模式一起使用
    }

    public void setEntity(AbstractEntity entity) {
        // Clears the current list object in place, so a list passed earlier to setEntities is
        // emptied as well.
        this.entities.clear();
        if (entity != null) {
            this.entities.add(entity);
        }
        this.entity = entity; // 兼容老模式，供新老模式一起使用
    }

    public FieldSemantic getFieldSemantic() {
        return fieldSemantic;
    }

    public void setFieldSemantic(FieldSemantic fieldSemantic) {
        this.fieldSemantic = fieldSemantic;
    }

    public List<FieldSemantic> getFieldSemantics() {
        // The one-item list is built fresh on each call and not stored, so adding to it does not
        // change the box.
        if ((fieldSemantics == null || fieldSemantics.isEmpty()) && fieldSemantic != null) {
            List<FieldSemantic> list = new ArrayList<>(1);
            list.add(fieldSemantic);
            return list;
        }
        return fieldSemantics;
    }

    public void setFieldSemantics(List<FieldSemantic> fieldSemantics) {
        this.fieldSemantics = fieldSemantics;
        // fieldSemantic follows the list's first item, and is null for a null or empty list.
        this.fieldSemantic = fieldSemantics != null && !fieldSemantics.isEmpty() ? fieldSemantics.get(0) : null; // 兼容老模式
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getResourceName() {
        // An empty name counts as unset, and the alias found here is cached in resourceName.
        if ((resourceName == null || resourceName.isEmpty()) && getEntity() != null) {
            resourceName = getEntity().getAlias();
        }
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceDirectoryId() {
        return resourceDirectoryId;
    }

    public void setResourceDirectoryId(String resourceDirectoryId) {
        this.resourceDirectoryId = resourceDirectoryId;
    }

    public List<CalcField> getCalcFields() {
        return calcFields;
    }

    public void setCalcFields(List<CalcField> calcFields) {
        this.calcFields = calcFields;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public String getLatestExtractTime() {
        return latestExtractTime;
    }

    public void setLatestExtractTime(String latestExtractTime) {
        this.latestExtractTime = latestExtractTime;
    }

    public SourceTableBox copy() {
        SourceTableBox box = new SourceTableBox();
        // source, entities, relations, schedule
        IXmlElement sourceXml = this.toSourceXml();
        IXmlElement entityXml = this.toEntityXml();
        // Parse errors are logged, not thrown, so the copy may lack its source or entities but
        // still receives the fields set below.
        try {
            box.fromSourceXml(sourceXml);
            box.fromEntityXml(entityXml);
        } catch (ModelParseException e) {
            LogUtil.error(e.getMessage(), e);
        }
        box.setTableId(tableId);
        box.setResourceName(resourceName);
        box.setResourceDirectoryId(resourceDirectoryId);
        if (fieldSemantic != null) {
            // Semantics and calculated fields are cloned by JSON encoding and decoding instead of
            // sharing the same objects.
            String json = JsonUtil.encodeToString(fieldSemantic);
            box.setFieldSemantic(JsonUtil.decodeFromString(json, FieldSemantic.class));
        }
        if (fieldSemantics != null) {
            String json = JsonUtil.encodeToString(fieldSemantics);
            // Assigned directly rather than through the setter, so the list's first item does not
            // replace the fieldSemantic copied above.
            box.fieldSemantics = JsonUtil.decodeFromStringToList(json, FieldSemantic.class);
        }
        if (calcFields != null) {
            String json = JsonUtil.encodeToString(calcFields);
            box.setCalcFields(JsonUtil.decodeFromStringToList(json, CalcField.class));
        }
        return box;
    }
}
