/*
 * Widens a table of rows with extra columns taken from per-lookup side tables. The lookups run in
 * list order, so each one can match on columns added by the ones before it. execute copies the
 * main rows, then works through each lookup in turn. It filters the lookup's side rows by
 * null/not-null conditions and indexes them by the column named in the first EQUAL match filter.
 * It then finds each main row's matching side rows and aggregates one value per referenced field.
 * Columns are positional: a row's entry i belongs to property i, and each lookup appends its
 * columns and properties at the end together.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.analysis.AggregationType;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisLookup;
import com.dornemex.abi.data.model.designtime.analysis.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查找替换执行器
 * 将多个查找替换条件串行执行，每个查找替换基于前一个的结果继续追加字段
 * 无 Spring 依赖
 */
public class LookupExecutor {

    /**
     * Holds no state, so one instance can be reused across calls.
     */
    public LookupExecutor() {
    }

    /**
     * 执行多个查找替换（串行执行）
     *
     * @param mainData          主数据
     * @param mainProperties    主数据字段定义
     * @param lookups           查找替换条件列表（按序执行）
     * @param lookupDataMap     查找替换附加数据 <lookupId, dataRows>
     * @param lookupPropertiesMap 查找替换附加数据字段定义 <lookupId, properties>
     * @return 合并结果
     */
    public LookupResult execute(List<Object[]> mainData, List<Property> mainProperties,
                               List<AnalysisLookup> lookups,
                               Map<String, List<Object[]>> lookupDataMap,
                               Map<String, List<Property>> lookupPropertiesMap) {
        final List<String> warnings = new ArrayList<String>();
        if (lookups == null || lookups.isEmpty()) {
            // With no lookups the caller's own row list and property list are returned as they
            // are, without the copy made below.
            return new LookupResult(mainData, mainProperties, warnings);
        }

        int currentColCount = mainProperties.size();
        // Rows are copied to exactly mainProperties.size() entries, with shorter rows padded with
        // null and longer ones cut, so each arraycopy below can rely on every row holding
        // currentColCount entries.
        List<Object[]> currentData = copyData(mainData, currentColCount);
        List<Property> currentProperties = new ArrayList<Property>(mainProperties);

        for (final AnalysisLookup lookup : lookups) {
            final String lookupId = lookup.getId();
            final List<RefProperty> refProperties = lookup.getRefProperties();
            if (refProperties == null || refProperties.isEmpty()) {
                // A lookup without referenced fields adds no columns at all, unlike a lookup
                // missing its data, which still adds null columns.
                continue;
            }

            // Side rows and their properties are fetched by lookup id; a missing map, a missing
            // entry or an empty row list all take the null-column branch below.
            final List<Object[]> sourceData = lookupDataMap != null ? lookupDataMap.get(lookupId) : null;
            final List<Property> sourceProperties = lookupPropertiesMap != null
                    ? lookupPropertiesMap.get(lookupId) : null;
            final List<FilterItem> filters = lookup.getFilters();
            final List<FilterItem> matchFilters = lookup.getMatchFilters();
            // Each referenced field becomes one new column, so refFieldCount is how far every row
            // grows in this pass.
            int refFieldCount = refProperties.size();

            // 无附加数据：输出 N 列 null
            if (sourceData == null || sourceProperties == null || sourceData.isEmpty()) {
                // Keeps row width and property count in step even without data: 3 current columns
                // and 2 referenced fields give 5-column rows whose last two entries are null.
                currentData = appendNullColumns(currentData, currentColCount, refFieldCount);
                currentProperties.addAll(buildLookupProperties(refProperties));
                currentColCount += refFieldCount;
                continue;
            }

            // 应用 filters 中 null/not-null 条件过滤附加数据
            List<Object[]> filteredSourceData = applyNullFilters(sourceData, sourceProperties, filters);

            // 预构建索引：将 filteredSourceData 按 refProperty 列的值索引
            FilterItem equalsMatchFilter = findEqualsMatchFilter(matchFilters);
            Map<String, List<Object[]>> sourceIndex = null;
            int equalsRefFieldIdx = -1;
            if (equalsMatchFilter != null) {
                // The EQUAL filter's property names the side column to key on, while its value
                // names the main column to compare, as findMatchedRows reads it; if the side
                // column is not found the index stays empty and no main row matches.
                equalsRefFieldIdx = findPropertyIndex(sourceProperties, equalsMatchFilter.getProprety());
                sourceIndex = buildSourceIndex(filteredSourceData, equalsRefFieldIdx);
            }

            // 遍历主数据行
            int newColCount = currentColCount + refFieldCount;
            List<Object[]> mergedData = new ArrayList<Object[]>(currentData.size());

            // Each row is rebuilt into a new array rather than grown in place, so the row arrays
            // from the previous pass stay unchanged.
            for (Object[] mainRow : currentData) {
                Object[] newRow = new Object[newColCount];
                System.arraycopy(mainRow, 0, newRow, 0, currentColCount);

                // currentProperties is passed so the match column can be one appended by an
                // earlier lookup in this loop.
                List<Object[]> matchedRows = findMatchedRows(
                        mainRow, currentProperties, filteredSourceData,
                        equalsMatchFilter, sourceIndex, equalsRefFieldIdx);

                // Rows with no match keep null in all the new columns.
                if (matchedRows != null && !matchedRows.isEmpty()) {
                    for (int i = 0; i < refFieldCount; i++) {
                        RefProperty refProperty = refProperties.get(i);
                        // A referenced field that is absent from the side properties leaves its
                        // column null even when rows matched.
                        int sourceFieldIdx = findPropertyIndex(sourceProperties, refProperty.getProperty());
                        if (sourceFieldIdx >= 0) {
                            Object aggregatedValue = aggregate(refProperty.getAggregation(), matchedRows, sourceFieldIdx);
                            // Field i lands at column currentColCount + i; with 3 current columns
                            // the second referenced field goes to index 4.
                            newRow[currentColCount + i] = aggregatedValue;
                        }
                    }
                }

                mergedData.add(newRow);
            }

            // This pass's output becomes the input of the next lookup.
            currentData = mergedData;
            // Properties are appended only after all rows are built, so matching in this pass sees
            // only the columns that existed before this lookup.
            currentProperties.addAll(buildLookupProperties(refProperties));
            currentColCount = newColCount;
        }

        return new LookupResult(currentData, currentProperties, warnings);
    }

