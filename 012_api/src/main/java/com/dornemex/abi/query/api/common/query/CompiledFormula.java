/*
 * Wraps a formula string and compiles it once into an expression tree, recording the tables it
 * references and whether evaluation can be skipped. compile parses the text, resolves references,
 * then rewrites the formula text from the resolved tree. setFormula and clone drop the tree so the
 * next compile starts fresh.
 */
package com.dornemex.abi.query.api.common.query;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.context.QueryContext;
import com.dornemex.abi.query.api.utils.visitor.RefExprResolver;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CompiledFormula implements Cloneable {

    private List<String> referencedTables = new ArrayList<>();
    private String formula;
    private IExpr compiledExpr;
    private boolean canSkipCalculation;

    public CompiledFormula() {
    }

    public CompiledFormula(String formula) {
        this.formula = formula;
    }

    /**
     * 编译
     *
     * @param context 编译上下文
     */
    public void compile(QueryContext context) {
        // Compilation is one-shot: once an expression exists, later calls with any context do
        // nothing.
        if (compiledExpr != null) {
            return;
        }
        // 公式为空时跳过计算
        if (StringUtils.isEmpty(formula)) {
            // compiledExpr stays null here, so an empty formula is rechecked on each call and
            // getExpression returns null.
            canSkipCalculation = true;
            return;
        }
        //解析
        compiledExpr = context.parseExpr(formula);
        //解析引用, 收集引用的表
        RefExprResolver refExprResolver = new RefExprResolver();
        try {
            compiledExpr = compiledExpr.accept(refExprResolver, context);
            referencedTables.clear();
            referencedTables.addAll(refExprResolver.getQueryTables());
            // 完成遍历检查看是否执行计算
            this.canSkipCalculation = context.canSkip(compiledExpr);
        } catch (ExecuteException e) {
            // A resolution failure marks the formula skippable; compiledExpr keeps the unresolved
            // parse and referencedTables keeps what it held before.
            this.canSkipCalculation = true;
        }
        //用encode回写公式
        this.formula = compiledExpr.encode();
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
        // form变了, 要把parse也重置掉
        compiledExpr = null;
    }

    public IExpr getExpression() {
        return compiledExpr;
    }

    public boolean isCanSkipCalculation() {
        return canSkipCalculation;
    }

    public void setCanSkipCalculation(boolean canSkipCalculation) {
        this.canSkipCalculation = canSkipCalculation;
    }

    public String getTable() {
        // Only a formula that touches exactly one table has a single table; none or several give
        // null.
        if (referencedTables.size() != 1) {
            return null;
        }
        return referencedTables.get(0);
    }

    public List<String> getTables() {
        return referencedTables;
    }

    @Override
    public CompiledFormula clone() {
        try {
            //new 出来
            CompiledFormula clone = (CompiledFormula) super.clone();
            //重置属性
            clone.formula = formula;
            clone.compiledExpr = null;
            clone.canSkipCalculation = false;
            clone.referencedTables = new ArrayList<>();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError();
        }
    }

}
