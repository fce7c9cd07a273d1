/*
 * Operation codes for analysis and square features, each mapped to one bit of an int mask; the
 * static helpers test, look up and build those masks.
 */
package com.dornemex.abi.publish.model;

public enum OperCodeEnum {

    // 表格入口分析
    entry_analysis(-1),

    // 分析-可编辑
    analysis_editable(0),

    // 分析-导出
    analysis_export(1),

    // 分析-打印
    analysis_print(2),

    // 分析-发布
    analysis_publish(3),

    // 分析-定时推送
    analysis_timepush(4),

    // 分析-明细
    analysis_detail(5),

    // 广场入口分析
    entry_square(6),

    // 广场-发布
    card_publish(7),

    // 广场-定时推送
    card_timepush(8);;

    private int codeValue;

    private OperCodeEnum(int codeValue) {
        this.codeValue = codeValue;
    }

    public int getCodeValue() {
        return this.codeValue;
    }

    /**
     * The flag for code n is 2 << n, that is bit n+1. For example, analysis_export (1) is 4, so a
     * mask of 6 holds analysis_editable (2) and analysis_export.
     */
    public static boolean isExistsInNoOperaAuth(int noOperAuthValue, OperCodeEnum operCodeEnum) {
        return (noOperAuthValue & (2 << operCodeEnum.getCodeValue())) != 0;
    }

    /**
     * Only a single-flag value matches; a combined mask such as 6 returns null.
     */
    public static OperCodeEnum getByCodeValue(int codeValue) {
        for (OperCodeEnum operCodeEnum : OperCodeEnum.values()) {
            if ((2 << operCodeEnum.getCodeValue()) == codeValue) {
                return operCodeEnum;
            }
        }
        return null;
    }

    public static int getExistsOperaAuthValue(OperCodeEnum operCodeEnum) {
        return 2 << operCodeEnum.getCodeValue();
    }

}
