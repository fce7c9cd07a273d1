/*
 * Specializes the base SQL text formatter for calculated fields against one SQL dialect.
 * Table-qualified references are registered with the plan converter and written with the dialect's
 * field delimiters. Functions that have a dialect-specific translation are rendered by that
 * translation, while other nodes and untranslated functions go to the base class.
 */
package com.dornemex.abi.query.sql.converter.exp;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.query.sql.context.SqlQueryContext;
import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunctionRegistry;
import com.dornemex.abi.query.sql.converter.SqlQueryPlanConverter;

import java.util.Optional;

public class CalcFieldExpressionFormatter extends AbstractStringExtendableExpressionFormatter {
    
    /**
     * Used here only to register the table part of qualified references and get back the name to
     * write.
     */
    private final SqlQueryPlanConverter converter2Sql;
    private final IDialect dialect;
    
    public CalcFieldExpressionFormatter(SqlQueryContext context, SqlQueryPlanConverter converter2Sql) {
        this.dialect = context.getDialect();
        this.converter2Sql = converter2Sql;
    }
    
    @Override
    public String formatNode(IExpr exp, IExpr pExp) throws ExecuteException {
        String result = null;
        // A reference never reaches the base class, because parseRefExpr always returns text;
        // plain names therefore appear without the base class's brackets.
        if (exp instanceof RefExpr) {
            result = parseRefExpr((RefExpr)exp);
        }
        else if (exp instanceof AbstractFunctionExpr) {
            result = parseFunctionExpr((AbstractFunctionExpr)exp, pExp);
        }
        if (result != null) {
            return result;
        }
        return super.formatNode(exp, pExp);
    }
    
    private String parseRefExpr(RefExpr exp) {
        String fieldName = exp.getName();
        String[] split = fieldName.split("\\.");
        // "表名.字段名" 形式的引用
        if (split.length == 2) {
            // Only names with exactly one dot qualify: orders.amount becomes the name addTable
            // returns for orders, a dot, then amount wrapped by the dialect; names with no dot or
            // several dots come back unchanged.
            String tableName = converter2Sql.addTable(split[0]);
            return tableName + "." + dialect.warpFieldDelimiter(split[1]);
        }
        return fieldName;
    }
    
    private String parseFunctionExpr(AbstractFunctionExpr expr, IExpr pExp) throws ExecuteException {
        // The lookup key pairs the function name with the dialect's name, so one function can
        // translate differently per dialect; toSql receives this formatter, through which
        // arguments can be formatted by the same rules.
        Optional<DialectFunction> optionalFunc = DialectFunctionRegistry.getInstance().get(expr.getName(), dialect.getName());
        if (!optionalFunc.isPresent()) {
            return null;
        }
        return optionalFunc.get().toSql(expr, this);
    }
    
}
