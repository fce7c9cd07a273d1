/*
 * Holds the settings for keeping the top or bottom N records by one measure: the count n, a
 * direction, the measure's id and name, and an aggregation. The setters and both deserializers
 * normalize what they receive. n stays positive, direction becomes TOP or BOTTOM, and aggregation
 * aliases map onto a fixed allowed set, with SUM as the fallback. The settings are written as XML
 * attributes and JSON properties. As a filter it always reports accepting everything and never
 * slices selected values.
 */
package com.dornemex.abi.core.model.analysis.common.filter;

import com.google.gson.JsonObject;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Top N 过滤器
 *
 * <p>根据指定度量字段排序，取 TOP/BOTTOM N 条维度记录。</p>
 *
 * <p>属性：</p>
 * <ul>
 *   <li>n - 取前/后 N 条，默认 5</li>
 *   <li>direction - TOP（最大）或 BOTTOM（最小），默认 TOP</li>
 *   <li>sortMeasureId - 排序度量字段的 ID</li>
 *   <li>sortMeasureName - 排序度量字段名称</li>
 *   <li>sortAggregation - 聚合方式，默认 SUM</li>
 * </ul>
 *
 */
public class TopNFilter extends AbstractAnalyticalFilter {

    public static final String PERSISTENT_FILTER_NAME = "topn";

    /** 默认 N 值 */
    private static final int DEFAULT_N = 5;

    /** 默认方向 */
    private static final String DEFAULT_DIRECTION = "TOP";

    /** 默认聚合方式 */
    private static final String DEFAULT_SORT_AGGREGATION = "SUM";

    /**
     * Always greater than zero. setN throws on smaller values, while both deserializers skip them
     * and keep the current value.
     */
    private int n = DEFAULT_N;

    private String direction = DEFAULT_DIRECTION;

    private String sortMeasureId;

    private String sortMeasureName;

    /**
     * Once set through setSortAggregation, always one of the allowed aggregation names.
     */
    private String sortAggregation = DEFAULT_SORT_AGGREGATION;

