/*
 * Holds, for one timed push configuration, a control key and the filter content as raw bytes. The
 * array is stored and returned without copying, so writes to it alter this object.
 */
package com.dornemex.abi.publish.model;

/**
 * 定时推送（轻应用、邮件）所带的单据信息：控制标识和过滤内容
 */
public class TimingPushBillPO {
    private String configId;
    private String ctrKey;
    private byte[] filterContent;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getCtrKey() {
        return ctrKey;
    }

    public void setCtrKey(String ctrKey) {
        this.ctrKey = ctrKey;
    }

    public byte[] getFilterContent() {
        return filterContent;
    }

    public void setFilterContent(byte[] filterContent) {
        this.filterContent = filterContent;
    }
}
