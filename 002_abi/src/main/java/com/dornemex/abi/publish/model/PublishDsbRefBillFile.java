/*
 * PublishBillFile with one added string field, refUid, held without checks.
 */
package com.dornemex.abi.publish.model;

public class PublishDsbRefBillFile extends PublishBillFile {
    private String refUid;

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }
}
