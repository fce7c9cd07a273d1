/*
 * Groups child properties under one root property and indexes each child that carries a
 * "subFlexFieldKey" extension, both by that key and by the child's name. The constructor links
 * every child to the root and sets its selection from the root. mergeSubProperty later adds copies
 * of children whose key is not yet present, keeping both maps in step with children.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.model.runtime.IPropertyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 树形结构的平台属性
 *
 */
public class TreeProperty {

    /**
     * Values for the treeType passed to the constructor.
     */
    public static final int TREE_TYPE_FLEXFIELD = 0;
    public static final int TREE_TYPE_CUSTOM_COMPLEX_FIELD = 1;

    private List<Property> children;
    private Property me;
    private int treeType;
    private boolean isHideInAnalysis;
    /**
     * 存储树状属性名字和平台内置key的对应关系
     */
    private Map<String, String> propNameToFlexFieldKeyMap = new HashMap<>();

    /**
     * 平台内置key到子属性的对应关系
     */
    private transient Map<String, Property> subFlexFieldMap = new HashMap<>();

    /**
     * @param root the root of the tree,which means the top parent<br>
     *             and this item gives the name of the tree
     * @param children the child properties of the tree
     * @param treeType the type of the tree
     */
    public TreeProperty(Property root, List<Property> children, int treeType) {
        // The root is marked as having children, and the tree keeps the caller's list object,
        // which mergeSubProperty appends to.
        this.me = root;
        me.setHasChild(true);
        // A root that is not selected hides the tree and deselects every child.
        isHideInAnalysis = !root.isSelected();
        this.children = children;

        for (Property child : children) {
            child.setParent(this.me);

            // 叶子结点的选中状态为用户选择的
            child.setSelected(!isHideInAnalysis);

            // 构造两个map维护树的对应关系
            String subFlexFieldOriginalkey = child.getExtensionValue("subFlexFieldKey", String.class);
            // Children without the key stay in children but are left out of both maps.
            if (null != subFlexFieldOriginalkey) {
                subFlexFieldMap.put(subFlexFieldOriginalkey, child);
                propNameToFlexFieldKeyMap.put(child.getName(), subFlexFieldOriginalkey);
            }
        }

        this.treeType = treeType;
    }

    public boolean isHideInAnalysis() {
        return this.isHideInAnalysis;
    }

    public void setHideInAnalysis(boolean hideInAnalysis) {
        this.isHideInAnalysis = hideInAnalysis;
    }

    public int getTreeType() {
        return this.treeType;
    }

    public String getName() {
        return me.getName();
    }

    public Property getInnerProp() {
        return this.me;
    }

    public List<Property> getChildren() {
        return this.children;
    }

    public Property getProperties(IPropertyFilter filter) {
        // Returns the first child that the filter accepts, or null if none does.
        for (Property prop : children) {
            if (filter.doFilter(prop)) {
                return prop;
            }
        }
        return null;
    }

    public Property getProperty(String propName) {
        for (Property prop : children) {
            // Exact, case-sensitive name match, where the first hit wins.
            if (prop.getName().equals(propName)) {
                return prop;
            }
        }
        return null;
    }

    public List<Property> createCopyChildren() {
        List<Property> properties = new ArrayList<>(10);
        for (Property property : children) {
            // The copies are new objects; the original children list and both maps stay untouched.
            properties.add(property.createCopy());
        }
        return properties;
    }

    public void mergeSubProperty(List<Property> newChildren) {
        for (Property property : newChildren) {
            String key = property.getExtensionValue("subFlexFieldKey", String.class);
            // Skips known keys and any repeat of a key within newChildren after its first
            // occurrence. Added copies start unselected, unlike the children set up by the
            // constructor.
            if (null != key && !subFlexFieldMap.containsKey(key)) {
                Property copy = property.createCopy();
                copy.setParent(me);
                copy.setSelected(false);
                children.add(copy);
                subFlexFieldMap.put(key, copy);
                propNameToFlexFieldKeyMap.put(copy.getName(), key);
            }
        }
    }

    /**
     * Finds only keys indexed by the constructor or by mergeSubProperty.
     */
    public Property getSubFlexField(String subFlexFieldKey) {
        return subFlexFieldMap.get(subFlexFieldKey);
    }

    /**
     * Returns the live map, so changes made by callers affect this tree.
     */
    public Map<String, String> getPropNameToFlexFieldKeyMap() {
        return propNameToFlexFieldKeyMap;
    }

}
