/*
 * One image category node. Its type decides whether it is public or a gallery and which name space
 * its image paths use, while parentId plus the lazily created children list let callers assemble a
 * tree.
 */
package com.dornemex.abi.imagelibrary.model;

import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import java.util.ArrayList;
import java.util.List;

/**
 * 图库目录；children 在构建目录树时填充
 */
public class ImageCategory {

    private String id;
    private String name;
    private CategoryTypeEnum categoryType;
    /**
     * Reads 0 when never set, including after the three-argument constructor.
     */
    private int order;
    private String parentId;
    private boolean preset;
    private String userId;
    /**
     * Null for a node without children until addChild or setChildren runs, so callers walking the
     * tree must test for null.
     */
    private List<ImageCategory> children;

    public ImageCategory() {
    }

    public ImageCategory(String id, String name, CategoryTypeEnum categoryType) {
        this.id = id;
        this.name = name;
        this.categoryType = categoryType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CategoryTypeEnum getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(CategoryTypeEnum categoryType) {
        this.categoryType = categoryType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<ImageCategory> getChildren() {
        return children;
    }

    public void setChildren(List<ImageCategory> children) {
        this.children = children;
    }

    /**
     * Returns the same field as getCategoryType.
     */
    public CategoryTypeEnum getCategoryTypeEnum() {
        return categoryType;
    }

    public void addChild(ImageCategory child) {
        // Created on the first add, so a leaf built without children keeps a null list rather than
        // an empty one.
        if (children == null) {
            children = new ArrayList<ImageCategory>();
        }
        children.add(child);
    }

    /**
     * 公共目录（含公共门户目录）
     */
    public boolean isPublic() {
        // A null type counts as neither public nor gallery, which avoids a NullPointerException;
        // otherwise CategoryTypeEnum gives the answer.
        return categoryType != null && categoryType.isPublic();
    }

    /**
     * 门户目录
     */
    public boolean isGallery() {
        return categoryType != null && categoryType.isGallery();
    }

    /**
     * 目录下图片引用路径的命名空间，如 "$user$"；未知类型为 null
     */
    public String getNameSpace() {
        if (categoryType == null) {
            return null;
        }
        // Only these four types map to a name space. Any other CategoryTypeEnum constant falls to
        // the default and gets null; PUBLIC, for example, yields the persisted form of the common
        // name space.
        switch (categoryType) {
            case PRIVATE:
                return NameSpace.user.toPersistance();
            case PUBLIC:
                return NameSpace.common.toPersistance();
            case PRIVATEGALLERY:
                return NameSpace.gallery_user.toPersistance();
            case PUBLICGALLERY:
                return NameSpace.gallery_common.toPersistance();
            default:
                return null;
        }
    }
}
