/*
 * Holds what later page requests reuse, so the query and computation are not run again. It keeps
 * the row model with final totals removed, the final-total rows and values stored apart, and the
 * page boundaries built for one page size. It also keeps the count of subtotal rows repeated
 * across page breaks. It carries unfiltered row/column keys, labels, measure snapshots and the
 * header filter config exactly as they were set. Apart from plain accessors, only getTotalPages
 * and getTotalDataRows derive anything. The class has only the implicit no-arg constructor and
 * plain fields, which Kryo's field serializer writes and restores.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 透视表分页服务缓存包装类。
 *
 * 将完整的透视表模型拆分为数据行（含分组小计）和最终小计行，
 * 供分页请求复用，避免重复执行 SQL 查询和计算。
 *
 * 缓存中的 fullModel 包含数据行和分组小计行（isSubtotal=true），
 * 最终小计（isTotal=true）单独保存，不参与页边界计算，
 * 在 slicePage 中附加到每页末尾。
 *
 * 可序列化对象，由 SquareTableCacheManager 缓存。
 */
public class SquareTablePageCache {

    /** 完整模型（数据行及分组小计，不含最终小计） */
    private TableChartModel fullModel;
    /** 总计行定义列表 */
    private List<HeaderDef> grandTotalRows = new ArrayList<HeaderDef>();
    /** 总计行数值列表 */
    private List<Object[]> grandTotalValues = new ArrayList<Object[]>();

    /**
     * 页边界数组，长度为 totalPages+1。
     * pageBoundaries[i] 为第 i 页起始数据行索引（包含），
     * pageBoundaries[i+1] 为第 i 页结束数据行索引（不包含）。
     */
    private int[] pageBoundaries;

    /** 缓存创建时间 */
    private long createTime = System.currentTimeMillis();

    /** 每页行数 */
    private int pageSize;
    /** 所有页面累计重复小计总数 */
    private int totalDuplicatedSubtotals;

    /** 原始行维度组合键列表（过滤前） */
    private List<CompositeKey> unfilteredRowCombos;
    /** 原始列维度组合键列表（过滤前） */
    private List<CompositeKey> unfilteredColCombos;
    /** 度量值快照 */
    private Map<CompositeKey, BigDecimal[]> measureValueSnapshot;
    /** 表头过滤配置快照 */
    private TableChartProperty.HeaderFilterConfig headerFilterConfig;

    /** 行维度组合键对应的格式化标签（过滤前） */
    private List<String[]> unfilteredRowLabels;
    /** 列维度组合键对应的格式化标签（过滤前） */
    private List<String[]> unfilteredColLabels;
    /** 格式化度量值快照 */
    private Map<CompositeKey, String[]> formattedMeasureSnapshot;
    public TableChartModel getFullModel() {
        return fullModel;
    }

    /**
     * getTotalDataRows counts this model's rows, so it must be the model from which buildCache has
     * already moved the final totals out.
     */
    public void setFullModel(TableChartModel fullModel) {
        this.fullModel = fullModel;
    }

    public List<HeaderDef> getGrandTotalRows() {
        return grandTotalRows;
    }

    /**
     * Parallel to grandTotalValues by index; slicePage appends each row and pairs it with the
     * value at the same index when one exists.
     */
    public void setGrandTotalRows(List<HeaderDef> grandTotalRows) {
        this.grandTotalRows = grandTotalRows;
    }

    public List<Object[]> getGrandTotalValues() {
        return grandTotalValues;
    }

    /**
     * May be shorter than grandTotalRows when the source model had fewer value rows; slicePage
     * then appends the row without a value.
     */
    public void setGrandTotalValues(List<Object[]> grandTotalValues) {
        this.grandTotalValues = grandTotalValues;
    }

    public int[] getPageBoundaries() {
        return pageBoundaries;
    }

    /**
     * Must have been computed for the rows of fullModel and for pageSize; the paginator sets both
     * together, and rebuildBoundaries replaces them when the size changes.
     */
    public void setPageBoundaries(int[] pageBoundaries) {
        this.pageBoundaries = pageBoundaries;
    }

    /**
     * There is no setter; the value comes from construction time.
     */
    public long getCreateTime() {
        return createTime;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalDuplicatedSubtotals() {
        return totalDuplicatedSubtotals;
    }

    /**
     * Depends on pageBoundaries, because repeats are counted per page break; the paginator
     * recomputes it every time it sets boundaries.
     */
    public void setTotalDuplicatedSubtotals(int totalDuplicatedSubtotals) {
        this.totalDuplicatedSubtotals = totalDuplicatedSubtotals;
    }

    /**
     * 根据页边界数组计算总页数。
     */
    public int getTotalPages() {
        // Boundaries {0,3,5} give 2 pages. The {0,0} returned for empty rows gives 1 page with no
        // data rows, and a null array gives 0 pages.
        return pageBoundaries != null ? pageBoundaries.length - 1 : 0;
    }

    /**
     * 计算总数据行数（用于响应报文）。
     * 包含所有分组小计行（含重复小计），排除最终小计。
     */
    public int getTotalDataRows() {
        // For example, 10 rows in fullModel plus 2 subtotals repeated at page breaks reports 12.
        // Final totals are never counted because buildCache moved them out of fullModel.
        int base = (fullModel != null) ? fullModel.getRows().size() : 0;
        return base + totalDuplicatedSubtotals;
    }

    /**
     * Pre-filter keys, labels, measure values and the filter config are stored as given; nothing
     * in this class reads or derives from them.
     */
    public List<CompositeKey> getUnfilteredRowCombos() { return unfilteredRowCombos; }
    public void setUnfilteredRowCombos(List<CompositeKey> v) { this.unfilteredRowCombos = v; }
    public List<CompositeKey> getUnfilteredColCombos() { return unfilteredColCombos; }
    public void setUnfilteredColCombos(List<CompositeKey> v) { this.unfilteredColCombos = v; }
    public Map<CompositeKey, BigDecimal[]> getMeasureValueSnapshot() { return measureValueSnapshot; }
    public void setMeasureValueSnapshot(Map<CompositeKey, BigDecimal[]> v) { this.measureValueSnapshot = v; }
    public TableChartProperty.HeaderFilterConfig getHeaderFilterConfig() { return headerFilterConfig; }
    public void setHeaderFilterConfig(TableChartProperty.HeaderFilterConfig v) { this.headerFilterConfig = v; }

    public List<String[]> getUnfilteredRowLabels() { return unfilteredRowLabels; }
    public void setUnfilteredRowLabels(List<String[]> v) { this.unfilteredRowLabels = v; }
    public List<String[]> getUnfilteredColLabels() { return unfilteredColLabels; }
    public void setUnfilteredColLabels(List<String[]> v) { this.unfilteredColLabels = v; }
    public Map<CompositeKey, String[]> getFormattedMeasureSnapshot() { return formattedMeasureSnapshot; }
    public void setFormattedMeasureSnapshot(Map<CompositeKey, String[]> v) { this.formattedMeasureSnapshot = v; }
}
