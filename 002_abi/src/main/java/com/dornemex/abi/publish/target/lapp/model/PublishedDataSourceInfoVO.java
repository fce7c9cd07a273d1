/*
 * Holds the data-source facts as a mutable bean of five strings. Each getter returns exactly what
 * its setter last stored, and the value is null until set. Nothing here checks, parses or formats
 * a value.
 */
package com.dornemex.abi.publish.target.lapp.model;

/**
 * The data-source facts shown with a published light-app analysis: publish, publisher, times
 * and the organisation of the viewer.
 */
public class PublishedDataSourceInfoVO {
    private String publishId;
    private String publisher;
    /**
     * Both time fields are plain strings, so any date formatting has to happen before they are
     * set.
     */
    private String publishTime;
    private String extractDataTime;
    /**
     * Describes the viewer rather than the publisher, so two readers of the same publish may be
     * given different values.
     */
    private String loginOrgName;

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getExtractDataTime() {
        return extractDataTime;
    }

    public void setExtractDataTime(String extractDataTime) {
        this.extractDataTime = extractDataTime;
    }

    public String getLoginOrgName() {
        return loginOrgName;
    }

    public void setLoginOrgName(String loginOrgName) {
        this.loginOrgName = loginOrgName;
    }
}
