/*
 * Extends AnalysisVO with a datacenter id, an account name and an authorized flag.
 */
package com.dornemex.abi.lightapp.model.analysis;

public class YZJAnalysisVO extends AnalysisVO {
    /**
     * Primitive long, so it is 0 until set.
     */
    private long         datacenterId;
    private String       accountName;
    // 是否是本人连接的星空
    private boolean      authorized = true;

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(long datacenterId) {
        this.datacenterId = datacenterId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }
}
