/*
 * Holds the common design-time model of an entity and converts it to and from an "Entity" XML
 * node. Subclasses add their own content through subToXml and subFromXml, which run last in toXml
 * and fromXml. The static create picks the concrete subclass from a node before fromXml is called;
 * Box.fromXml does this for every entity node. fromXml reads the root attributes first, then
 * attrFromRootElement, then the Design, Properties, Filters, ColumnToRowProperties and Parilds
 * children, and finally subFromXml. The parent entity and the tree properties are set only at run
 * time and toXml never writes them.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.runtime.IPropertyFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 实体（数据表）的设计期模型的公共部分：属性、过滤、列转行、父子型、视图分组，
 * 以及以 "Entity" 节点读写的 XML 形式。子类通过 subToXml/subFromXml 补充自己的内容。
 */
public abstract class AbstractEntity {

    private String name;

    private String alias;

    private String associateName;

    private String commentInfo;

    private String title;

    /**
     * 父实体名称（业务联合实体）
     */
    private String parentName;

    /**
     * Written only when true. It is read back with Boolean.parseBoolean, so a missing attribute
     * gives false. hasExtractModel is always its negation, so an entity is always exactly one of
     * the two kinds.
     */
    private boolean directModel;

    /**
     * Starts empty and fromXml replaces it with a new list on every parse. After parsing it is
     * never null; only setProperties can make it null.
     */
    private List<Property> properties = new ArrayList<Property>();

    private List<FilterItem> filters = new ArrayList<FilterItem>();

    /**
     * Null until fromXml finds a ColumnToRowProperties node or a setter assigns it. toXml treats
     * null and empty alike and writes no section.
     */
    private List<ColumnToRowProperty> columnToRowProperties;

    /**
     * Null until fromXml finds a Parilds node or setParilds assigns it. toXml writes the section
     * only when the list is non-empty.
     */
    private List<Parild> parilds;

    /**
     * Created on first use by addSubView. fromXml replaces it only when a Design node is present;
     * otherwise the previous value stays.
     */
    private List<EntitySubView> subViews;

    /**
     * Created on first use by addViewItem. Like subViews, it is filled from the Design node and is
     * only overwritten when that node exists.
     */
    private List<AbstractDMViewItem> viewItems;

    private EntityErrorInfo errorInfo;

    /**
     * 运行期由 parentName 找到的父实体，不参与持久化
     */
    private transient AbstractEntity parentEntity;

    /**
     * 运行期展开的树结构属性（弹性域等），不参与持久化
     */
    private transient List<TreeProperty> treeNodeProperties = new ArrayList<TreeProperty>();

