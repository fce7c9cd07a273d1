/*
 * Groups the two query enums used to filter the plan execution list. Each constant carries a fixed
 * int code. isStatus and isType compare a boxed Integer with that code and return false for null.
 */
package com.dornemex.abi.resource.model;

/**
 * 资源管理中计划执行列表的查询条件：执行状态与计划类型的编码
 */
public class QueryResourceVo {

    /**
     * 执行状态的查询条件；不属于任何一种的编码（含 null）不加过滤
     */
    public enum QueryStatus {
        EXECUTESTATE_SUCCESS(0),
        EXECUTESTATE_DEFEAT(1),
        EXECUTESTATE_PROGRESS(2),
        EXECUTESTATE_UNMATCHED(3),
        EXECUTESTATE_PART_ERROR(4),
        RPT_TERMINATION(5);

        /**
         * The codes are set explicitly rather than taken from ordinal(), so reordering the
         * constants leaves each code unchanged.
         */
        private final int code;

        QueryStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isStatus(Integer status) {
            // For example, EXECUTESTATE_PROGRESS.isStatus(2) is true, while isStatus(null) is
            // false for every constant, which is what lets a null status go unfiltered.
            return status != null && status.intValue() == code;
        }
    }

    /**
     * 计划类型的查询条件
     */
    public enum QueryScheduleType {
        /** 全部 */
        SCHEDULETYPE_ALL(0),
        /** 主题数据抽取 */
        SCHEDULETYPE_ETD(1),
        /** 轻应用缩略图更新 */
        SCHEDULETYPE_LT(2),
        /** 邮件发布 */
        SCHEDULETYPE_PE(3),
        /** 推送（推送目标 0） */
        SCHEDULETYPE_PCH(4),
        /** 推送（推送目标 1） */
        SCHEDULETYPE_PEWC(5),
        /** 推送（推送目标 3） */
        SCHEDULETYPE_PDD(6),
        /** 统计分析定时快照 */
        SCHEDULETYPE_RPT(7),
        /** 统计发布定时快照 */
        SCHEDULETYPE_RPT_PUB(8);

        private final int code;

        QueryScheduleType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * SCHEDULETYPE_ALL.isType(0) is true only for code 0. This method does not treat ALL as
         * matching every type, so callers must handle that case themselves.
         */
        public boolean isType(Integer type) {
            return type != null && type.intValue() == code;
        }
    }
}
