package com.dornemex.abi.core.external.model;

import com.dornemex.abi.util.JsonUtil;

import java.util.List;

public class View {
/**
 * Shared parser. The static block registers the filter decoder before any decode, so entries of
 * the abstract filter list come back as concrete subclasses.
 */
private final static JsonUtil.CustomJsonParser PARSER = new JsonUtil.CustomJsonParser();

static {
    PARSER.addCustomDecoder(AbstractFilter.class, new AbstractFilter.JsonDecoder());
}

private String title;
private ViewType type;
private List<Dimension> dimensions;
private List<Measure> measures;
private List<AbstractFilter> filters;
private Attribute attribute;

public static View decodeFromJson(String jsonString) {
    return JsonUtil.decodeFromString(PARSER, jsonString, View.class);
}

/**
 * 图表标题
 *
 * @return 图表标题
 */
public String getTitle() {
    return title;
}

public void setTitle(String title) {
    this.title = title;
}

/**
 * 设置图表类型
 *
 * @param type 图表类型
 */
public void setViewType(ViewType type) {
    this.type = type;
}

public ViewType getViewType() {
    return type;
}

/**
 * 维度个数
 *
 * @return 维度个数
 */
public int getDimensionCount() {
    // A null list counts as zero, so a loop bounded by this count never touches the null list.
    return dimensions == null ? 0 : dimensions.size();
}

/**
 * 维度
 *
 * @param idx 索引
 * @return 维度
 */
public Dimension getDimension(int idx) {
    return dimensions.get(idx);
}

/**
 * 设置维度
 *
 * @param dimensions 维度列表
 */
public void setDimensions(List<Dimension> dimensions) {
    this.dimensions = dimensions;
}

/**
 * 度量个数
 *
 * @return 度量个数
 */
public int getMeasureCount() {
    return measures == null ? 0 : measures.size();
}

/**
 * 度量
 *
 * @param idx 索引
 * @return 度量
 */
public Measure getMeasure(int idx) {
    return measures.get(idx);
}

/**
 * 设置度量
 *
 * @param measures 度量列表
 */
public void setMeasures(List<Measure> measures) {
    this.measures = measures;
}

/**
 * 过滤器个数
 *
 * @return 过滤器个数
 */
public int getFilterCount() {
    return filters == null ? 0 : filters.size();
}

/**
 * 过滤器
 *
 * @param idx 索引
 * @return 过滤器
 */
public AbstractFilter getFilter(int idx) {
    return filters.get(idx);
}

/**
 * 设置过滤器
 *
 * @param filters 过滤器列表
 */
public void setFilters(List<AbstractFilter> filters) {
    this.filters = filters;
}

/**
 * 图表属性
 *
 * @return 图表属性
 */
public Attribute getAttribute() {
    return attribute;
}

public void setAttribute(Attribute attribute) {
    this.attribute = attribute;
}
}
