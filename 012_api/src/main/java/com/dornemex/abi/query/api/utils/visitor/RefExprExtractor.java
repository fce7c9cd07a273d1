/*
 * Collects each field reference in an expression tree by visiting operator children depth-first,
 * left to right, and recording each RefExpr, while constants and variables add nothing. Repeated
 * references to the same field stay as separate entries. The list is never cleared, so reusing one
 * instance across trees accumulates all of their references.
 */
package com.dornemex.abi.query.api.utils.visitor;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式表达式中字段的抽取器。
 *
 * <p>
 * 递归遍历表达式树提取RefExpr字段引用，可直接使用本类。
 * </p>
 *
 * <p>
 * 不实现字段查找关联逻辑，对收集到的字段引用的处理需要在调用侧实现。
 * </p>
 *
 */

public class RefExprExtractor extends AbstractExprVisitor<Void,Void> {

    /** 遍历过程中收集到的所有RefExpr字段引用 */
    private final List<RefExpr> refExprList = new ArrayList<>();

    /**
     * Returns the live list itself, so later visits on this instance change what a caller already
     * holds.
     */
    public List<RefExpr> getRefExprList() {
        return refExprList;
    }

    @Override
    public Void visit(RefExpr expr, Void context) throws ExecuteException {
        refExprList.add(expr);
        return null;
    }

    @Override
    public Void visit(VariantExpr expr, Void context) throws ExecuteException {
        // 变量表达式不收集，直接跳过
        return null;
    }

    @Override
    public Void visitConstExpr(IExpr expr, Void context) {
        // 常量表达式不包含字段引用，无需处理
        return null;
    }

    @Override
    public Void visitOpExpr(AbstractOpExpr expr, Void context) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        if (subExprs != null) {
            for (IExpr subExpr : subExprs) {
                subExpr.accept(this, context);
            }
        }
        return null;
    }

}
