/*
 * Defines single-argument aggregate function nodes for the expression grammar, with one nested
 * subclass per function name. Evaluating a node does not aggregate: execute yields the argument's
 * value as a nullable number. By default the return type is code 2, and the sole argument must be
 * compatible with code 2. MAX, COUNT and COUNTD swap in a strict match against code 1. PROPERTIES
 * checks only the argument count and passes through the argument's type.
 */
package com.dornemex.abi.query.api.common.exp.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 聚合函数
 */
public class AggregationFunctionExpr extends AbstractFunctionExpr {
    //仅支持单个入参的聚合函数
    public AggregationFunctionExpr(String funcName) {
        super(funcName);
    }

    @Override
    public int getReturnDataType() {
        return 2;
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
        // 执行聚合函数，实际执行过程不需要进行计算，因为在sql执行的时候会进行计算。
        return getNullableNumber(getSubExprs()[0], ctx);
    }

    protected void checkSubExprsDataType(IExpr[] subExpr) throws ParserException {
        // Anything but exactly one argument is rejected before its type is looked at, so after a
        // passing check getSubExprs()[0] always has an element.
        if (subExpr.length != 1)
            throw exUnmatchedParamCount(this);
        IExpr param = subExpr[0];
        if (!isDataTypeCompatible(2, param.getReturnDataType()))
            throw exUnmatchedDataType(param);
    }

    public static class SUM extends AggregationFunctionExpr {
        public SUM() {
            super("sum");
        }
    }

    public static class AVG extends AggregationFunctionExpr {
        public AVG() {
            super("avg");
        }
    }

    public static class MAX extends AggregationFunctionExpr {
        public MAX() {
            super("max");
        }

        @Override
        public int getReturnDataType() {
            // The return type follows the argument rather than the fixed code 2.
            return getSubExprs()[0].getReturnDataType();
        }

        @Override
        protected void checkSubExprsDataType(IExpr[] subExpr) throws ParserException {
            // Replaces the inherited code-2 compatibility test with a strict match against code 1.
            checkSubExprsStrictlyMatch(subExpr, new int[][]{{1}});
        }
    }

    public static class MIN extends AggregationFunctionExpr {
        public MIN() {
            super("min");
        }
    }

    public static class COUNT extends AggregationFunctionExpr {
        public COUNT(String name) {
            super(name);
        }

        public COUNT() {
            super("count");
        }

        @Override
        protected void checkSubExprsDataType(IExpr[] subExpr) throws ParserException {
            checkSubExprsStrictlyMatch(subExpr, new int[][]{{1}});
        }
    }

    /**
     * Inherits COUNT's strict argument check and the fixed return type 2; only the function name
     * differs.
     */
    public static class COUNTD extends AggregationFunctionExpr.COUNT {
        public COUNTD() {
            super("countd");
        }
    }

    public static class MEDIAN extends AggregationFunctionExpr {
        public MEDIAN() {
            super("median");
        }
    }

    public static class PROPERTIES extends AggregationFunctionExpr {
        public PROPERTIES() {
            super("properties");
        }

        @Override
        public int getReturnDataType() {
            // The return type mirrors the argument, and any argument type is accepted as long as
            // there is exactly one.
            return getSubExprs()[0].getReturnDataType();
        }

        @Override
        protected void checkSubExprsDataType(IExpr[] subExpr) throws ParserException {
            if (subExpr.length != 1)
                throw exUnmatchedParamCount(this);
        }
    }
}
