/*
 * Walks a parsed expression tree and builds the matching Querydsl expression. Each node is
 * converted recursively through accept with this visitor, and the ExprConverter is passed along
 * for field lookup, SQL templates and function conversion. Field references go to the converter,
 * functions go to a converter looked up by name in a registry, and literals become typed Querydsl
 * constants. Comparisons cast both sides to a common data type code when their Java types differ.
 * Equality turns null literals into IS NULL checks and uses a null-safe equality when both sides
 * reference fields. Arithmetic casts its operands to numbers, and plus concatenates strings when
 * its result type code is 1.
 */
package com.dornemex.abi.query.dsl.converter.exp;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractDulisticOpExpr;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.ConstanceExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.NegativeExpr;
import com.dornemex.abi.common.grammar.expr.NumberExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.StringExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprConverterRegister;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.dornemex.abi.query.dsl.custom.templates.StarRocksExtendTemplates;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.NullExpression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.sql.SQLTemplates;

import java.math.BigDecimal;
import java.util.function.BiFunction;

/**
 * 将表达式转换为 Querydsl 的Expression
 */
public class DslFieldExprVisitor extends AbstractExprVisitor<Expression<?>, ExprConverter> {

    @Override
    public Expression<?> visit(RefExpr expr, ExprConverter converter) throws ExecuteException {
        // The converter alone decides which column or aliased expression a RefExpr maps to.
        return converter.getFieldExpression(expr);
    }

    @Override
    public Expression<?> visit(VariantExpr expr, ExprConverter context) {
        // The variant name is wrapped in single quotes and passed with its data type code to
        // createExpression, so it reaches the query as a quoted literal rather than as a column.
        return ExprVisitorUtil.createExpression("'"+ expr.getName() + "'",expr.getReturnDataType());
    }

    @Override
    public Expression<?> visitOpExpr(AbstractOpExpr expr, ExprConverter context) {
        return null;
    }

    @Override
    public Expression<?> visit(AbstractFunctionExpr expr, ExprConverter context) throws ExecuteException {
        String name = expr.getName();
        // The function name is the registry key, and the matching DslExprConverter receives the
        // whole function expression together with this converter context.
        DslExprConverter dslExprConverter = ExprConverterRegister.getInstance().getFunction(name);
        return dslExprConverter.convert(expr, context);
    }

    /**
     * 比较操作符较数字运算符多些适用类型的判断,所以需要单独处理,抽取部分公共逻辑
     */
    private Expression<?> visitOp(AbstractDulisticOpExpr expr, ExprConverter converter,
                                  BiFunction<Expression<?>, Expression<?>, Expression<?>> function) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();

        // Both operands are fully converted before any type check, so nested expressions are
        // already built when their Querydsl types are compared.
        Expression<?> left = subExprs[0].accept(this, converter);
        Expression<?> right = subExprs[1].accept(this, converter);
        // 左右两个表达式类型不同,先进行类型转换,相同就直接返回


        if (left.getType() != right.getType()) {
            // 左右两边表达式之间的类型不对,需要进行类型转换
            int leftDataType = subExprs[0].getReturnDataType();
            int rightDataType = subExprs[1].getReturnDataType();
            // 取两边中较小的类型, 最小为 1
            int dataType = Math.max(Math.min(leftDataType, rightDataType), 1);

            // The common type is the smaller of the two data type codes, floored at 1. For
            // example, codes 3 and 2 give 2, and codes 0 and 4 give 1. Each side is then converted
            // from its own code to that common code.
            left = ExprVisitorUtil.converterDataType(left, leftDataType, dataType);
            right = ExprVisitorUtil.converterDataType(right, rightDataType, dataType);
        }

