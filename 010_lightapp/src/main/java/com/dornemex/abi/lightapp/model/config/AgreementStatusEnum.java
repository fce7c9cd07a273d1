/*
 * Two agreement states stored as the codes "0" and "1"; toPersistance gives the code and
 * fromPersistance maps it back.
 */
package com.dornemex.abi.lightapp.model.config;

import com.dornemex.abi.util.StringUtils;

public enum AgreementStatusEnum {

    DISAGREED_AGREEMENT("0"),
    AGREED_AGREEMENT("1");

    private String statusType;

    AgreementStatusEnum(String statusType) {
        this.statusType = statusType;
    }

    public String toPersistance(){
        return statusType;
    }

    /**
     * Any value other than "0" or "1" returns null rather than DISAGREED_AGREEMENT, so callers see
     * null as a third state.
     */
    public static AgreementStatusEnum fromPersistance(String statusType){

        if(StringUtils.isNotEmpty(statusType)){
            for(AgreementStatusEnum agreementStatusEnum : AgreementStatusEnum.values()){
                if(agreementStatusEnum.toPersistance().equals(statusType)){
                    return agreementStatusEnum;
                }
            }
        }

        return null;
    }
}
