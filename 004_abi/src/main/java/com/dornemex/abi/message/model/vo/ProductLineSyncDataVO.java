/*
 * Holds one product line's sync state and the cluster, cloud message URL, account and environment
 * type that go with it.
 */
package com.dornemex.abi.message.model.vo;

public class ProductLineSyncDataVO {

    private String productLine;

    /**
     * The field starts with is, but its accessors are isFinishSyncData and setFinishSyncData, so
     * bean tools see the property finishSyncData; it defaults to false.
     */
    private boolean isFinishSyncData;

    private String clusterName;

    private String cloudMessageUrl;

    private String accountId;

    private String envType;

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public boolean isFinishSyncData() {
        return isFinishSyncData;
    }

    public void setFinishSyncData(boolean isFinishSyncData) {
        this.isFinishSyncData = isFinishSyncData;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getCloudMessageUrl() {
        return cloudMessageUrl;
    }

    public void setCloudMessageUrl(String cloudMessageUrl) {
        this.cloudMessageUrl = cloudMessageUrl;
    }

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }
}
