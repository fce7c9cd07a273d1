/*
 * Base for formatters that turn an expression tree into a value of type T. Both format overloads
 * and getValue funnel into formatNode, which subclasses implement, and top-level calls pass a null
 * parent.
 */
package com.dornemex.abi.query.api.common.exp.format;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.NumberExpr;
import com.dornemex.abi.common.grammar.expr.StringExpr;
import com.dornemex.abi.common.i18n.II18nContext;

/**
 * 表达式格式化抽象实现
 *
 * @param <T> 表达式格式化为何类型
 */
public abstract class AbstractExpressionFormatter<T> implements ExpressionFormatter<T> {

    @Override
    public T format(IExpr exp) throws ExecuteException {
        return format(exp, null);
    }

    @Override
    public T format(IExpr exp, IExpr pExp) throws ExecuteException {
        return formatNode(exp, pExp);
    }

    /**
     * 格式化子表达式
     * 此处不要判断pExp(parentExp)有效性了，参数中的parentExp是为了扩展，给具体的实现类更多的信息自己做判断。
     */
    public abstract T formatNode(IExpr exp, IExpr pExp) throws ExecuteException;

    public Object getValue(IExpr exp) throws ExecuteException {
        return format(exp, null);
    }

    public II18nContext getI18nContext() {
        // Returns null here; subclasses that need localized output override it.
        return null;
    }

    public boolean isConstExpr(IExpr expr) {
        // Only string and number literal nodes count as constants; any other node does not, even
        // one built from literals.
        return expr instanceof StringExpr || expr instanceof NumberExpr;
    }
}