    /**
     * 应用 filter 中的 null/not-null 条件，过滤附加数据行。
     * 只处理 CompareOp.NULL / CompareOp.NOT_NULL 类型的过滤器。
     */
    private List<Object[]> applyNullFilters(List<Object[]> sourceData, List<Property> sourceProperties,
                                            List<FilterItem> filters) {
        // Without filters the caller's list itself is returned; otherwise a fresh list is built,
        // so sourceData is not modified.
        if (filters == null || filters.isEmpty()) return sourceData;
        List<Object[]> result = new ArrayList<Object[]>(sourceData);
        // Filters apply one after another, each narrowing the previous result; operators other
        // than NULL and NOT_NULL are ignored here.
        for (FilterItem filter : filters) {
            if (filter.getCompareOp() == FilterItem.CompareOp.NULL) {
                int idx = findPropertyIndex(sourceProperties, filter.getProprety());
                // A filter that names an unknown column is skipped instead of dropping every row.
                if (idx >= 0) {
                    List<Object[]> filtered = new ArrayList<Object[]>();
                    for (Object[] row : result) {
                        // Rows too short to hold the column are dropped by both NULL and NOT_NULL
                        // filters.
                        if (idx < row.length && row[idx] == null) {
                            filtered.add(row);
                        }
                    }
                    result = filtered;
                }
            } else if (filter.getCompareOp() == FilterItem.CompareOp.NOT_NULL) {
                int idx = findPropertyIndex(sourceProperties, filter.getProprety());
                if (idx >= 0) {
                    List<Object[]> filtered = new ArrayList<Object[]>();
                    for (Object[] row : result) {
                        if (idx < row.length && row[idx] != null) {
                            filtered.add(row);
                        }
                    }
                    result = filtered;
                }
            }
        }
        return result;
    }

    /**
     * 从 matchFilters 中找出 EQUAL 类型的 FilterItem（用于构建索引）
     */
    private FilterItem findEqualsMatchFilter(List<FilterItem> matchFilters) {
        // Only the first EQUAL filter in list order is returned, so later EQUAL filters take no
        // part in matching.
        if (matchFilters == null) return null;
        for (FilterItem filter : matchFilters) {
            if (filter.getCompareOp() == FilterItem.CompareOp.EQUAL) {
                return filter;
            }
        }
        return null;
    }

    /**
     * 构建附加数据索引：将 filteredSourceData 按 refProperty 列的值索引
     */
    private Map<String, List<Object[]>> buildSourceIndex(List<Object[]> sourceData, int refFieldIdx) {
        Map<String, List<Object[]>> index = new HashMap<String, List<Object[]>>();
        // A negative index yields an empty map, so findMatchedRows finds no match for any row.
        if (refFieldIdx < 0) {
            return index;
        }
        for (Object[] row : sourceData) {
            // Keys are toString values, so an Integer 7 on one side and the string "7" on the
            // other fall under the same key; rows whose key value is null or out of range are left
            // out of the index.
            String key = (refFieldIdx < row.length && row[refFieldIdx] != null)
                    ? row[refFieldIdx].toString() : null;
            if (key != null) {
                List<Object[]> list = index.get(key);
                if (list == null) {
                    list = new ArrayList<Object[]>();
                    index.put(key, list);
                }
                // Rows sharing a key keep their source order, which FIRST_VALUE depends on.
                list.add(row);
            }
        }
        return index;
    }

