/*
 * Translates the weekday function into a day-of-week number for a date field. The optional second
 * argument is evaluated to a numbering type that selects one of three remappings of Querydsl's
 * Sunday=1..Saturday=7 value.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

/**
 * weekday
 */
public class WeekdayExprConverter implements DslExprConverter {

    @Override
    public String getFunctionName() {
        return "weekday";
    }

    @Override
    public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        DateTimeExpression<?> field = (DateTimeExpression<?>) subExprs[0].accept(converter.getDslFieldExprVisitor(), converter);
        // 获取星期数
        int type = 1;
        if (subExprs.length > 1) {
            // The second argument is evaluated and parsed as an int, with 1 passed as the
            // fallback.
            type = QueryEngineUtils.str2int(subExprs[1].execute(null).toString(), type);
        }
        // Any type other than 1 or 2 gives the 0-6 Monday-based form. There, + 7 keeps Sunday's 1
        // - 2 = -1 non-negative before the mod, so Sunday becomes 6 and Monday becomes 0.
        switch (type) {
            // 星期数为1-7(sunday)
            case 1: return field.dayOfWeek();
            // 星期数为1-7(monday)
            case 2: return field.dayOfWeek().add(5).mod(7).add(1);
            // 星期数为0-6(monday)
            default: return field.dayOfWeek().subtract(2).add(7).mod(7);
        }
    }
}
