/*
 * Identifies one app publishing target by id and LappUserContext.AppType. Its orderId defaults to
 * 0 when unset. PublishLappConfigVO extends it with user and image details.
 */
package com.dornemex.abi.publish.lapp.model;

public class PublishLappConfig {
    
    private String id;

    private LappUserContext.AppType appType;
    
    private int orderId;
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LappUserContext.AppType getAppType() {
        return appType;
    }
    
    public void setAppType(LappUserContext.AppType appType) {
        this.appType = appType;
    }
    
    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
