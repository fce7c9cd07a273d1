/*
 * Pairs a publish id with the box model saved for it. The Box is held by reference, so changes
 * made through getBox show up here.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.data.model.designtime.Box;

/**
 * The box model stored with a published report.
 */
public class PublishSubjectModelPO {
    private String publishId;
    private Box box;

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public Box getBox() {
        return box;
    }

    public void setBox(Box box) {
        this.box = box;
    }
}