    /**
     * 按节点选择实体类型：UnionEntity 节点为联合实体，带 titleLine 的为文件实体，其余为普通实体。
     */
    public static AbstractEntity create(IXmlElement node) {
        // The node name is checked before titleLine, so a UnionEntity node that also has titleLine
        // is still a union entity. Outside that case, a titleLine attribute with any value makes a
        // file entity.
        if ("UnionEntity".equalsIgnoreCase(node.getName())) {
            return new UnionEntity();
        }
        if (node.getAttribute("titleLine") != null) {
            return new FileEntity();
        }
        return new Entity();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAssociateName() {
        return associateName;
    }

    public void setAssociateName(String associateName) {
        this.associateName = associateName;
    }

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public AbstractEntity getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(AbstractEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public boolean hasDirectModel() {
        return directModel;
    }

    public void setDirectModel(boolean directModel) {
        this.directModel = directModel;
    }

    public boolean hasExtractModel() {
        return !hasDirectModel();
    }

    public boolean isUnion() {
        return false;
    }

    public boolean isRealDataEntity() {
        return false;
    }

    public abstract boolean isUnionUnitEntity();

    public abstract EntityType getEntityType();

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /**
     * 返回第一个满足过滤器的属性，没有则为 null。
     */
    public Property getProperties(IPropertyFilter filter) {
        // Scans in list order, so with several matches the earliest property wins. The filter must
        // be non-null whenever the list has elements, because doFilter is called on it.
        if (properties != null) {
            for (Property property : properties) {
                if (filter.doFilter(property)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on name. With duplicate names the earlier property is returned;
     * a null name or a null list gives null.
     */
    public Property getProperty(String propertyName) {
        if (properties != null && propertyName != null) {
            for (Property property : properties) {
                if (propertyName.equals(property.getName())) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getProperty but compares each property's associateName. That is the property's
     * own value, not the entity's associateName.
     */
    public Property getPropertyByAssociateName(String associateName) {
        if (properties != null && associateName != null) {
            for (Property property : properties) {
                if (associateName.equals(property.getAssociateName())) {
                    return property;
                }
            }
        }
        return null;
    }

    public boolean isPropertyExist() {
        // isInvalid relies on this check, so a null or empty property list makes the entity
        // invalid.
        return properties != null && !properties.isEmpty();
    }

    /**
     * 解析属性时使用的属性类型，子类可替换
     */
    public Property createProperty() {
        // fromXml calls this once per child of Properties, so an override changes the type of
        // every parsed property.
        return new Property();
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }

    public List<ColumnToRowProperty> getColumnToRowProperties() {
        return columnToRowProperties;
    }

    public void setColumnToRowProperties(List<ColumnToRowProperty> columnToRowProperties) {
        this.columnToRowProperties = columnToRowProperties;
    }

    public List<Parild> getParilds() {
        return parilds;
    }

    public void setParilds(List<Parild> parilds) {
        this.parilds = parilds;
    }

    public List<EntitySubView> getSubViews() {
        return subViews;
    }

    public void setSubViews(List<EntitySubView> subViews) {
        this.subViews = subViews;
    }

    public void addSubView(EntitySubView subView) {
        // The list is created on demand, so an entity read without a Design node can still take
        // sub views.
        if (subViews == null) {
            subViews = new ArrayList<EntitySubView>();
        }
        subViews.add(subView);
    }

    public void removeSubView(EntitySubView subView) {
        if (subViews != null) {
            // List.remove removes only the first element equal to the argument. A missing list or
            // an absent item is ignored.
            subViews.remove(subView);
        }
    }

    public List<AbstractDMViewItem> getViewItems() {
        return viewItems;
    }

    public void setViewItems(List<AbstractDMViewItem> viewItems) {
        this.viewItems = viewItems;
    }

    public void addViewItem(AbstractDMViewItem viewItem) {
        // The list is created on demand, matching addSubView.
        if (viewItems == null) {
            viewItems = new ArrayList<AbstractDMViewItem>();
        }
        viewItems.add(viewItem);
    }

    public void removeViewItem(AbstractDMViewItem viewItem) {
        if (viewItems != null) {
            viewItems.remove(viewItem);
        }
    }

    public List<TreeProperty> getTreeNodeProperties() {
        return treeNodeProperties;
    }

    public void setTreeNodeProperties(List<TreeProperty> treeNodeProperties) {
        this.treeNodeProperties = treeNodeProperties;
    }

    public EntityErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(EntityErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * 实体的视图分组（子视图与视图项），都为空时为 null。写入 XML 时节点名为 "Design"。
     */
    public EntitySubView getDesign() {
        // Returns null only when both lists are null or empty. For example, one sub view and no
        // view items still builds a design.
        if ((subViews == null || subViews.isEmpty()) && (viewItems == null || viewItems.isEmpty())) {
            return null;
        }
        // A new EntitySubView is built on every call and takes the entity's name and alias, so
        // callers get a fresh wrapper each time.
        EntitySubView design = new EntitySubView();
        design.setName(name);
        design.setAlias(alias);
        design.setSubViews(subViews);
        design.setViewItems(viewItems);
        return design;
    }

    /**
     * 任一值为 null 时返回 true
     */
    protected boolean existNullAttributeValue(String[] values) {
        // An empty array returns false; a null array would throw when iterated.
        for (String value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缺少名称、别名、关联名或属性的实体无效
     */
    public boolean isInvalid() {
        // For example, an entity with properties, a name and an alias but no associateName is
        // invalid. Title, commentInfo and parentName are not checked.
        return !isPropertyExist() || existNullAttributeValue(new String[] { name, alias, associateName });
    }

    /**
     * 实体所依赖的数据源无法识别时被忽略
     */
    public boolean isIgnore(Set<String> unknownSourceNames) {
        // The base type is never ignored. Box.fromXml leaves an entity out of the box when this
        // returns true.
        return false;
    }

    public IXmlElement toXml() {
        // name and alias are written unconditionally. The other attributes are written only when
        // non-null, and directModel only when true.
        IXmlElement node = XmlUtil.createNode("Entity");
        node.setAttribute("name", name);
        node.setAttribute("alias", alias);
        if (associateName != null) {
            node.setAttribute("associateName", associateName);
        }
        if (commentInfo != null) {
            node.setAttribute("commentInfo", commentInfo);
        }
        if (title != null) {
            node.setAttribute("title", title);
        }
        if (parentName != null) {
            node.setAttribute("parentName", parentName);
        }
        if (directModel) {
            node.setAttribute("directModel", "true");
        }

        // The design reuses EntitySubView's XML and is renamed "Design", because fromXml looks for
        // a child with exactly that name.
        EntitySubView design = getDesign();
        if (design != null) {
            IXmlElement nodeDesign = design.toXml();
            nodeDesign.setName("Design");
            node.addChild(nodeDesign);
        }

        // Properties is always written, even with no properties. Filters, ColumnToRowProperties
        // and Parilds are left out when null or empty.
        IXmlElement nodeProperties = XmlUtil.createNode("Properties");
        if (properties != null) {
            for (Property property : properties) {
                nodeProperties.addChild(property.toXml());
            }
        }
        node.addChild(nodeProperties);

        if (filters != null && !filters.isEmpty()) {
            IXmlElement nodeFilters = XmlUtil.createNode("Filters");
            for (FilterItem filter : filters) {
                nodeFilters.addChild(filter.toXml());
            }
            node.addChild(nodeFilters);
        }

        if (columnToRowProperties != null && !columnToRowProperties.isEmpty()) {
            IXmlElement nodeColumnToRowProperties = XmlUtil.createNode("ColumnToRowProperties");
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                nodeColumnToRowProperties.addChild(columnToRowProperty.toXml());
            }
            node.addChild(nodeColumnToRowProperties);
        }

        if (parilds != null && !parilds.isEmpty()) {
            IXmlElement nodeParilds = XmlUtil.createNode("Parilds");
            for (Parild parild : parilds) {
                nodeParilds.addChild(parild.toXml());
            }
            node.addChild(nodeParilds);
        }

        // Subclass content is appended after all common children, so the common part always comes
        // first in the node.
        subToXml(node);
        return node;
    }

    /**
     * 从节点读取实体。unknownSourceNames 为无法识别的数据源名称，交给子类判断是否忽略。
     */
    public void fromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException {
        name = node.getAttribute("name");
        alias = node.getAttribute("alias");
        associateName = node.getAttribute("associateName");
        commentInfo = node.getAttribute("commentInfo");
        title = node.getAttribute("title");
        parentName = node.getAttribute("parentName");
        // Boolean.parseBoolean ignores case and returns false for null, so only the text true, in
        // any case, sets the flag.
        directModel = Boolean.parseBoolean(node.getAttribute("directModel"));
        // Runs after the common attributes are stored, so an override can already use name, alias
        // and the rest.
        attrFromRootElement(node);

        IXmlElement nodeDesign = node.getChild("Design");
        if (nodeDesign != null) {
            EntitySubView design = new EntitySubView();
            // The Design node is parsed through a temporary EntitySubView. Only its sub views and
            // view items are kept; its name and alias are dropped.
            design.fromXml(nodeDesign);
            subViews = design.getSubViews();
            viewItems = design.getViewItems();
        }

        // Properties and filters are always reset to new lists, so values from an earlier parse
        // never survive. ColumnToRowProperties and Parilds are replaced only when their node
        // exists.
        properties = new ArrayList<Property>();
        IXmlElement nodeProperties = node.getChild("Properties");
        if (nodeProperties != null) {
            for (IXmlElement nodeProperty : nodeProperties.getChildren()) {
                // Each child is parsed into whatever createProperty returns, so a subclass can
                // supply its own Property type.
                Property property = createProperty();
                property.fromXml(nodeProperty);
                properties.add(property);
            }
        }

        filters = new ArrayList<FilterItem>();
        IXmlElement nodeFilters = node.getChild("Filters");
        if (nodeFilters != null) {
            for (IXmlElement nodeFilter : nodeFilters.getChildren()) {
                FilterItem filter = new FilterItem();
                filter.fromXml(nodeFilter);
                filters.add(filter);
            }
        }

        IXmlElement nodeColumnToRowProperties = node.getChild("ColumnToRowProperties");
        if (nodeColumnToRowProperties != null) {
            columnToRowProperties = new ArrayList<ColumnToRowProperty>();
            for (IXmlElement nodeColumnToRowProperty : nodeColumnToRowProperties.getChildren()) {
                ColumnToRowProperty columnToRowProperty = new ColumnToRowProperty();
                columnToRowProperty.fromXml(nodeColumnToRowProperty);
                columnToRowProperties.add(columnToRowProperty);
            }
        }

        IXmlElement nodeParilds = node.getChild("Parilds");
        if (nodeParilds != null) {
            parilds = new ArrayList<Parild>();
            for (IXmlElement nodeParild : nodeParilds.getChildren()) {
                Parild parild = new Parild();
                parild.fromXml(nodeParild);
                parilds.add(parild);
            }
        }

        // Called last, so subclasses can rely on all the common content already being parsed.
        // unknownSourceNames is passed on unchanged.
        subFromXml(node, unknownSourceNames);
    }

    /**
     * 读取根节点上子类自己的属性，缺省无
     */
    protected void attrFromRootElement(IXmlElement rootNode) {
    }

    /**
     * Receives the finished Entity node after the common children and may add its own attributes
     * or children.
     */
    protected abstract void subToXml(IXmlElement node);

    /**
     * Receives the node fromXml read and the set of unrecognised source names. Box passes an empty
     * set unless removal of unknown sources was requested.
     */
    protected abstract void subFromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException;
}
