/*
 * Names each data initializer and carries its version and run order; toPersistenceValue and
 * fromPersistenceValue map a constant to and from the text stored as a config key.
 */
package com.dornemex.abi.common.initialize;

/**
 * 数据初始化对应的键，不同的键代表着不同的数据初始化器
 *
 */
public enum DataInitializeKeyEnum {

    /**
     * 报表系统协作模块的数据初始化
     */
    RPT_COLLABORATION_INITIALIZER("v2", 1),
    /**
     * 轻分析系统协作模块的数据初始化
     */
    QING_COLLABORATION_INITIALIZER("v1", 2);

    /**
     * 数据初始化标识持久化值后缀
     */
    private static final String PERSISTENCE_SUFFIX = "@INITIALIZE_KEY";

    /**
     * 对应数据初始化器的版本
     */
    private String version;

    /**
     * 数据初始化器的顺序，顺序小的执行顺序在前
     */
    private int order;

    DataInitializeKeyEnum(String version, int order) {
        this.version = version;
        this.order = order;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The setters change the shared constant for every user of it; a new version makes stored rows
     * with the old version count as not yet initialized.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * 将枚举值转换为持久化值
     *
     * @param enumValue
     * @return
     */
    public static String toPersistenceValue(DataInitializeKeyEnum enumValue) {
        // For example, RPT_COLLABORATION_INITIALIZER becomes
        // "RPT_COLLABORATION_INITIALIZER@INITIALIZE_KEY".
        return enumValue.name() + PERSISTENCE_SUFFIX;
    }

    /**
     * 将持久化值转换为枚举值，注意持久化值必须是 {@link #toPersistenceValue} 的返回值
     *
     * @param persistenceValue
     * @return
     */
    public static DataInitializeKeyEnum fromPersistenceValue(String persistenceValue) {
        // The 15-character suffix is cut off by length without being checked; a shorter string
        // throws StringIndexOutOfBoundsException, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        String enumName = persistenceValue.substring(0, persistenceValue.length() - PERSISTENCE_SUFFIX.length());
        return DataInitializeKeyEnum.valueOf(enumName);
    }
}
