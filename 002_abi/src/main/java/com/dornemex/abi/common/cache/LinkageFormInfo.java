/*
 * Describes one form taking part in linkage: its key, display name, primary key, nested layouts
 * and an extend flag. Equality and hashing are by value over the key, display name and primary key
 * only.
 */
package com.dornemex.abi.common.cache;

import java.util.List;

public class LinkageFormInfo {

    private String formKey;

    private String formDisplayName;

    private String formPrimaryKey;

    /**
     * Nested infos of the same type. There is no default, so this is null until setLayouts is
     * called.
     */
    private List<LinkageFormInfo> layouts;

    private boolean isExtend;

    public boolean isExtend() {
        return isExtend;
    }

    public void setExtend(boolean isExtend) {
        this.isExtend = isExtend;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormDisplayName() {
        return formDisplayName;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    public String getFormPrimaryKey() {
        return formPrimaryKey;
    }

    public void setFormPrimaryKey(String formPrimaryKey) {
        this.formPrimaryKey = formPrimaryKey;
    }

    public List<LinkageFormInfo> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<LinkageFormInfo> layouts) {
        this.layouts = layouts;
    }

    /**
     * Combines display name, key and primary key with prime 31, counting a null field as 0.
     * Layouts and isExtend are left out, matching equals, so infos that differ only in those
     * fields hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((formDisplayName == null) ? 0 : formDisplayName.hashCode());
        result = prime * result + ((formKey == null) ? 0 : formKey.hashCode());
        result = prime * result + ((formPrimaryKey == null) ? 0 : formPrimaryKey.hashCode());
        return result;
    }


    /**
     * getClass is used rather than instanceof, so an instance of a subclass never equals a plain
     * LinkageFormInfo. Each of the three fields is compared in a null-safe way.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LinkageFormInfo other = (LinkageFormInfo) obj;
        if (formDisplayName == null) {
            if (other.formDisplayName != null)
                return false;
        } else if (!formDisplayName.equals(other.formDisplayName))
            return false;
        if (formKey == null) {
            if (other.formKey != null)
                return false;
        } else if (!formKey.equals(other.formKey))
            return false;
        if (formPrimaryKey == null) {
            if (other.formPrimaryKey != null)
                return false;
        } else if (!formPrimaryKey.equals(other.formPrimaryKey))
            return false;
        return true;
    }




}
