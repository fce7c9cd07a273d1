/*
 * Row linking a published bill to its extracted data file: the row's own id, the publish id it
 * belongs to, the file name, and when the data was extracted.
 */
package com.dornemex.abi.publish.model;

import java.util.Date;

/**
 * The data file (qs file) extracted for a published bill, with its extraction time.
 */
public class PublishBillFile {
    private String id;
    private String publishId;
    private String qsFileName;
    /**
     * Null until set; nothing in this class compares it with other extraction times.
     */
    private Date extractDataTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getQsFileName() {
        return qsFileName;
    }

    public void setQsFileName(String qsFileName) {
        this.qsFileName = qsFileName;
    }

    public Date getExtractDataTime() {
        return extractDataTime;
    }

    public void setExtractDataTime(Date extractDataTime) {
        this.extractDataTime = extractDataTime;
    }
}
