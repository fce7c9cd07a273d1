/*
 * Wraps the data part of a successful answer as an untyped Object, leaving its shape to the
 * reader.
 */
package com.dornemex.abi.publish.lapp.model;

/**
 * A successful answer of the light-app server: its data ({"data": ...}).
 */
public class HttpRequestSuccessResult {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
