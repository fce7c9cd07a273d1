/*
 * A plain bean of three path parts; only the name space has two views, the raw value as stored and
 * the value with its first and last characters cut off.
 */
package com.dornemex.abi.common.ref.model;

/**
 * The full path of a referenced resource, stored as JSON: its name space (kept with its signs,
 * e.g. "$system$"), its group and its name.
 */
public class PathModel {

    private String nameSpace;
    private String groupName;
    private String name;

    /**
     * @return the name space without its signs: "$system$" gives "system"
     */
    public String getNameSpace() {
        // A null or one-character value comes back unchanged; longer values lose their first and
        // last characters whatever they are, e.g. "[a]" gives "a".
        return nameSpace != null && nameSpace.length() >= 2 ? nameSpace.substring(1, nameSpace.length() - 1) : nameSpace;
    }

    public String getNameSpaceWithSign() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
