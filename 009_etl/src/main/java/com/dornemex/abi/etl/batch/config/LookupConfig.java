/*
 * Configuration data for a lookup step: the name of the table to look up, the key pairs that match
 * input fields to lookup fields, and the join type. It only holds values. The test builds one as
 * ("regions", cust_id = rcid, LEFT) to attach a region to each row.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.List;

/**
 * 查找配置
 * 将输入表与查找表按连接键关联
 */
public class LookupConfig {

    /**
     * 查找表名
     */
    private String lookupTableName;

    /**
     * 连接键列表（左字段属于输入表，右字段属于查找表）
     */
    private List<JoinKey> joinKeys;

    /**
     * 连接类型，默认左连接
     */
    private JoinType joinType = JoinType.LEFT;

    /**
     * The no-argument form keeps the join type at LEFT and leaves the table name and key list null
     * until the setters fill them.
     */
    public LookupConfig() {
    }

    /**
     * Unlike the no-argument constructor, this one always takes the join type from its argument,
     * so passing null replaces the LEFT default with null.
     */
    public LookupConfig(String lookupTableName, List<JoinKey> joinKeys, JoinType joinType) {
        this.lookupTableName = lookupTableName;
        this.joinKeys = joinKeys;
        this.joinType = joinType;
    }

    public String getLookupTableName() {
        return lookupTableName;
    }

    public void setLookupTableName(String lookupTableName) {
        this.lookupTableName = lookupTableName;
    }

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

    /**
     * 连接类型
     */
    public enum JoinType {
        INNER,  // 内连接
        LEFT,   // 左连接
        RIGHT,  // 右连接
        FULL    // 全连接
    }

    /**
     * 连接字段配置
     */
    public static class JoinKey {
        private String leftField;   // 输入表字段
        private String rightField;  // 查找表字段

        public JoinKey() {
        }

        /**
         * In the test, ("cust_id", "rcid") pairs the input column cust_id with the lookup column
         * rcid.
         */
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
