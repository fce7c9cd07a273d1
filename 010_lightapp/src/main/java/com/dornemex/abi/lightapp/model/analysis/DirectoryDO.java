/*
 * Persisted directory row on top of BaseDO. Rows point to their parent through parentId, and the
 * children list lets a tree of these rows be assembled in memory. It holds data only.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.model.BaseDO;
import java.util.ArrayList;
import java.util.List;

/**
 * 目录
 */
public class DirectoryDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private String name;

    private int seq;

    private boolean isDeleted;

    private String unionId;

    private String spaceId;

    private String userType;

    /**
     * This is a primitive long, so an unset parent reads as 0 rather than null. DirectoryVO uses a
     * boxed Long for the same field.
     */
    private long parentId;

    /**
     * Initialized empty, so a tree builder can append children directly. The setter can still
     * replace the list with null.
     */
    private List<DirectoryDO> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<DirectoryDO> getChildren() {
        return children;
    }

    public void setChildren(List<DirectoryDO> children) {
        this.children = children;
    }

}
