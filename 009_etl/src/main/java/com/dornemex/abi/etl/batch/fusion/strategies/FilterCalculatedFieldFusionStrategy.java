package com.dornemex.abi.etl.batch.fusion.strategies;

import com.dornemex.abi.etl.batch.config.AndNode;
import com.dornemex.abi.etl.batch.config.CalculatedFieldConfig;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.config.FilterNode;
import com.dornemex.abi.etl.batch.config.SortConfig;
import com.dornemex.abi.etl.batch.fusion.FusionContext;
import com.dornemex.abi.etl.batch.fusion.FusionGroup;
import com.dornemex.abi.etl.batch.fusion.FusionStrategy;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter + CalculatedField 融合策略
 * 
 * 融合条件：
 * 1. 两个算子顺序相邻
 * 2. 无其他算子依赖中间结果
 * 
 * 融合方式：
 * 合并为单一 SELECT 语句，Filter 转为 WHERE，CalculatedField 转为 CAST() AS
 */
public class FilterCalculatedFieldFusionStrategy implements FusionStrategy {
    
    @Override
    public String getName() {
        return "Filter-CalculatedField Fusion";
    }
    
    @Override
    public String getDescription() {
        return "Merges consecutive Filter and CalculatedField operators into a single SELECT query";
    }
    
    @Override
    public int getPriority() {
        return 10; // 高优先级
    }
    
    /**
     * A chain is accepted only if it has at least two vertices, SOURCE appears at most once and
     * only at index 0, SORT appears only at the last index, and every other vertex is FILTER or
     * CALCULATED_FIELD, no FILTER or SORT coming after a CALCULATED_FIELD. For example, [SOURCE,
     * FILTER, SORT] passes the type check, but [FILTER, SORT, FILTER], [CALCULATED_FIELD, FILTER]
     * and [CALCULATED_FIELD, SORT] do not.
     */
    @Override
    public boolean canFuse(List<Vertex> chain, FusionContext context) {
        // 检查 chain 长度、算子类型，以及中间结果是否有其他算子依赖
        
        if (chain == null || chain.size() < 2) {
            return false;
        }
        
        // 验证链中只包含 FILTER、CALCULATED_FIELD，以及首位的 SOURCE 和末位的 SORT
        boolean calcSeen = false;
        for (int i = 0; i < chain.size(); i++) {
            Vertex vertex = chain.get(i);
            switch (vertex.getType()) {
                case FILTER:
                    // The fused WHERE and ORDER BY see only the input's columns, not the computed
                    // ones, so a filter or sort after a calculated field is not fused.
                    if (calcSeen) {
                        return false;
                    }
                    break;
                case CALCULATED_FIELD:
                    calcSeen = true;
                    break;
                case SORT:
                    // The fused query has a single ORDER BY at its end, so a SORT can only be
                    // folded in when it is the final step.
                    if (i != chain.size() - 1 || calcSeen) {
                        return false; // SORT 必须在最后
                    }
                    break;
                case SOURCE:
                    // The fused query reads from one input, so a SOURCE can only start the chain.
                    if (i != 0) {
                        return false; // SOURCE 必须在首位
                    }
                    break;
                case UNION:
                    return false;
                case OUTPUT:
                case TRANSFORM:
                case LOOKUP:
                    // 不支持的类型
                    return false;
                default:
                    // 未知类型 - 不融合
                    return false;
            }
        }
        
        // 检查中间结果是否有其他算子依赖
        for (int i = 0; i < chain.size(); i++) {
            Vertex vertex = chain.get(i);
            
            // 不能有多个输出边
            if (context.hasMultipleSuccessors(vertex)) {
                return false;
            }
            
            // 检查是否有 UNION 依赖
            if (i == chain.size() - 1) {
                Vertex successor = context.getOriginalModel().findNext(vertex);
                if (successor != null && successor.getType() == VertexType.UNION) {
                    // 后继为 UNION 时不阻止融合
                }
            }
        }
        
        return true;
    }
    
    /**
     * fuse() re-checks canFuse, so calling it directly on a chain that cannot be fused returns
     * null instead of a group.
     */
    @Override
    public FusionGroup fuse(List<Vertex> chain, FusionContext context) {
        if (!canFuse(chain, context)) {
            return null;
        }
        
        // 提取配置
        List<FilterConfig> filterConfigs = new ArrayList<>();
        List<CalculatedFieldConfig> calcConfigs = new ArrayList<>();
        SortConfig sortConfig = null;
        
        // Configs are collected in chain order. That order becomes the order of the AND operands
        // and of the added columns.
        for (int i = 0; i < chain.size(); i++) {
            Vertex vertex = chain.get(i);
            switch (vertex.getType()) {
                case FILTER:
                    filterConfigs.add((FilterConfig) vertex.getConfig());
                    break;
                case CALCULATED_FIELD:
                    calcConfigs.add((CalculatedFieldConfig) vertex.getConfig());
                    break;
                case SORT:
                    if (i == chain.size() - 1) {
                        sortConfig = (SortConfig) vertex.getConfig();
                    }
                    break;
                default:
                    // 其他类型无需提取配置，跳过
                    break;
            }
        }
        
        // 合并配置
        FilterConfig mergedFilter = mergeFilterConfigs(filterConfigs);
        CalculatedFieldConfig mergedCalc = mergeCalcConfigs(calcConfigs);
        
        // 生成融合 SQL
        generateFusedSQL(chain.get(0), mergedFilter, mergedCalc, sortConfig);
        
        // 创建融合组
        FusionGroup group = new FusionGroup(chain);
        
        return group;
    }
    
