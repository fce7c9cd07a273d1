/*
 * Bean for the request body config. The body type decides how the executor encodes the data items.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body: type "none", "raw-text", "json", "x-www-form-urlencoded" or "form-data", and its
 * items.
 */
public class RequestBody {
    private String type = "none";
    /**
     * Starts as an empty list, so a body without items still gives a non-null list unless the
     * config sets data to null.
     */
    private List<BodyData> data = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<BodyData> getData() {
        return data;
    }

    public void setData(List<BodyData> data) {
        this.data = data;
    }
}
