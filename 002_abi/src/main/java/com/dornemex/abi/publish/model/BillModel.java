/*
 * Extends PublishBillFile with a raw filter-content byte array and a string key, both held as
 * plain fields with no checks.
 */
package com.dornemex.abi.publish.model;

public class BillModel extends PublishBillFile {
    private byte[] filterContent;
    private String ctrKey;

    public byte[] getFilterContent() {
        return this.filterContent;
    }

    public void setFilterContent(byte[] filterContent) {
        this.filterContent = filterContent;
    }

    public String getCtrKey() {
        return ctrKey;
    }

    public void setCtrKey(String ctrKey) {
        this.ctrKey = ctrKey;
    }
}
