/*
 * Describes one column of a direct SQL query result by name and type, both plain strings with no
 * checks.
 */
package com.dornemex.abi.ai.recall.model.dto;

/**
 * SQL 查询结果列
 */
public class DirectSqlColumnDTO {

    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
