/*
 * Turns a parsed expression tree into SQL-like text by recursive descent: formatNode dispatches on
 * node type, binary operators go through parseDulisticOpExpr, and functions are written as
 * name(args). Each call passes the current node as the parent of its children, and that parent
 * decides whether string literals get quotes and whether a nested binary operation is wrapped in
 * parentheses. When the two operands of a binary operator report different return types, a
 * type-conversion function node is wrapped around one side before formatting. If that wrapping
 * cannot be built, the operands are formatted unconverted. A parameter list is kept alongside the
 * text and is emptied by reset.
 */
package com.dornemex.abi.query.sql.converter.exp;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractDulisticOpExpr;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.NegativeExpr;
import com.dornemex.abi.common.grammar.expr.NumberExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.StringExpr;
import com.dornemex.abi.common.grammar.funcimpl.TypeConvertFunctions;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.query.api.common.exp.format.AbstractExpressionFormatter;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * AbstractStringExtendableExpressionFormatter
 *
 * <p>此类不是线程安全的，不适合在多线程中使用</p>
 */
public abstract class AbstractStringExtendableExpressionFormatter extends AbstractExpressionFormatter<String> {
    
    /**
     * Values are kept in the order addParam is called and stay until reset clears them, so an
     * instance reused for several expressions carries values over unless reset runs in between.
     */
    private final List<Object> paramList = new ArrayList<>();
    
    public void addParam(Object param) {
        paramList.add(param);
    }
    
    /**
     * Returns the live list rather than a copy, so later addParam or reset calls show through it.
     */
    public List<Object> getParamsList() {
        return paramList;
    }
    
    public void reset() {
        paramList.clear();
    }
    
    /**
     * Dispatch is by instanceof in the order below, and a node of any other type yields null; for
     * example a negated reference x comes out as (0 - ([x])).
     */
    @Override
    public String formatNode(IExpr exp, IExpr pExp) throws ExecuteException {
        if (exp instanceof NegativeExpr) {
            // 负数表达式，转换为 0 减去该数
            return "(0 - (" + formatNode(((NegativeExpr)exp).getSubExprs()[0], exp) + "))";
        }
        else if (exp instanceof AbstractDulisticOpExpr) {
            return parseDulisticOpExpr((AbstractDulisticOpExpr)exp, pExp);
        }
        else if (exp instanceof AbstractFunctionExpr) {
            return parseFunctionExpr((AbstractFunctionExpr)exp);
        }
        else if (exp instanceof StringExpr) {
            // 父表达式存在且不是二元运算时不加单引号
            if (pExp == null || pExp instanceof AbstractDulisticOpExpr) {
                // Single quotes inside the value are doubled, so O'Brien is written as 'O''Brien';
                // the unquoted branch below writes the raw value with no escaping.
                return "'" + String.valueOf(exp.execute(this)).replace("'", "''") + "'";
            }
            return exp.execute(this).toString();
        }
        else if (exp instanceof NumberExpr) {
            // Numbers are written with the node's own encoding, not re-rendered from their
            // executed value.
            return exp.encode();
        }
        else if (exp instanceof RefExpr) {
            // References are wrapped in square brackets, e.g. amount becomes [amount];
            // CalcFieldExpressionFormatter handles references itself before reaching this point.
            return "[" + ((RefExpr)exp).getName() + "]";
        }
        return null;
    }
    
