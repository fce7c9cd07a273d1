/*
 * Renders a logical operator call over an expression tree by walking it with an explicit stack
 * instead of recursion. Each stack Item holds a function expression, the index of its next child
 * and a slot array for that child's SQL. Children whose operator differs are rendered by the
 * supplied ExpressionFormatter. Children with the same operator are pushed, and once complete they
 * are rendered by the subclass's varargs toSql, and that string fills the parent's slot.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

import java.util.Stack;

/**
 * 抽象多值运算函数，支持多值的运算函数递归展开
 *
 */
public abstract class AbstractMultiOpDialectFunction implements DialectFunction {


    @Override
    public String toSql(AbstractFunctionExpr expr, ExpressionFormatter<String> expressionFormatter) throws ExecuteException {
        /*
        递归展开情况：
        例如 and(a,b,and(c,d)),展开后为and(a,b,c,d)
        or(or(a,b),or(c,d))展开后为or(a,b,c,d)
         */
        Stack<Item> stack = new Stack<>();
        // The root starts at child index 0, and its slot array is sized to its child count by
        // Item's constructor.
        stack.push(new Item(expr, 0));
        while (!stack.isEmpty()) {
            Item currentItem = stack.peek();
            AbstractFunctionExpr currentExpr = currentItem.expr;
            int index = currentItem.index;
            IExpr[] subExprs = currentExpr.getSubExprs();
            if (subExprs == null || subExprs.length == 0) {
                // 该表达式为空，直接跳过不做计算
                stack.pop();
                continue;
            }
            // All children are filled, so the item is popped and its slots are joined by the
            // subclass's toSql. The result is either returned or handed to the parent.
            if (index >= subExprs.length) {
                stack.pop();
                // 当前项已经遍历完毕，可以进行计算
                String result = toSql(currentItem.args);
                if (stack.isEmpty()) {
                    // 最后结果返回
                    return result;
                }
                // 将当前的计算结果按顺序放入上一个计算元素的args中
                Item parentItem = stack.peek();
                // The parent's index still points at the child that was pushed, so the result
                // lands in that child's slot before the index advances.
                parentItem.args[parentItem.index] = result;
                parentItem.index++;
                continue;
            }
            IExpr subExpr = subExprs[index];
            // The name match is case-insensitive against getName(), so AND(...) inside and(...) is
            // handled on the stack and not by the formatter.
            if (subExpr instanceof AbstractFunctionExpr && getName().equalsIgnoreCase(((AbstractFunctionExpr) subExpr).getName())) {
                // 子表达式的操作符和当前操作符相同，则展开该元素
                stack.push(new Item((AbstractFunctionExpr) subExpr, 0));
            } else {
                // 不符合展开条件，直接求值
                currentItem.args[index] = expressionFormatter.format(subExpr);
                currentItem.index++;
            }
        }
        // This is reached only when the root has no sub-expressions: its pop empties the stack
        // without returning a value.
        return null;
    }

    /**
     * 返回运算函数名
     *
     * @return
     */
    protected abstract String getName();

    /**
     * 对函数的一直计算元素封装，执行时循环加入子元素的计算结果到args中，当本Item对应的args长度等于子参数长度则视为执行完成，出栈
     */
    private static class Item {
        /**
         * 运算元素表达式
         */
        final AbstractFunctionExpr expr;
        /**
         * 该运算元素的子参数执行到的索引位置
         */
        int index;
        /**
         * 子参数计算结果
         */
        final String[] args;

        /**
         * When getSubExprs() is null, the args array has zero length.
         */
        public Item(AbstractFunctionExpr expr, int index) {
            this.expr = expr;
            this.index = index;
            IExpr[] subExprs = expr.getSubExprs();
            // 按子表达式长度创建保存对应调用的计算结果
            this.args = new String[subExprs != null ? subExprs.length : 0];
        }
    }
}
