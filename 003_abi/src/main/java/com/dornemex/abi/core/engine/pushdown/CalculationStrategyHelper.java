package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.funcimpl.WorkTimeFunctions;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AbstractFieldSet;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helper class for determining the appropriate calculation strategy.
 */
public class CalculationStrategyHelper {

    private final AbstractEngine abstractEngine;
    private final IDirectDataSourceProvider dataSourceInfoProvider;

    public CalculationStrategyHelper(AbstractEngine abstractEngine, IDirectDataSourceProvider dataSourceInfoProvider) {
        this.abstractEngine = abstractEngine;
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    /**
     * SQL pushdown is chosen only when there is a data source provider and no measure, dimension
     * or filter field uses a work-time function. Otherwise calculation runs in memory.
     */
    public CalculationStrategy createCalculationStrategy() {
        if (isSqlPushdownSupported()) {
            return new SqlPushdownCalculationStrategy(abstractEngine, dataSourceInfoProvider);
        }
        return new InMemoryCalculationStrategy(abstractEngine);
    }

    private boolean isSqlPushdownSupported() {
        if (dataSourceInfoProvider == null) {
            return false;
        }
        
        // Fields using work-time functions are not pushed down and fall back to in-memory calculation
        return !containsNonPushdownFunctions();
    }
    
    /**
     * Checks if the model contains functions that cannot be pushed down.
     * Currently only work-time functions are not pushed down.
     * 
     * @return true if model contains non-pushdown functions
     */
    private boolean containsNonPushdownFunctions() {
        // The order fields are collected in does not matter, because any single match returns
        // true.
        List<AnalyticalField> allFields = new ArrayList<>();
        CollectionUtils.addAll(allFields, abstractEngine.getMeasureFields());
        CollectionUtils.addAll(allFields, abstractEngine.getDimensionFields());
        
        IQingModel model = abstractEngine.getModel();
        if (model instanceof AnalyticalModel) {
            AnalyticalModel analyticalModel = (AnalyticalModel) model;
            // An AnalyticalModel without a filter field set adds no fields.
            Optional.ofNullable(analyticalModel.getFilterFieldSet())
                    .map(AbstractFieldSet::getFields)
                    .ifPresent(filterFields -> CollectionUtils.addAll(allFields, filterFields));
        }

        // Check filters from SquareModel
        if (model instanceof SquareModel) {
            SquareModel squareModel = (SquareModel) model;
            // A null filter list adds nothing, and filter items with no field are skipped.
            Optional.ofNullable(squareModel.getFilters())
                    .map(filters -> filters.stream()
                            .map(FilterItem::getField)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList()))
                    .ifPresent(filterFields -> CollectionUtils.addAll(allFields, filterFields));
        }
        
        // Check all fields for work-time functions
        for (AnalyticalField field : allFields) {
            // Fields without a MetaField, or with no expression, never block pushdown.
            MetaField metaField = field.getMetaField();
            if (metaField != null && containsWorkTimeFunction(metaField.getExpr())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Recursively checks if an expression tree contains work-time functions.
     * 
     * @param expr the expression to check
     * @return true if expression contains work-time functions
     */
    private boolean containsWorkTimeFunction(IExpr expr) {
        if (expr == null) {
            return false;
        }
        
        // Check if this expression is a work-time function
        if (expr instanceof WorkTimeFunctions.AbstractWorkTimeFunction) {
            return true;
        }
        
        // Recursively check sub-expressions
        if (expr instanceof AbstractOpExpr) {
            // Only sub-expressions of AbstractOpExpr nodes are searched. Any other node kind ends
            // the search on its branch.
            IExpr[] subExprs = ((AbstractOpExpr) expr).getSubExprs();
            if (subExprs != null) {
                for (IExpr subExpr : subExprs) {
                    if (containsWorkTimeFunction(subExpr)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
