/*
 * Walks an expression tree and collects each function node that a caller-supplied predicate
 * accepts, in pre-order, so a function is listed before any function nested in its arguments.
 * Function nodes are both tested and descended into, and operator nodes are only descended into.
 * Constants, field references and variables end the walk. The filter and the result list are
 * instance state set by getTargetFunctions, so one instance serves one call at a time, while
 * getFunctions uses a fresh instance for each call.
 */
package com.dornemex.abi.query.api.utils.visitor;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 公式表达式中特定函数的抽取器。
 *
 * <p>
 * 递归遍历表达式树查找特定函数，可直接使用本类。
 * </p>
 *
 *  <p>
 *  扩展点：通过 {@link #getTargetFunctions(IExpr, Function, Void)} 传入（Function) functionFilter回调函数，
 *  可扩展不同函数抽取的函数过滤条件。
 *  </p>
 *
 */
public class FunctionExprExtractor extends AbstractExprVisitor<Void,Void> {

    /** 抽取到的目标函数集合 */
    private final List<AbstractFunctionExpr> functions = new ArrayList<>();
    /** 函数过滤条件，true表示抽取该函数 */
    private Function<AbstractFunctionExpr, Boolean> functionFilter;

    /**
     * 便捷方法：从表达式中抽取目标函数。<br>
     *     对应核心实现方法 {@link #getTargetFunctions(IExpr, Function, Void)}
     *
     * @param expr           待遍历的表达式根节点
     * @param functionFilter 函数过滤回调，返回true时收集该函数；传null则不收集任何函数
     * @return 匹配的函数列表
     * @throws ExecuteException 遍历异常
     */
    public static List<AbstractFunctionExpr> getFunctions(IExpr expr, Function<AbstractFunctionExpr, Boolean> functionFilter) throws ExecuteException {
        // A new instance per call means the returned list is not shared with any other call.
        return new FunctionExprExtractor().getTargetFunctions(expr, functionFilter, null);
    }

    /**
     * 核心方法：从表达式中抽取符合条件的函数。
     *  具体的抽取逻辑需在调用侧构建functionFilter回调Function对应实现。
     *  每次调用会清空并复用同一结果集合，实例不可被多线程共享。
     * @param expr           待遍历的表达式根节点，为null时返回空集合
     * @param functionFilter 函数过滤回调，返回true时收集该函数；传null则不收集任何函数
     * @param context        用户自定义上下文，可为null
     * @return 匹配的函数列表
     * @throws ExecuteException 遍历异常
     */
    public List<AbstractFunctionExpr> getTargetFunctions(IExpr expr, Function<AbstractFunctionExpr,
                                                Boolean> functionFilter, Void context) throws ExecuteException{
        this.functionFilter = functionFilter;
        // Clearing rather than replacing the list means a list returned by an earlier call on this
        // instance is emptied and refilled by this one.
        this.functions.clear();
        // A null root returns the cleared, empty list.
        if(expr != null){
            expr.accept(this,context);
        }
        return functions;
    }

    // ======================== Visitor方法实现 ========================

    @Override
    public Void visitConstExpr(IExpr expr, Void context) {
        // 常量无子表达式，直接跳过
        return null;
    }

    @Override
    public Void visitOpExpr(AbstractOpExpr expr, Void context) throws ExecuteException{
        IExpr[] subExprs = expr.getSubExprs();
        if (subExprs != null) {
            for (IExpr subExpr : subExprs) {
                // Null children are skipped rather than visited.
                if (subExpr != null) {
                    subExpr.accept(this, context);
                }
            }
        }
        return null;
    }

    @Override
    public Void visit(AbstractFunctionExpr expr, Void context) throws ExecuteException {
        // 分支1：函数满足过滤条件 → 加入结果集
        if(functionFilter != null && functionFilter.apply(expr)){
            // A matching function is still descended into, so matching functions nested inside it
            // are collected too, after their parent.
            this.functions.add(expr);
        }
        // 分支2  ：遍历所有子表达式
        return visitOpExpr(expr, context);
    }

    // 字段引用不含函数，不遍历

    @Override
    public Void visit(RefExpr expr, Void context) throws ExecuteException {
        // References are leaves here, so nothing beneath them is visited.
        return null;
    }

    @Override
    public Void visit(VariantExpr expr, Void context) throws ExecuteException {
        return null;
    }


}
