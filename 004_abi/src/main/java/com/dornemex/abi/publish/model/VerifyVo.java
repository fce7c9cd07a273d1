/*
 * Holds the outcome of a publish check as plain mutable state: identifiers of the item being
 * checked plus four flags that callers set and read on their own, with no logic tying the flags
 * together.
 */
package com.dornemex.abi.publish.model;

public class VerifyVo {
    private String publishSourceName;
    private String publishName;
    private String publishId;
    /**
     * The boolean fields keep the is prefix, but the accessors are isNameExist and setNameExist,
     * so bean-style tools see the property as nameExist; the other flags follow the same pattern.
     */
    private boolean isNameExist;
    private boolean isSameSourceNameExist;
    private boolean isLockedByOther;
    /**
     * Not derived from the other flags; it stays false until setOk is called.
     */
    private boolean isOk;

    public String getPublishSourceName() {
        return publishSourceName;
    }

    public void setPublishSourceName(String publishSourceName) {
        this.publishSourceName = publishSourceName;
    }

    public String getPublishName() {
        return publishName;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public boolean isNameExist() {
        return isNameExist;
    }

    public void setNameExist(boolean nameExist) {
        isNameExist = nameExist;
    }

    public boolean isSameSourceNameExist() {
        return isSameSourceNameExist;
    }

    public void setSameSourceNameExist(boolean sameSourceNameExist) {
        isSameSourceNameExist = sameSourceNameExist;
    }

    public boolean isLockedByOther() {
        return isLockedByOther;
    }

    public void setLockedByOther(boolean lockedByOther) {
        isLockedByOther = lockedByOther;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }
}
