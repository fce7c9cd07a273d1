/*
 * Handles PROPERTIES aggregation results, which may arrive as a List or as a JSON array string.
 * Each non-null element goes to the wrapped handler on its own and the results are collected into
 * a new list; any other value goes to the wrapped handler whole.
 */
package com.dornemex.abi.query.common.result.handler;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;

import java.util.ArrayList;
import java.util.List;

/**
 * 专门为了处理 PROPERTIES 函数做的，其返回的是一个集合
 */
public class PropertiesDataHandler extends DataHandlerDecorator{

    public PropertiesDataHandler(DataHandler delegate) {
        super(delegate);
    }

    public static boolean isPropertiesField(AbstractQueryField field) {
        IExpr expression = field.getExpression();
        return expression instanceof AggregationFunctionExpr.PROPERTIES;
    }

    @Override
    public Object handle(Object data) {
        if (data instanceof List) {
            return delegateElements((List<?>) data);
        }
        if (data instanceof CharSequence) {
            String str = data.toString().trim();
            // Only text that begins with [ and ends with ] after trimming is parsed as JSON, so
            // "[1, 2]" becomes a two-element list; any other string is handled as a single value.
            if (str.startsWith("[") && str.endsWith("]")) {
                List<Object> list = JSON.parseArray(str);
                return delegateElements(list);
            }
        }
        return delegate.handle(data);
    }

    private List<Object> delegateElements(List<?> list) {
        List<Object> result = new ArrayList<>(list.size());
        for (Object value : list) {
            // 注意：返回的集合不允许出现null元素
            if (value == null) {
                continue;
            }
            result.add(delegate.handle(value));
        }
        return result;
    }
}