    private String parseDulisticOpExpr(AbstractDulisticOpExpr dulisticOp, IExpr pExp)
            throws ExecuteException {
        IExpr[] subExprs = dulisticOp.getSubExprs();
        String opStr = null;
        // 表达式中两个子表达式的返回值不一致，会导致表达式无法直接生成字符串
        if (subExprs[0].getReturnDataType() != subExprs[1].getReturnDataType()) {
            // A null from the conversion attempt (an unhandled type code or a ParserException)
            // leaves opStr null, so the plain formatting below still runs.
            opStr = tryFormatNotEqualsExpr(dulisticOp, subExprs);
        }
        
        if (opStr == null) {
            opStr = formatOpNode(subExprs[0], dulisticOp, subExprs[1]);
        }
        // 父表达式是二元运算时包一层括号
        if (pExp instanceof AbstractDulisticOpExpr) {
            // For (a + b) * c the sum is formatted with the product as its parent and comes back
            // as ([a] + [b]), giving ([a] + [b]) * [c]; a top-level operation gets no parentheses.
            return '(' + opStr + ')';
        }
        return opStr;
    }
    
    private String formatOpNode(IExpr left, AbstractDulisticOpExpr opExpr, IExpr right)
            throws ExecuteException {
        // Both operands are formatted with the operator as parent, which quotes string literal
        // operands and parenthesizes nested binary operands.
        return formatNode(left, opExpr) + getDulisticOpStr(opExpr) + formatNode(right, opExpr);
    }
    
    /**
     * 尝试转换不同类型的子表达式
     */
    private String tryFormatNotEqualsExpr(AbstractDulisticOpExpr dulisticOp, IExpr[] subExprs)
            throws ExecuteException {
        try {
            // Only plus, minus, multiply and divide count as arithmetic; comparisons fall through
            // to the one-sided conversion below.
            boolean hasArithmeticOp = dulisticOp instanceof AbstractDulisticOpExpr.OpPlus
                    || dulisticOp instanceof AbstractDulisticOpExpr.OpMinus
                    || dulisticOp instanceof AbstractDulisticOpExpr.OpMultiply
                    || dulisticOp instanceof AbstractDulisticOpExpr.OpDivide;
            // 存在算术运算符，将所有不是数字类型的数据使用 tonumber 转换
            if (hasArithmeticOp) {
                TypeConvertFunctions.TONUMBER toNumber = new TypeConvertFunctions.TONUMBER();
                for (int i = 0; i < subExprs.length; i++) {
                    // Type code 2 is the number type; every other operand is replaced in the
                    // subExprs array by a TONUMBER node wrapping it.
                    if (subExprs[i].getReturnDataType() != 2) {
                        subExprs[i] = toNumber.createInstance(new IExpr[] {subExprs[i]});
                    }
                }
                return formatOpNode(subExprs[0], dulisticOp, subExprs[1]);
            }
            
            // 判断其中一个是否是常量表达式
            IExpr rightExpr;
            IExpr conExpr;
            // With a constant on the left, the right operand's type drives the conversion and the
            // constant is wrapped; otherwise the left operand's type drives it and the right
            // operand is wrapped, constant or not.
            if (isConstExpr(subExprs[0])) {
                rightExpr = subExprs[1];
                conExpr = subExprs[0];
                return tryFormatNotEqualsExpr(rightExpr, conExpr, dulisticOp, true);
            }
            else {
                rightExpr = subExprs[0];
                conExpr = subExprs[1];
                return tryFormatNotEqualsExpr(rightExpr, conExpr, dulisticOp);
            }
        }
        catch (ParserException e) {
            // createInstance failures arrive as ParserException; null sends parseDulisticOpExpr
            // back to formatting the operands unconverted.
            return null;
        }
    }
    
    /**
     * 尝试将 subExpr1 转换为与 subExpr 相同的类型（字符串、数字或日期）进行编译
     */
    private String tryFormatNotEqualsExpr(IExpr subExpr, IExpr subExpr1, AbstractDulisticOpExpr dulisticOp)
            throws ExecuteException, ParserException {
        return tryFormatNotEqualsExpr(subExpr, subExpr1, dulisticOp, false);
    }
    
