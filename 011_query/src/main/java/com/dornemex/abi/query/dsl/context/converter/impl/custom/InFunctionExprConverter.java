/*
 * Translates in(value, member, ...) into a boolean expression comparing the first argument with
 * each later one. When QueryEngineUtils.getInMemberLimit() is zero or negative, the members are
 * expanded into equality tests joined by OR. Otherwise one member gives a plain equality and
 * several give a SQL IN list typed after the first argument.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.custom;

import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.BooleanOperation;
import com.querydsl.core.types.dsl.Expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InFunctionExprConverter extends AbstractExprConverter{

    @Override
    public String getFunctionName(){
        return "in";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] expressions, int[] dataTypes) {
        List<Expression<?>>  inArgs = new ArrayList<Expression<?>>(expressions.length-1);
        // The members are all expressions after index 0; in(x, 1, 2) gives the list [1, 2].
        inArgs.addAll(Arrays.asList(expressions).subList(1,expressions.length));
        // The limit is tested here only for its sign; the member count is not compared with it.
        if(QueryEngineUtils.getInMemberLimit() <= 0){
            // 成员上限不大于 0 时，展开为 OR 连接的等值比较
            return buildEqExpression(expressions[0], inArgs);
        }else{
            if(inArgs.size() == 1){
                return Expressions.booleanOperation(Ops.EQ,expressions[0],inArgs.get(0));
            }
            return Expressions.booleanOperation(Ops.IN,expressions[0],ExpressionUtils.list(expressions[0].getType(),inArgs));
        }
    }

    /**
     * Folds from the left: members 1, 2 and 3 give ((x = 1 OR x = 2) OR x = 3), and an empty list
     * leaves the result null.
     */
    private Expression<?> buildEqExpression(Expression<?> left,List<Expression<?>> inArgs){
        BooleanExpression resultExp = null;
        for(int i=0;i<inArgs.size();i++){
            BooleanOperation booleanExpression = Expressions.booleanOperation(Ops.EQ,left,inArgs.get(i));
            resultExp =  resultExp == null ? booleanExpression : resultExp.or(booleanExpression);
        }
        return resultExp;
    }
}