        // The caller's lambda picks the operator, so LT, LOE, GT and GOE all share this casting
        // logic.
        return function.apply(left, right);
    }


    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpLess expr, ExprConverter context) throws ExecuteException {
        return visitOp(expr, context, (left, right) -> Expressions.booleanOperation(Ops.LT, left, right));

    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpLessEqual expr, ExprConverter context) throws ExecuteException{
        return visitOp(expr, context, (left, right) -> Expressions.booleanOperation(Ops.LOE, left, right));
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpLarger expr, ExprConverter context) throws ExecuteException {
        return visitOp(expr, context, (left, right) -> Expressions.booleanOperation(Ops.GT, left, right));
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpLargerEqual expr, ExprConverter context) throws ExecuteException {
        return visitOp(expr, context, (left, right) -> Expressions.booleanOperation(Ops.GOE, left, right));

    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpEqual expr, ExprConverter context) throws ExecuteException {
        // Equality and inequality share one path and differ only in the isEqual flag.
        return visitEqualOrNotEqual(expr, context, true);
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpNotEqual expr, ExprConverter context) throws ExecuteException {
        return visitEqualOrNotEqual(expr, context, false);
    }

    private Expression<?> visitEqualOrNotEqual(AbstractDulisticOpExpr expr, ExprConverter context, boolean isEqual)
            throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();

        Expression<?> left = subExprs[0].accept(this, context);
        Expression<?> right = subExprs[1].accept(this, context);

        // Nulls are detected on the converted Querydsl expressions. A ConstanceExpr whose value is
        // null arrives here as a NullExpression.
        final boolean leftNull = left instanceof NullExpression;
        final boolean rightNull = right instanceof NullExpression;

        //特殊情况, 两边都是null
        if (leftNull && rightNull) {
            // null = null 为true
            // null != null 为false
            return isEqual ? Expressions.TRUE : Expressions.FALSE;
        }

        // 一边为null
        if (leftNull) {
            // A comparison with a null literal becomes IS NULL or IS NOT NULL on the other side,
            // because a plain comparison with NULL in SQL yields unknown rather than true.
            return Expressions.booleanOperation(isEqual ? Ops.IS_NULL : Ops.IS_NOT_NULL, right);
        }
        if (rightNull) {
            return Expressions.booleanOperation(isEqual ? Ops.IS_NULL : Ops.IS_NOT_NULL, left);
        }
        // When both sides reference fields, the comparison goes through
        // CustomExpressions.nullSafeEq instead of plain EQ, and inequality wraps that result in
        // NOT.
        if (containsRefExpr(subExprs[0]) && containsRefExpr(subExprs[1])) {
            Expression<?> nullSafeEqFn = CustomExpressions.nullSafeEq(left, right);
            return isEqual ? nullSafeEqFn : Expressions.booleanOperation(Ops.NOT, nullSafeEqFn);
        }
        // Remaining cases, such as a field compared with a literal, use plain EQ or NE.
        return Expressions.booleanOperation(isEqual ? Ops.EQ : Ops.NE, left, right);
    }

    /**
     * Reports whether a RefExpr occurs anywhere in the tree. Only AbstractOpExpr nodes are
     * descended into, so the subexpressions of any other node type are not inspected.
     */
    private boolean containsRefExpr(IExpr expr) {
        if (expr instanceof RefExpr) {
            return true;
        }
        if (expr instanceof AbstractOpExpr) {
            for (IExpr sub : ((AbstractOpExpr) expr).getSubExprs()) {
                if (containsRefExpr(sub)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Each operand is cast to a number using the data type code of its source sub-expression, not
     * its Querydsl type. The supplied NumberExpression method then combines the two.
     */
    public Expression<?> visitMathOp(AbstractDulisticOpExpr expr, ExprConverter context,
                                     BiFunction<NumberExpression<?>, NumberExpression<?>, NumberExpression<?>> function)
            throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();

        Expression<?> left = subExprs[0].accept(this, context);
        Expression<?> right = subExprs[1].accept(this, context);
        int leftDataType = subExprs[0].getReturnDataType();
        int rightDataType = subExprs[1].getReturnDataType();

        return function.apply(ExprVisitorUtil.castToNumber(left, leftDataType),
                ExprVisitorUtil.castToNumber(right, rightDataType));
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpPlus expr, ExprConverter context) throws ExecuteException {
        // Plus is kept out of visitMathOp because, depending on its own return type code, it
        // yields either a string or a number.
        IExpr[] subExprs = expr.getSubExprs();

        Expression<?> left = subExprs[0].accept(this, context);
        Expression<?> right = subExprs[1].accept(this, context);
        int leftDataType = subExprs[0].getReturnDataType();
        int rightDataType = subExprs[1].getReturnDataType();

        int returnDataType = expr.getReturnDataType();
        // 返回类型为 1 时按字符串拼接, 否则按数字相加
        if (returnDataType == 1) {

             // castToString takes the converter context in addition to the data type code, which
             // castToNumber does not need.
             return ExprVisitorUtil.castToString(left, leftDataType,context)

                     .concat(ExprVisitorUtil.castToString(right, rightDataType,context));
        }
        return ExprVisitorUtil.castToNumber(left, leftDataType).add(ExprVisitorUtil.castToNumber(right, rightDataType));
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpMinus expr, ExprConverter context) throws ExecuteException {
        // Minus, multiply and divide map directly onto the matching NumberExpression methods after
        // numeric casting.
        return visitMathOp(expr, context, NumberExpression::subtract);
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpMultiply expr, ExprConverter context)
            throws ExecuteException {
        return visitMathOp(expr, context, NumberExpression::multiply);
    }

    @Override
    public Expression<?> visit(AbstractDulisticOpExpr.OpDivide expr, ExprConverter context) throws ExecuteException {
        return visitMathOp(expr, context, NumberExpression::divide);
    }

    @Override
    public Expression<?> visitConstExpr(IExpr expr, ExprConverter context) throws ExecuteException {
        // The constant node is executed with a null argument. The toString of its result and the
        // node's data type code are then turned into an expression by createExpression.
        Object object = expr.execute(null);
        return ExprVisitorUtil.createExpression(object.toString(), expr.getReturnDataType());
    }

    @Override
    public Expression<?> visit(StringExpr expr, ExprConverter context) throws ExecuteException {
        String str = (String) expr.execute(null);
        // The evaluated Java string becomes a Querydsl string constant.
        return Expressions.asString(str);
    }


    @Override
    public Expression<?> visit(NumberExpr expr, ExprConverter context) throws ExecuteException {
        BigDecimal num = (BigDecimal) expr.execute(null);
        SQLTemplates sqlTemplates = context.getSqlTemplates();
        // With StarRocks templates, the number is written as raw template text from toPlainString,
        // so 1E+3 appears as 1000. Other templates wrap the value with asNumber.
        if (sqlTemplates instanceof StarRocksExtendTemplates) {
            return Expressions.numberTemplate(BigDecimal.class, num.toPlainString());
        }
        return Expressions.asNumber(num);
    }

    @Override
    public Expression<?> visit(ConstanceExpr expr, ExprConverter context) throws ExecuteException {
        Boolean val = (Boolean) expr.execute(null);
        if (val == null) {
            // A null constant becomes a String-typed NullExpression, which visitEqualOrNotEqual
            // detects to build IS NULL checks.
            return Expressions.nullExpression(String.class);
        }
        return Expressions.asBoolean(val);
    }

    @Override
    public Expression<?> visit(NegativeExpr expr, ExprConverter context) throws ExecuteException {
        Expression<?> accept = expr.getSubExprs()[0].accept(this, context);
        // The single operand is cast to a number by its data type code before negation, so a
        // non-numeric operand also passes through castToNumber.
        return ExprVisitorUtil.castToNumber(accept, expr.getSubExprs()[0].getReturnDataType()).negate();
    }
}
