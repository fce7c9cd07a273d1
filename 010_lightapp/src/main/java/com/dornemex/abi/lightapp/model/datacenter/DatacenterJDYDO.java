/*
 * Persisted pairing of a datacenter UUID with an account id on top of the BaseDO fields, with
 * plain getters and setters.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.dornemex.abi.lightapp.model.BaseDO;

public class DatacenterJDYDO extends BaseDO {

    private String datacenterUUID;
    private String accountId;

    public String getDatacenterUUID() {
        return datacenterUUID;
    }

    public void setDatacenterUUID(String datacenterUUID) {
        this.datacenterUUID = datacenterUUID;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
