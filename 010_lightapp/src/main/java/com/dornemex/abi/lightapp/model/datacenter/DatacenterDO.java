/*
 * Datacenter record with product type, UUID and account name on top of the CoreBaseDO fields.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.abi.lightapp.model.CoreBaseDO;
import com.dornemex.abi.lightapp.model.analysis.ProductType;
import com.dornemex.abi.lightapp.model.analysis.ProductTypeJsonCoverter;

public class DatacenterDO extends CoreBaseDO {

    /**
     * Only deserialization is customized: ProductTypeJsonCoverter trims the string and yields null
     * on a parse failure, while serialization keeps fastjson's default handling for ProductType.
     */
    @JSONField(deserializeUsing = ProductTypeJsonCoverter.class)
    private ProductType productType;
    private String      datacenterUUID;
    private String      accountName;

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public String getDatacenterUUID() {
        return datacenterUUID;
    }

    public void setDatacenterUUID(String datacenterUUID) {
        this.datacenterUUID = datacenterUUID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
