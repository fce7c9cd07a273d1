/*
 * Plain holder for a SQL statement together with the subject and space IDs it is to run under. It
 * is filled either through setters or in one step by the three-argument constructor, and it does
 * no validation.
 */
package com.dornemex.abi.ai.recall.param;

/**
 * SQL执行参数类
 */
public class SqlExecuteParam {
    
    /**
     * 主题ID
     */
    private String subjectId;
    
    /**
     * SQL语句
     */
    private String sql;
    
    /**
     * 空间ID
     */
    private String spaceId;
    
    public SqlExecuteParam() {
    }
    
    /**
     * Argument order is subjectId, sql, spaceId; all three are strings, so swapped arguments still
     * compile.
     */
    public SqlExecuteParam(String subjectId, String sql, String spaceId) {
        this.subjectId = subjectId;
        this.sql = sql;
        this.spaceId = spaceId;
    }
    
    public String getSubjectId() {
        return subjectId;
    }
    
    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
    
    public String getSql() {
        return sql;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }
    
    public String getSpaceId() {
        return spaceId;
    }
    
    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
}
