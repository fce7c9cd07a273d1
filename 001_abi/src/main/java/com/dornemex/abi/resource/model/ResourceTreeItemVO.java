/*
 * Extends ResourceVO with lock details and a publish flag for display in the resource tree.
 * fromResourceVO starts from a new item, so lock is false, the lock user fields are null and
 * published is false until set.
 */
package com.dornemex.abi.resource.model;

/**
 * 资源树中的资源，带锁状态和发布状态
 */
public class ResourceTreeItemVO extends ResourceVO {

    private boolean lock;
    private String lockUserId;
    private String lockUserName;
    private boolean lockBySelf;
    private boolean published;

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setLockUserId(String lockUserId) {
        this.lockUserId = lockUserId;
    }

    public void setLockUserName(String lockUserName) {
        this.lockUserName = lockUserName;
    }

    public void setLockBySelf(boolean lockBySelf) {
        this.lockBySelf = lockBySelf;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * Copies the base fields one at a time into a new item, so a ResourceVO field not listed here
     * stays unset on the item; res itself is not changed, and a null res throws
     * NullPointerException.
     */
    public static ResourceTreeItemVO fromResourceVO(ResourceVO res) {
        ResourceTreeItemVO item = new ResourceTreeItemVO();
        item.setId(res.getId());
        item.setResourceDirectoryId(res.getResourceDirectoryId());
        item.setResourceType(res.getResourceType());
        item.setResourceName(res.getResourceName());
        item.setSubjectId(res.getSubjectId());
        item.setCreatorId(res.getCreatorId());
        item.setCreatorName(res.getCreatorName());
        item.setCreateTime(res.getCreateTime());
        item.setModifierId(res.getModifierId());
        item.setModifierName(res.getModifierName());
        item.setModifiedTime(res.getModifiedTime());
        return item;
    }
}
