/*
 * Base for script functions whose result is supplied by the execute context rather than computed
 * from their arguments: execute asks the context for the value keyed by the function instance
 * itself. Subclasses declare argument and return types, read arguments with the string and int
 * helpers, and can map a runtime value to a type code with confirmDataType.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;

/**
 * 辅助可执行函数基类。
 */
public abstract class AbstractAssistedExecutableFunction extends AbstractFunctionExpr {

  protected AbstractAssistedExecutableFunction(String name) {
    super(name);
  }

  @Override
  public Object execute(IExecuteContext ctx) throws ExecuteException {
    return ctx.getValue(this);
  }

  public String getStringParamValue(int paramIdx, IExecuteContext ctx) throws ExecuteException {
    // Indexes the parameter array directly, so an index at or past the argument count throws
    // ArrayIndexOutOfBoundsException.
    return getStringValue(getParams()[paramIdx], ctx);
  }

  public int getIntParamValue(int paramIdx, IExecuteContext ctx) throws ExecuteException {
    return getIntValue(getParams()[paramIdx], ctx);
  }

  /**
   * The data type code (see IExpr) of a computed value: 0 unknown (null), 1 string, 2 number,
   * 3 date-time, 6 boolean.
   */
  protected static int confirmDataType(Object value) {
    if (value instanceof String) {
      return 1;
    } else if (value instanceof Number) {
      return 2;
    } else if (value instanceof java.util.Calendar || value instanceof java.util.Date) {
      return 3;
    } else if (value instanceof Boolean) {
      return 6;
    }
    return 0;
  }
}
