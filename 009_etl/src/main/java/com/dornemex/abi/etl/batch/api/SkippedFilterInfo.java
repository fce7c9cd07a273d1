/*
 * Holds the text of one filter condition that fault-tolerant filtering left out, and prints as
 * exactly that text.
 */
package com.dornemex.abi.etl.batch.api;

/**
 * 容错模式下被跳过的过滤条件信息
 */
public class SkippedFilterInfo {

    private final String description;

    public SkippedFilterInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