    /**
     * 合并 Filter 配置
     */
    private FilterConfig mergeFilterConfigs(List<FilterConfig> configs) {
        // Null or empty filter configs are dropped. If none remain, this returns null; one
        // remaining root is used as is; two or more are wrapped in a single AndNode, e.g. AND(f1,
        // f2).
        if (configs.isEmpty()) {
            return null;
        }
        
        // 收集所有 FilterNode 的根节点
        List<FilterNode> roots = new ArrayList<FilterNode>();
        for (FilterConfig config : configs) {
            if (config != null && !config.isEmpty()) {
                roots.add(config.getRoot());
            }
        }
        
        if (roots.isEmpty()) {
            return null;
        } else if (roots.size() == 1) {
            return FilterConfig.of(roots.get(0));
        } else {
            // 多个条件 - 使用 AND 节点合并
            return FilterConfig.of(new AndNode(roots));
        }
    }
    
    /**
     * 合并 CalculatedField 配置
     */
    private CalculatedFieldConfig mergeCalcConfigs(List<CalculatedFieldConfig> configs) {
        // Field lists are concatenated in chain order and duplicates are kept. Null is returned
        // only for an empty list; configs that have no fields produce an empty merged config.
        if (configs.isEmpty()) {
            return null;
        }
        
        CalculatedFieldConfig merged = new CalculatedFieldConfig();
        List<CalculatedFieldConfig.CalculatedField> allFields = 
            new ArrayList<CalculatedFieldConfig.CalculatedField>();
        
        for (CalculatedFieldConfig config : configs) {
            if (config.getCalculatedFields() != null) {
                allFields.addAll(config.getCalculatedFields());
            }
        }
        
        merged.setCalculatedFields(allFields);
        return merged;
    }
    
    /**
     * 生成融合 SQL
     */
    private String generateFusedSQL(Vertex startVertex, FilterConfig filterConfig, 
                                   CalculatedFieldConfig calcConfig, SortConfig sortConfig) {
        // Example: one field (expression a+b, type int, name s), a root whose toExpression gives x
        // > 1, and sort item y/desc produce SELECT *, CAST(a+b AS INT) AS s FROM <input_table>
        // WHERE x > 1 ORDER BY y DESC.
        StringBuilder sql = new StringBuilder();
        
        // SELECT 语句
        sql.append("SELECT ");
        
        // 添加计算字段
        if (calcConfig != null && calcConfig.getCalculatedFields() != null
                && !calcConfig.getCalculatedFields().isEmpty()) {
            // Computed columns come after every input column. A field that reuses an input column
            // name therefore produces a second column with that name.
            sql.append("*, ");
            for (int i = 0; i < calcConfig.getCalculatedFields().size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                CalculatedFieldConfig.CalculatedField field = calcConfig.getCalculatedFields().get(i);
                sql.append("CAST(").append(field.getExpression()).append(" AS ");
                // dataType 转为大写，缺省为 TEXT
                sql.append(field.getDataType() != null ? field.getDataType().toUpperCase() : "TEXT");
                sql.append(") AS ").append(field.getName());
            }
        } else {
            sql.append("*");
        }
        
        // FROM 子句
        sql.append(" FROM <input_table>");
        
        // WHERE 子句
        if (filterConfig != null && !filterConfig.isEmpty()) {
            sql.append(" WHERE ");
            sql.append(filterConfig.getRoot().toExpression());
        }
        
        // ORDER BY 子句
        if (sortConfig != null && sortConfig.getSortItems() != null && !sortConfig.getSortItems().isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < sortConfig.getSortItems().size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                SortConfig.SortItem item = sortConfig.getSortItems().get(i);
                sql.append(item.getField());
                // Any direction other than DESC (case-insensitive), including null, sorts
                // ascending.
                if (item.getDirection() != null && item.getDirection().equalsIgnoreCase("DESC")) {
                    sql.append(" DESC");
                } else {
                    sql.append(" ASC");
                }
            }
        }
        
        return sql.toString();
    }
}
