/*
 * Describes a join between two inputs named by their vertex ids. It lists the column pairs to
 * match and one of four join types. It is a mutable bean with no defaults: the no-arg constructor
 * leaves every field null, including joinType, unlike AggregateLookupConfig, which defaults to
 * LEFT.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.List;

/**
 * JOIN连接配置
 * 用于多表关联查询
 */
public class JoinConfig {
    
    /**
     * JOIN条件列表
     */
    private List<JoinKey> joinKeys;
    
    /**
     * JOIN类型
     */
    private JoinType joinType;
    
    /**
     * 左表路由ID
     */
    private String leftVertexId;
    
    /**
     * 右表路由ID
     */
    private String rightVertexId;
    
    /**
     * 默认构造函数
     */
    public JoinConfig() {
    }
    
    /**
     * 带参数的构造函数
     */
    public JoinConfig(List<JoinKey> joinKeys, JoinType joinType, 
                     String leftVertexId, String rightVertexId) {
        // Stored as given, without null checks or copying, so the caller's list stays shared.
        this.joinKeys = joinKeys;
        this.joinType = joinType;
        this.leftVertexId = leftVertexId;
        this.rightVertexId = rightVertexId;
    }
    
    // Getters and Setters
    public List<JoinKey> getJoinKeys() {
        return joinKeys;
    }
    
    public void setJoinKeys(List<JoinKey> joinKeys) {
        this.joinKeys = joinKeys;
    }
    
    public JoinType getJoinType() {
        return joinType;
    }
    
    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }
    
    public String getLeftVertexId() {
        return leftVertexId;
    }
    
    public void setLeftVertexId(String leftVertexId) {
        this.leftVertexId = leftVertexId;
    }
    
    public String getRightVertexId() {
        return rightVertexId;
    }
    
    public void setRightVertexId(String rightVertexId) {
        this.rightVertexId = rightVertexId;
    }
    
    /**
     * JOIN连接类型
     */
    public enum JoinType {
        /**
         * This enum is separate from AggregateLookupConfig.JoinType, which offers only INNER and
         * LEFT. RIGHT and FULL exist only here.
         */
        INNER,  // 内连接
        LEFT,   // 左连接
        RIGHT,  // 右连接
        FULL    // 全连接
    }
    
    /**
     * JOIN字段配置
     */
    public static class JoinKey {
        /**
         * One pair per matched column. Unlike AggregateLookupConfig.JoinKey, there is no cast type
         * here, so both sides are used as they are.
         */
        private String leftField;   // 左表字段
        private String rightField;  // 右表字段
        
        public JoinKey() {
        }
        
        public JoinKey(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
        }
        
        public String getLeftField() {
            return leftField;
        }
        
        public void setLeftField(String leftField) {
            this.leftField = leftField;
        }
        
        public String getRightField() {
            return rightField;
        }
        
        public void setRightField(String rightField) {
            this.rightField = rightField;
        }
    }
}
