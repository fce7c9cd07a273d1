/*
 * Prepares a query plan for execution against one AbstractQueryContext. compileAndFilterQueryPlan
 * runs fixed steps in order. It builds expressions for dimensions, measures and filters, then
 * drops skippable fields and filters. It then drops dimensions and measures whose formula repeats
 * an earlier one, renames the remaining fields f1, f2 and so on, and rewrites localized FORMAT
 * calls to the default format, converting filter values to match. Duplicate detection writes into
 * the context's formula record, so formulas seen in an earlier plan on the same context count as
 * duplicates unless a fresh or cloned context is used.
 */
package com.dornemex.abi.query.api.utils;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.utils.helper.FormatLocaleFilterHelper;
import com.dornemex.abi.query.api.utils.visitor.FunctionExprExtractor;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class QueryPlanCompileHelper {
    private final AbstractQueryContext context;

    public QueryPlanCompileHelper(AbstractQueryContext context) {
        this.context = context;
    }

    /**
     * Skip removal must follow compilation because compileAllFields can clear a measure's skip
     * flag. Duplicate detection compares formulas after compileAllFields may have rewritten them
     * with sum or max. Aliases are assigned after both removals, so the numbering has no gaps.
     */
    public void compileAndFilterQueryPlan(QueryPlan query) {
        // 编译查询计划
        compileQueryPlan(query);
        // 移除无效字段
        removeCanSkipFields(query);
        // 移除重复字段
        removeDuplicateFields(query);
        // 为字段分配统一的别名
        assignUniformAliasesToFields(query);
        // 分析格式化区域设置
        analyzeFormatLocale(query);
    }

    /**
     * The source dimension list may be absent; the other four lists are used without a null check.
     */
    private void removeCanSkipFields(QueryPlan query) {
        List<DimensionQueryField> sourceDimensionFields = query.getSourceDimensionFields();
        if (sourceDimensionFields != null) {
            sourceDimensionFields.removeIf(CompiledFormula::isCanSkipCalculation);
        }
        query.getDimensionFields().removeIf(CompiledFormula::isCanSkipCalculation);
        query.getMeasureFields().removeIf(CompiledFormula::isCanSkipCalculation);
        query.getFilters().removeIf(CompiledFormula::isCanSkipCalculation);
        query.getPostFilters().removeIf(CompiledFormula::isCanSkipCalculation);
    }

    /**
     * 为所有字段分配统一的别名（f1, f2, f3...）
     *
     * @param query 查询计划对象
     */
    private void assignUniformAliasesToFields(QueryPlan query) {
        // One counter runs across dimensions and then measures: with two dimensions and three
        // measures, the dimensions become f1 and f2 and the measures f3, f4 and f5.
        AtomicInteger atomicInteger = new AtomicInteger(1);
        String aliasFormat = "f%s";
        List<DimensionQueryField> dimensionFields = query.getSourceDimensionFields();
        // When source dimension fields exist, those are renamed instead of getDimensionFields.
        if (dimensionFields == null) {
            dimensionFields = query.getDimensionFields();
        }
        dimensionFields.forEach(dimension -> dimension.setName(String.format(aliasFormat, atomicInteger.getAndIncrement())));
        // 设置度量字段别名
        query.getMeasureFields().forEach(measureQueryField -> measureQueryField.setName(String.format(aliasFormat, atomicInteger.getAndIncrement())));
    }

    /**
     * 编译查询计划
     *
     * @param query 查询计划对象
     */
    public void compileQueryPlan(QueryPlan query) {
        // 编译维度公式
        List<DimensionQueryField> sourceDimensionFields = query.getSourceDimensionFields();
        if (sourceDimensionFields != null) {
            // Both dimension lists are built when the source list exists; measures and then
            // filters are compiled afterwards.
            sourceDimensionFields.forEach(dimension -> dimension.buildExpr(context));
        }
        query.getDimensionFields().forEach(dimension -> dimension.buildExpr(context));

        compileAllFields(query);
        compileAllFilters(query);
    }

    private void compileAllFilters(QueryPlan query) {
        query.getFilters().forEach(filter -> filter.compile(context));
        query.getPostFilters().forEach(filter -> filter.compile(context));
    }

    private void removeDuplicateFields(QueryPlan query) {
        // removeIf calls checkDuplicateField for its side effect. The first field with a given
        // formula is kept and later ones are removed, but every id is still recorded, so
        // getFieldIds4Exp maps the shared formula to all of them. Dimensions run first, so a
        // measure with the same formula string as a dimension is removed.
        query.getDimensionFields().removeIf(this::checkDuplicateField);
        query.getMeasureFields().removeIf(this::checkDuplicateField);
    }

    private boolean checkDuplicateField(AbstractQueryField field) {
        String expr = field.getFormula();
        return context.putUniqueExp(expr, field.getId());
    }

    /**
     * 分析格式化区域设置
     *
     * @param query 查询计划对象
     */
    private void analyzeFormatLocale(QueryPlan query) {
        // 分析维度字段
        List<DimensionQueryField> sourceDimensionFields = query.getSourceDimensionFields();
        // Falls back to the plain dimension list when there is no source list, matching the choice
        // made for aliases.
        if (sourceDimensionFields == null) {
            sourceDimensionFields = query.getDimensionFields();
        }
        sourceDimensionFields.forEach(this::analyzeFieldFormatLocale);
        // 分析度量字段
        query.getMeasureFields().forEach(this::analyzeFieldFormatLocale);
        // 分析过滤器
        analyzeFiltersFormatLocale(query.getFilters());
        analyzeFiltersFormatLocale(query.getPostFilters());
    }

    /**
     * 分析过滤器条件中的FORMAT区域设置
     *
     * @param filters 过滤器列表
     */
    private void analyzeFiltersFormatLocale(List<CompiledFormula> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        for (CompiledFormula filter : filters) {
            analyzeFilterFormatLocale(filter);
        }
    }

    /**
     * 分析单个过滤器的FORMAT区域设置，并转换过滤值
     * <p>
     * 过滤器表达式类似: FORMAT(period_date,'yyyy年MM月')='2018年01月'
     *
     * @param filter 过滤器对象
     */
    private void analyzeFilterFormatLocale(CompiledFormula filter) {
        try {
            // A filter is compiled here if it has no expression yet, because the rewrite inspects
            // its parsed tree.
            if (filter.getExpression() == null) {
                //先编译filter才能分析
                filter.compile(context);
            }

            IExpr expr = filter.getExpression();
            if (expr == null) {
                return;
            }

            // 检查是否是OpExpr（如= <> <= >= etc）
            if (!(expr instanceof AbstractOpExpr)) {
                return;
            }
            AbstractOpExpr rootFunc = (AbstractOpExpr) expr;
            IExpr[] subExprs = rootFunc.getSubExprs();

            // 第一个参数应该是FORMAT函数
            if (subExprs.length < 2) {
                return;
            }

            IExpr firstChild = subExprs[0];
            if (!(firstChild instanceof AbstractFunctionExpr)) {
                return;
            }

            AbstractFunctionExpr formatFunc = (AbstractFunctionExpr) firstChild;
            if (!"FORMAT".equalsIgnoreCase(formatFunc.getName())) {
                return;
            }

            // 分析FORMAT函数获取区域信息
            FormatLocaleFilterHelper.FormatLocaleInfo localeInfo = FormatLocaleFilterHelper.analyzeFormatLocale(formatFunc);
            if (localeInfo == null) {
                return;
            }

            // 下转FORMAT函数为默认格式
            String originalFormula = filter.getFormula();
            // hasConverted starts true only if the helper actually changed the formula text.
            String downgradedFormula = FormatLocaleFilterHelper.downgradeExpressionString(originalFormula, localeInfo);

            // 转换过滤值（第二个参数或后续参数）
            boolean hasConverted = !originalFormula.equals(downgradedFormula);
            // Each operand after the first that evaluates to a string needing conversion is
            // substituted by plain text replacement, which replaces every occurrence of its
            // encoded form in the formula.
            for (int i = 1; i < subExprs.length; i++) {
                String converted = convertFilterValueExpr(subExprs[i], localeInfo);
                if (converted != null) {
                    downgradedFormula = downgradedFormula.replace(subExprs[i].encode(), converted);
                    hasConverted = true;
                }
            }

            // 如果有转换，更新过滤器公式
            if (hasConverted) {
                // The filter is recompiled so that its expression matches the new formula.
                filter.setFormula(downgradedFormula);
                filter.compile(context);
            }
        } catch (Exception e) {
            LogUtils.error("Failed to analyze format locale for filter", e);
        }
    }

    /**
     * 将过滤值表达式转换为默认格式
     *
     * @param valueExpr  过滤值表达式
     * @param localeInfo 区域信息
     * @return 转换后的过滤值表达式字符串，如果不需要转换则返回null
     */
    private String convertFilterValueExpr(IExpr valueExpr, FormatLocaleFilterHelper.FormatLocaleInfo localeInfo) {
        try {
            // The operand is executed with a null argument. An operand whose evaluation throws is
            // logged and left unconverted.
            Object value = valueExpr.execute(null);
            if (!(value instanceof String)) {
                return null;
            }

            String originalValue = (String) value;

            // 尝试转换过滤值
            String convertedValue = FormatLocaleFilterHelper.convertSingleValue(originalValue, localeInfo);

            // An unchanged value returns null, which tells the caller to leave this operand alone.
            // A changed value is returned wrapped in single quotes as a string literal.
            if (originalValue.equals(convertedValue)) {
                // 无需转换
                return null;
            }

            // 返回转换后的值
            return "'" + convertedValue + "'";
        } catch (Exception e) {
            LogUtils.error("Failed to convert filter value", e);
            return null;
        }
    }

    /**
     * 分析单个字段的FORMAT区域设置
     *
     * @param field 查询字段
     */
    private void analyzeFieldFormatLocale(AbstractQueryField field) {
        try {
            // 确保表达式已编译
            if (field.getExpression() == null) {
                // The field expression is built here if it does not exist yet, because the locale
                // analysis reads it.
                field.buildExpr(context);
            }

            // 分析FORMAT区域设置
            FormatLocaleFilterHelper.FormatLocaleInfo localeInfo = FormatLocaleFilterHelper.analyzeFormatLocale(field.getExpression());
            // With locale info, the formula is downgraded, a result value transformer built from
            // the same info is attached, and the expression is rebuilt from the new formula.
            if (localeInfo != null) {
                // 下转自定义格式为默认格式（字符串表达式）
                String downgradedExpr = FormatLocaleFilterHelper.downgradeExpressionString(field.getFormula(), localeInfo);
                field.setFormula(downgradedExpr);

                // 设置结果值转换器
                field.setResultValueTransformer(FormatLocaleFilterHelper.createResultValueTransformer(localeInfo));

                field.buildExpr(context);
            }
        } catch (Exception e) {
            // 分析失败时记录错误但不中断流程
            LogUtils.error("Failed to analyze format locale for field: " + field.getId(), e);
        }
    }

    /**
     * 编译所有字段
     *
     * @param query 查询计划对象
     */
    private void compileAllFields(QueryPlan query) {
        List<MeasureQueryField> measureFields = query.getMeasureFields();
        // The detail-or-aggregate mode is read once and applies to every measure.
        boolean detailQuery = query.getQueryMode().isDetailQuery();
        measureFields.forEach(measure -> {
            measure.buildExpr(context);
            IExpr expr = measure.getExpression();
            // Measures flagged as skippable keep their formula; skip removal drops them later.
            if (expr != null && !measure.isCanSkipCalculation()) {
                try {
                    String format = formatField(expr, measure.getDataType(), detailQuery);
                    if (format != null) {
                        // The rewritten formula replaces the original and is rebuilt, so later
                        // duplicate checks and aliasing see the wrapped or unwrapped form.
                        measure.setFormula(format);
                        measure.buildExpr(context);
                    }
                } catch (ExecuteException e) {
                    // On extraction failure the skip flag is cleared, so removeCanSkipFields keeps
                    // this measure.
                    measure.setCanSkipCalculation(false);
                    LogUtil.error("compile error", e);
                }
            }
        });
    }

    /**
     * 格式化字段公式
     * <p>
     * 在聚合查询（{@code !detailQuery}）下，如果表达式中不包含聚合函数，则根据数据类型自动包装聚集函数：
     * <ul>
     *   <li>数据类型为2 -> {@code sum(expression)}</li>
     *   <li>其他类型 -> {@code max(expression)}</li>
     * </ul>
     * 在明细查询（{@code detailQuery}）下，如果表达式中包含聚合函数，则将其提取为内部表达式：
     * 例如，{@code sum(field1 + field2)} 将被转换为 {@code field1 + field2}
     * </p>
     *
     * @param exp            字段表达式
     * @param fieldDataType  字段数据类型（类型为2时使用 sum，其他使用 max）
     * @param detailQuery    是否为明细查询
     * @return 如果需要修改公式则返回修改后的公式字符串，否则返回 null
     * @throws ExecuteException 当公式解析失败时抛出
     */
    private String formatField(IExpr exp, int fieldDataType, boolean detailQuery) throws ExecuteException {
        // Collects every aggregation function node found in the expression tree.
        List<AbstractFunctionExpr> functions = FunctionExprExtractor.getFunctions(exp, function -> function instanceof AggregationFunctionExpr);
        if (detailQuery && !functions.isEmpty()) {
            String format = exp.encode();
            for (AbstractFunctionExpr aggExpr : functions) {
                // Each aggregate is replaced by the encoding of its first argument, using string
                // replacement on the encoded formula; encoded "max(price)" becomes "price".
                String aggStr = aggExpr.getSubExprs()[0].encode();
                format = format.replace(aggExpr.encode(), aggStr);
            }
            return format;
        } else if (!detailQuery && functions.isEmpty()) {
            // 在非明细查询（聚合查询）中，如果表达式中不包含聚集函数，则自动包装聚集函数
            if (fieldDataType == 2) {
                return "sum(" + exp.encode() + ")";
            } else {
                return "max(" + exp.encode() + ")";
            }
        }
        // A detail query without aggregates, or an aggregate query that already has one, returns
        // null and leaves the formula unchanged.
        return null;
    }
}
