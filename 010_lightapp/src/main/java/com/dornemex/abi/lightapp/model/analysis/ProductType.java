/*
 * Lists the source products an analysis comes from, each with a numeric-string id and a name; the
 * name is the value that gets stored.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;

/**
 * 发起的来源产品
 *
 */
public enum ProductType {

    /**
     * VIP版本，集成场景
     */
    IERP("1","IERP"),

    /**
     * 独立的EAS
     */
    EAS("2","EAS"),

    CLOUD_KIS("3","CLOUD_KIS"),

    /**
     * 金蝶云或金蝶云之家产品
     */
    CLOUD_OTHER("4","CLOUD_OTHER"),


    /**
     * 金蝶云星空
     */
    K3CLOUD("5","K3CLOUD"),


    /**
     * 金蝶KIS 超级会计、智能会计
     */
    KIS_SMB("6","KIS_SMB"),

    KIS_QJB("7","KIS_QJB"),


    /**
     * 金蝶专业版
     */
    KIS_ZYB("8","KIS_ZYB"),


    /**
     * DEMO
     */
    DEMO("9","DEMO"),

    /**
     * 其他
     */
    OTHER("10","OTHER"),


    /**
     * 精斗云
     */
    JDY("11","JDY");


    private String id;
    private String name;

    ProductType(String id,String name){
        this.id = id;
        this.name = name;
    }

    /**
     * Persists the name, not the id, so K3CLOUD is stored as "K3CLOUD".
     */
    public String toPersistance() {
        return name;
    }

    public String getName() {return this.name;}

    /**
     * Matches names exactly and case-sensitively. Unlike the other enums here, a null, empty or
     * unknown name throws PersistentModelParseException instead of returning null.
     */
    public static ProductType fromPersistance(String name) throws PersistentModelParseException {

        for(ProductType productType : ProductType.values() ){
            if (productType.getName().equals(name)) {
                return productType;
            }
        }

        throw new PersistentModelParseException("Unknown IntegratedScene: " + name);
    }
}
