/*
 * Enumerates six resource kinds, each with a one-character string code, a display name and the
 * prefix used for default names. fromCode maps a stored code back to its constant. getDataTypes
 * and getOtherTypes split the constants into a data group and a non-data group.
 */
package com.dornemex.abi.resource.model;

/**
 * 资源类型定义
 * <p>
 * 资源类型分为数据类资源和其他（如图表）类资源：
 * </p>
 * <ul>
 *   <li>数据资源：数据源、分析表</li>
 *   <li>其他资源：图表、报表、仪表板、报告</li>
 * </ul>
 *
 */
public enum ResourceType {
	// ==================== 数据资源 ====================
	/** 数据源表 */
	DATA_SOURCE("0", "数据源表", "未命名数据源表"),
	/** 分析表 */
	DATA_ANALYSIS("1", "分析表", "未命名分析表"),

	// ==================== 其他资源 ====================
	/** 图表 */
	CHART("2", "图表", "未命名图表"),
	/** 报表 */
	REPORT("3", "报表", "未命名报表"),
	/** 仪表板 */
	DASHBOARD("4", "仪表板", "未命名仪表板"),

	// ==================== AI 报告 ====================
	/** 报告 */
	REPORT_DOC("5", "报告", "未命名报告");

	/** 类型代码 */
	private final String code;
	/** 类型名称 */
	private final String name;
	/** 默认名称前缀 */
	private final String defaultNamePrefix;

	ResourceType(String code, String name, String defaultNamePrefix) {
		this.code = code;
		this.name = name;
		this.defaultNamePrefix = defaultNamePrefix;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** 获取默认名称前缀 */
	public String getDefaultNamePrefix() {
		return defaultNamePrefix;
	}

	/**
	 * Linear scan over values(). A null code, or one that matches no constant, returns null, so
	 * callers must check the result. For example, "3" yields REPORT and "9" yields null.
	 */
	public static ResourceType fromCode(String code) {
		if (code == null) {
			return null;
		}
		for (ResourceType type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 获取所有数据类型
	 *
	 * @return 数据源和分析表
	 */
	public static ResourceType[] getDataTypes() {
		// Builds a new array on each call, so a caller that changes it does not affect later
		// calls.
		return new ResourceType[] { DATA_SOURCE, DATA_ANALYSIS };
	}

    /**
     * 获取其他资源类型列表
     *
     * @return 图表、报表、仪表板等
     */
    public static ResourceType[] getOtherTypes() {
        return new ResourceType[] { CHART, REPORT, DASHBOARD, REPORT_DOC };
    }

}