    /**
     * subExpr supplies the target type and subExpr1 is the one wrapped; constFirst only picks
     * which of the two goes on the left, so the source operand order is kept.
     */
    private String tryFormatNotEqualsExpr(IExpr subExpr, IExpr subExpr1, AbstractDulisticOpExpr dulisticOp,
            boolean constFirst) throws ExecuteException, ParserException {
        switch (subExpr.getReturnDataType()) {
        case 1:
            // 字符串
            TypeConvertFunctions.TOSTRING toStr = new TypeConvertFunctions.TOSTRING();
            subExpr1 = toStr.createInstance(new IExpr[] {subExpr1});
            break;
        case 2:
            // 数字
            TypeConvertFunctions.TONUMBER toNum = new TypeConvertFunctions.TONUMBER();
            subExpr1 = toNum.createInstance(new IExpr[] {subExpr1});
            break;
        case 4:
            // 日期
            TypeConvertFunctions.TODATE toDate = new TypeConvertFunctions.TODATE();
            // 数字常量视为毫秒时间戳，转为 "yyyy-MM-dd" 格式的字符串
            if (subExpr1 instanceof NumberExpr) {
                // The cast expects a number constant to execute to a BigDecimal, and longValue
                // drops any fraction, so 1.9 is taken as 1 millisecond.
                BigDecimal num = (BigDecimal)subExpr1.execute(this);
                Calendar calendar = CalendarUtil.create();
                calendar.setTimeInMillis(num.longValue());
                // The day is read through the calendar from CalendarUtil.create, so it follows
                // that calendar's time zone; e.g. 86400000 lies one day after the epoch.
                DateFormat dateFormat = QueryEngineUtils.getCachedDateFormat("yyyy-MM-dd");
                String dateStr = dateFormat.format(calendar.getTime());
                subExpr1 = toDate.createInstance(new IExpr[] {new StringExpr(dateStr, false)});
            }
            else {
                subExpr1 = toDate.createInstance(new IExpr[] {subExpr1});
            }
            break;
        // Type codes other than string (1), number (2) and date (4) give null, and the caller
        // formats the operands unconverted.
        default:
            return null;
        }
        if (constFirst) {
            return formatOpNode(subExpr1, dulisticOp, subExpr);
        }
        return formatOpNode(subExpr, dulisticOp, subExpr1);
    }
    
    /**
     * True only when every operand is a constant or a binary operation whose operands pass the
     * same check recursively; && binds before ||, so any non-constant leaf makes it false.
     */
    private boolean canExecuteOpExpr(AbstractDulisticOpExpr dulisticOp) {
        IExpr[] subExprs = dulisticOp.getSubExprs();
        for (IExpr expr : subExprs) {
            if (expr instanceof AbstractDulisticOpExpr
                    && canExecuteOpExpr(((AbstractDulisticOpExpr)expr))
                    || isConstExpr(expr)) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Arguments are formatted with the function as parent, so string literal arguments are written
     * without quotes and binary operations inside arguments get no parentheses; an empty parameter
     * array gives name().
     */
    private String parseFunctionExpr(AbstractFunctionExpr expr) throws ExecuteException {
        StringBuilder buf = new StringBuilder();
        buf.append(expr.getName()).append("(");
        IExpr[] paramExprs = expr.getParams();
        for (int i = 0; i < paramExprs.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(formatNode(paramExprs[i], expr));
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Each operator is written with a space on both sides; any operator class not listed yields
     * null.
     */
    private String getDulisticOpStr(AbstractDulisticOpExpr dulisticOp) {
        if (dulisticOp instanceof AbstractDulisticOpExpr.OpDivide) {
            return " / ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpEqual) {
            return " = ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpLarger) {
            return " > ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpLess) {
            return " < ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpLargerEqual) {
            return " >= ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpLessEqual) {
            return " <= ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpMinus) {
            return " - ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpMultiply) {
            return " * ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpNotEqual) {
            return " <> ";
        }
        else if (dulisticOp instanceof AbstractDulisticOpExpr.OpPlus) {
            return " + ";
        }
        return null;
    }
    
}
