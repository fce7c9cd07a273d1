/*
 * Value describing what a resource id resolved to: its type, its id, whether it exists and, when
 * it does, its space. Instances come only from the two factories and have no setters, so they do
 * not change after creation.
 */
package com.dornemex.abi.collaboration.access;

public class SpaceResourceEntry {

    private String spaceId;

    private SpaceResourceEnum resourceType;

    private String resourceId;

    private boolean exist;

    private SpaceResourceEntry() {

    }

    /**
     * Note the argument order: space id first, resource id last. The entry is marked existing.
     */
    public static SpaceResourceEntry exist(String spaceId, SpaceResourceEnum resourceType, String resourceId) {
        SpaceResourceEntry entry = new SpaceResourceEntry();
        entry.exist = true;
        entry.resourceType = resourceType;
        entry.resourceId = resourceId;
        entry.spaceId = spaceId;
        return entry;
    }

    /**
     * Leaves spaceId null and exist false, and SpaceAccessDecider filters such entries out.
     */
    public static SpaceResourceEntry notExist(SpaceResourceEnum resourceType, String resourceId) {
        SpaceResourceEntry entry = new SpaceResourceEntry();
        entry.resourceType = resourceType;
        entry.resourceId = resourceId;
        return entry;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public SpaceResourceEnum getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isExist() {
        return exist;
    }

    @Override
    public String toString() {
        return "SpaceResourceEntry{" +
                "spaceId='" + spaceId + '\'' +
                ", resourceType=" + resourceType +
                ", resourceId='" + resourceId + '\'' +
                ", exist=" + exist +
                '}';
    }

}