    /**
     * 允许的聚合类型
     */
    private static final Set<String> ALLOWED_SORT_AGGREGATIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("SUM", "AVG", "MEDIAN", "COUNT", "COUNT_DISTINCT", "MAX", "MIN")));

    public TopNFilter() {
        super(PERSISTENT_FILTER_NAME);
    }

    public int getN() {
        return n;
    }

    /**
     * @param n 取 TOP/BOTTOM N，必须 > 0
     */
    public void setN(int n) {
        // Here a non-positive n is an error, whereas fromXmlImpl and fromJsonObject silently
        // ignore it.
        if (n <= 0) {
            throw new IllegalArgumentException("TopNFilter.n must be > 0, but was: " + n);
        }
        this.n = n;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * @param direction 排序方向：TOP（取最大 N 条）或 BOTTOM（取最小 N 条）
     */
    public void setDirection(String direction) {
        // The check is case-sensitive, and null or anything else falls back to TOP. For example,
        // "bottom" becomes "TOP".
        if (!"TOP".equals(direction) && !"BOTTOM".equals(direction)) {
            this.direction = DEFAULT_DIRECTION;
        } else {
            this.direction = direction;
        }
    }

    public String getSortMeasureId() {
        return sortMeasureId;
    }

    public void setSortMeasureId(String sortMeasureId) {
        this.sortMeasureId = sortMeasureId;
    }

    public String getSortMeasureName() {
        return sortMeasureName;
    }

    public void setSortMeasureName(String sortMeasureName) {
        this.sortMeasureName = sortMeasureName;
    }

    public String getSortAggregation() {
        return sortAggregation;
    }

    /**
     * @param sortAggregation 聚合方式（自动规范化）
     * <ul>
     *   <li>SUM - 求和（默认）</li>
     *   <li>AVG - 平均值</li>
     *   <li>MEDIAN - 中位数</li>
     *   <li>COUNT - 计数（别名：CNT）</li>
     *   <li>COUNT_DISTINCT - 去重计数（别名：CNTD, COUNTD）</li>
     *   <li>MAX - 最大值</li>
     *   <li>MIN - 最小值</li>
     * </ul>
     */
    public void setSortAggregation(String sortAggregation) {
        this.sortAggregation = normalizeSortAggregation(sortAggregation);
    }

    /**
     * 规范化聚合类型
     *
     * @param sortAggregation 输入的聚合类型
     * @return 规范化后的聚合类型，不支持时返回 SUM
     */
    public static String normalizeSortAggregation(String sortAggregation) {
        // Null or empty input gives SUM.
        if (sortAggregation == null || sortAggregation.isEmpty()) {
            return DEFAULT_SORT_AGGREGATION;
        }
        // Examples: "cntd" upper-cases to "CNTD" and maps to COUNT_DISTINCT; "avg" becomes AVG;
        // "sum2" is not in the allowed set and becomes SUM.
        String normalized = sortAggregation.toUpperCase();
        if ("CNT".equals(normalized) || "COUNT".equals(normalized)) {
            normalized = "COUNT";
        } else if ("CNTD".equals(normalized) || "COUNTD".equals(normalized) || "COUNT_DISTINCT".equals(normalized)) {
            normalized = "COUNT_DISTINCT";
        }

        return ALLOWED_SORT_AGGREGATIONS.contains(normalized) ? normalized : DEFAULT_SORT_AGGREGATION;
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // n is always written, while the other attributes go through writeAttrWhenExist, so a null
        // measure id or name is simply left out.
        node.setAttribute("n", String.valueOf(n));
        XmlUtil.writeAttrWhenExist(node, "direction", direction);
        XmlUtil.writeAttrWhenExist(node, "sortMeasureId", sortMeasureId);
        XmlUtil.writeAttrWhenExist(node, "sortMeasureName", sortMeasureName);
        XmlUtil.writeAttrWhenExist(node, "sortAggregation", sortAggregation);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        String nStr = XmlUtil.readAttrWhenExist(node, "n");
        if (nStr != null) {
            // A non-numeric value throws NumberFormatException out of this method. Zero or a
            // negative number keeps the current n, which is 5 on a new instance.
            int parsed = Integer.parseInt(nStr);
            if (parsed > 0) {
                this.n = parsed;
            }
        }

        String dirStr = XmlUtil.readAttrWhenExist(node, "direction");
        // A missing direction resets to TOP, whereas fromJsonObject leaves it unchanged.
        setDirection(dirStr != null ? dirStr : DEFAULT_DIRECTION);

        // Absent measure attributes set these fields to null, overwriting earlier values.
        this.sortMeasureId = XmlUtil.readAttrWhenExist(node, "sortMeasureId");
        this.sortMeasureName = XmlUtil.readAttrWhenExist(node, "sortMeasureName");

        String aggStr = XmlUtil.readAttrWhenExist(node, "sortAggregation");
        // Passes through the normalizer, so an unknown stored aggregation is read back as SUM.
        setSortAggregation(aggStr != null ? aggStr : DEFAULT_SORT_AGGREGATION);
    }

    /**
     * n, direction and sortAggregation are always present, since the class keeps them non-null.
     * The measure fields are added only when set.
     */
    public JsonObject toJsonObject() {
        JsonObject jo = new JsonObject();
        jo.addProperty("n", n);
        jo.addProperty("direction", direction);
        if (sortMeasureId != null) {
            jo.addProperty("sortMeasureId", sortMeasureId);
        }
        if (sortMeasureName != null) {
            jo.addProperty("sortMeasureName", sortMeasureName);
        }
        jo.addProperty("sortAggregation", sortAggregation);
        return jo;
    }

    /**
     * Updates only the keys that are present and not null; every other field keeps its current
     * value. This differs from fromXmlImpl, which resets absent fields.
     */
    public void fromJsonObject(JsonObject jo) {
        if (jo == null) {
            return;
        }

        if (jo.has("n") && !jo.get("n").isJsonNull()) {
            int parsed = jo.get("n").getAsInt();
            if (parsed > 0) {
                this.n = parsed;
            }
        }

        if (jo.has("direction") && !jo.get("direction").isJsonNull()) {
            setDirection(jo.get("direction").getAsString());
        }

        if (jo.has("sortMeasureId") && !jo.get("sortMeasureId").isJsonNull()) {
            this.sortMeasureId = jo.get("sortMeasureId").getAsString();
        }

        if (jo.has("sortMeasureName") && !jo.get("sortMeasureName").isJsonNull()) {
            this.sortMeasureName = jo.get("sortMeasureName").getAsString();
        }

        if (jo.has("sortAggregation") && !jo.get("sortAggregation").isJsonNull()) {
            setSortAggregation(jo.get("sortAggregation").getAsString());
        }
    }

    @Override
    public boolean isAllAccepted() {
        // Top N 过滤器总是视为全部接受
        return true;
    }

    @Override
    public void safety() {
        // 始终标记为完整值集
        setFullValue(true);
    }

    @Override
    public void parseForBeforeRun() {
        // Top N 过滤器不需要预处理
    }

    @Override
    public AbstractScopeLimitedSelectedValues getSlicedSelectValuesWithinScope(AbstractPreparedValue preparedValue) {
        // Top N 过滤器不支持值集切片，始终返回 null
        return null;
    }

    /**
     * Copies all five settings into a new instance; they are ints and strings, so nothing mutable
     * is shared.
     */
    @Override
    protected AbstractAnalyticalFilter doCopy() {
        TopNFilter copy = new TopNFilter();
        copy.n = this.n;
        copy.direction = this.direction;
        copy.sortMeasureId = this.sortMeasureId;
        copy.sortMeasureName = this.sortMeasureName;
        copy.sortAggregation = this.sortAggregation;
        return copy;
    }
}
