/*
 * Supplies the visitor, SQL templates and field lookup that DslFieldExprVisitor reads during
 * conversion. The i18n context defaults to the current user's context.
 */
package com.dornemex.abi.query.dsl.converter.exp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLTemplates;

public interface ExprConverter {

  DslFieldExprVisitor getDslFieldExprVisitor();

  SQLTemplates getSqlTemplates();

  Expression<?> getFieldExpression(RefExpr refExpr);

  default II18nContext getI18nContext() {
    return UserContext.getCurrent().getIi18nContext();
  }
}
