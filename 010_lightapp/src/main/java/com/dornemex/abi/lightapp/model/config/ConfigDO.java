/*
 * Per-user configuration record keyed by union id, holding the last visited view type and whether
 * the agreement was accepted. Both enum fields are linked to custom fastjson converters, so JSON
 * stores their short string codes and reads them back through each enum's fromPersistance.
 */
package com.dornemex.abi.lightapp.model.config;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.abi.lightapp.model.BaseDO;

public class ConfigDO extends BaseDO {

    /**
     *unionID
     */
    private String                 unionId;

    /**
     * 上次访问的视角
     */
    @JSONField(serializeUsing = VisitedViewTypeJsonCoverter.class,deserializeUsing = VisitedViewTypeJsonCoverter.class)
    private VisitedViewTypeEnum    visitedViewType;

    /**
     * 是否已同意协议
     */
    @JSONField(serializeUsing = AgreementStatusJsonCoverter.class,deserializeUsing = AgreementStatusJsonCoverter.class)
    private AgreementStatusEnum    agreementStatus;


    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * Returns null when the stored code matched no VisitedViewTypeEnum constant.
     */
    public VisitedViewTypeEnum getVisitedViewType() {
        return visitedViewType;
    }

    public void setVisitedViewType(VisitedViewTypeEnum visitedViewType) {
        this.visitedViewType = visitedViewType;
    }

    /**
     * Returns null when the stored value was neither "0" nor "1".
     */
    public AgreementStatusEnum getAgreementStatus() {
        return agreementStatus;
    }

    public void setAgreementStatus(AgreementStatusEnum agreementStatus) {
        this.agreementStatus = agreementStatus;
    }
}