    /**
     * 找到主数据行匹配的附加数据行（仅按 EQUAL 条件通过预构建索引匹配）
     */
    private List<Object[]> findMatchedRows(Object[] mainRow, List<Property> currentProperties,
                                           List<Object[]> filteredSourceData,
                                           FilterItem equalsMatchFilter,
                                           Map<String, List<Object[]>> sourceIndex,
                                           int equalsRefFieldIdx) {
        // With no EQUAL filter every main row is matched to all filtered side rows, so FIRST_VALUE
        // gives every row the first side row's value and COUNT gives the total side row count.
        if (equalsMatchFilter == null) {
            return filteredSourceData;
        }

        String mainFieldName = equalsMatchFilter.getValue();
        String matchValue = null;
        if (mainFieldName != null) {
            int mainFieldIdx = findPropertyIndex(currentProperties, mainFieldName);
            if (mainFieldIdx >= 0 && mainFieldIdx < mainRow.length && mainRow[mainFieldIdx] != null) {
                matchValue = mainRow[mainFieldIdx].toString();
            }
        }

        // A null or absent main value matches nothing, mirroring the index, which holds no null
        // keys.
        if (matchValue == null) {
            return null;
        }

        // A key absent from the index yields null, which execute treats like an empty match.
        return sourceIndex != null ? sourceIndex.get(matchValue) : null;
    }

    /**
     * 对匹配的附加数据进行聚合
     */
    private Object aggregate(AggregationType aggregation, List<Object[]> matchedRows, int sourceFieldIdx) {
        if (matchedRows == null || matchedRows.isEmpty()) {
            return null;
        }

        // A missing aggregation falls back to taking the first matched row's value.
        if (aggregation == null) {
            aggregation = AggregationType.FIRST_VALUE;
        }

        switch (aggregation) {
            case FIRST_VALUE:
                Object[] firstRow = matchedRows.get(0);
                return sourceFieldIdx < firstRow.length ? firstRow[sourceFieldIdx] : null;

            case COUNT:
                // COUNT counts matched rows, including those whose field is null; for field values
                // a, null, a, b it gives 4.
                return Integer.valueOf(matchedRows.size());

            case DISTINCT_COUNT:
                // DISTINCT_COUNT skips nulls and compares with equals/hashCode, so the same values
                // a, null, a, b give 2, while FIRST_VALUE gives a.
                Set<Object> distinctValues = new HashSet<Object>();
                for (Object[] row : matchedRows) {
                    if (sourceFieldIdx < row.length && row[sourceFieldIdx] != null) {
                        distinctValues.add(row[sourceFieldIdx]);
                    }
                }
                return Integer.valueOf(distinctValues.size());

            // Any other aggregation type is handled like FIRST_VALUE.
            default:
                Object[] defaultRow = matchedRows.get(0);
                return sourceFieldIdx < defaultRow.length ? defaultRow[sourceFieldIdx] : null;
        }
    }

    /**
     * 在属性列表中查找字段索引
     */
    private int findPropertyIndex(List<Property> properties, String fieldName) {
        // Compares names exactly and returns the first hit, so if an appended lookup column
        // repeats an existing name, lookups by that name find the earlier column.
        if (properties == null || fieldName == null) return -1;
        for (int i = 0; i < properties.size(); i++) {
            Property prop = properties.get(i);
            if (fieldName.equals(prop.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 复制数据（按新的列宽重新分配）
     */
    private List<Object[]> copyData(List<Object[]> data, int colCount) {
        List<Object[]> copy = new ArrayList<Object[]>(data.size());
        for (Object[] row : data) {
            Object[] newRow = new Object[colCount];
            System.arraycopy(row, 0, newRow, 0, Math.min(row.length, colCount));
            copy.add(newRow);
        }
        return copy;
    }

    /**
     * 追加 N 列 null 到现有数据
     */
    private List<Object[]> appendNullColumns(List<Object[]> data, int currentColCount, int appendCount) {
        int newColCount = currentColCount + appendCount;
        List<Object[]> result = new ArrayList<Object[]>(data.size());
        for (Object[] row : data) {
            Object[] newRow = new Object[newColCount];
            // Assumes each row holds at least currentColCount entries, which copyData and earlier
            // passes ensure.
            System.arraycopy(row, 0, newRow, 0, currentColCount);
            // appended columns remain null
            result.add(newRow);
        }
        return result;
    }

    /**
     * 构建查找替换附加字段定义
     */
    private List<Property> buildLookupProperties(List<RefProperty> refProperties) {
        // Each new property carries only a name, taken from the referenced field, in refProperties
        // order to match the appended columns.
        List<Property> properties = new ArrayList<Property>();
        for (RefProperty refProperty : refProperties) {
            Property prop = new Property();
            prop.setName(refProperty.getProperty());
            properties.add(prop);
        }
        return properties;
    }
}
