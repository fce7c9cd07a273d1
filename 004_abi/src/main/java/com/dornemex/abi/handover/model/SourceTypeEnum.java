package com.dornemex.abi.handover.model;

/**
 * source type
 *
 * @title SourceTypeEnum
 * @see com.dornemex.abi.handover.model
 */
public enum SourceTypeEnum {
    /**
     * 事务主题
     */
    SUBJECT("0"),
    /**
     * 数据看板
     */
    DSB("1"),
    /**
     * 数据报表 -> 即bill
     */
    BILL("2"),
    /**
     * 发布
     */
    PUBLISH("3"),
    /**
     * 外部报表
     */
    EXT_REPORT("4"),
    /**
     * 数据集
     */
    DATA_SET("5"),
    /**
     * 协作空间
     */
    COLLABORATION_SPACE("6"),
    /**
     * 报表快照
     */
    REPORT_SNAP("7"),
    /**
     * 快照调度方案
     */
    SNAP_SCHEDULE("8");

    /**
     * The codes run from "0" to "8" as strings. Compared as strings they keep numeric order, but a
     * code such as "10" would sort before "2".
     */
    private final String sourceType;

    SourceTypeEnum(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }
}
