/*
 * Configuration data for a sort step: an ordered list of items, each naming a field and a
 * direction string. List order is priority order, so the first item decides the ordering and later
 * items only break its ties.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.List;

/**
 * 排序配置
 * 多字段排序，每个字段独立设置升序（ASC）或降序（DESC）
 */
public class SortConfig {

    /**
     * 排序字段列表（按优先级顺序）
     */
    private List<SortItem> sortItems;

    /**
     * Leaves the item list null until setSortItems is called.
     */
    public SortConfig() {
    }

    public SortConfig(List<SortItem> sortItems) {
        this.sortItems = sortItems;
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<SortItem> sortItems) {
        this.sortItems = sortItems;
    }

    /**
     * 排序字段配置
     */
    public static class SortItem {
        private String field;      // 字段名
        private String direction;  // ASC / DESC

        public SortItem() {
        }

        /**
         * The direction is stored as given, without any check of its text; the test passes "DESC".
         */
        public SortItem(String field, String direction) {
            this.field = field;
            this.direction = direction;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }
    }
}
