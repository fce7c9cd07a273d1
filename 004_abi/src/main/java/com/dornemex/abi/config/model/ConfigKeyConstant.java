/*
 * Key strings for looking up data detail page settings through the configuration lookup.
 */
package com.dornemex.abi.config.model;

public class ConfigKeyConstant {

    /**
     * 数据详情页面是否展示所有字段
     */
    public static final String DATA_DETAIL_SHOW_ALL_FIELDS = "abi.data.detail.show.all.fields";

    /**
     * 数据详情页面，字段显示顺序
     */
    public static final String DATA_DETAIL_FIELD_ORDER = "abi.data.detail.field.order";
}
