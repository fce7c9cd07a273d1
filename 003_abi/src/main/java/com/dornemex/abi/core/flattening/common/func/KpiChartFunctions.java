/*
 * Script functions for KPI charts. Each execute asks the execute context for the value keyed by
 * the function instance itself. GetValue returns a number and accepts either no argument or one
 * number. The setters return a boolean and take a string and a value, and SetSecondary also
 * accepts a third, numeric argument.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

class KpiChartFunctions {
  
  public static class GetValue extends AbstractFunctionExpr {

    /**
     * Alternative signatures passed to checkSubExprsCommonImpl: an empty argument list, or a
     * single number.
     */
    private static int[] PARAMS1 = new int[0];
    private static int[] PARAMS2 = new int[] { 2 };
    
    public GetValue() {
      super("GetValue");
    }
    
    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
      checkSubExprsCommonImpl(subExprs, PARAMS1, PARAMS2);
    }

    @Override
    public int getReturnDataType() {
      return 2;
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
      // Gives the same result as AbstractAssistedExecutableFunction.execute. This class extends
      // AbstractFunctionExpr directly, though, so the string and int parameter helpers are not
      // available here.
      return ctx.getValue(this);
    }
  }
  
  private static abstract class AbstractSetter extends AbstractAssistedExecutableFunction {
    
    /**
     * Protected so that SetSecondary can reuse it as the first of its two accepted signatures.
     */
    protected static final int[] PARAMS = new int[] { 1, 0 };

    protected AbstractSetter(String name) {
      super(name);
    }
    
    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
      checkSubExprsCommonImpl(subExprs, PARAMS);
    }

    @Override
    public int getReturnDataType() {
      return 6;
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
      // Same context lookup as the inherited execute: the result is whatever the context holds for
      // this instance.
      return ctx.getValue(this);
    }
  }
  
  public static class SetCaption extends AbstractSetter {
    public SetCaption() {
      super("SetCaption");
    }
  }
  
  public static class SetPrimary extends AbstractSetter {
    public SetPrimary() {
      super("SetPrimary");
    }
  }
  
  public static class SetPrimaryNumber extends AbstractSetter {
    public SetPrimaryNumber() {
      super("SetPrimaryNumber");
    }
  }
  
  public static class SetSecondary extends AbstractSetter {

    /**
     * The base signature followed by a third argument of type code 2, a number.
     */
    private static final int[] PARAMS2 = new int[] { 1, 0, 2 };
    
    public SetSecondary() {
      super("SetSecondary");
    }
    
    @Override
    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
      // Accepts either the two-argument or the three-argument form.
      checkSubExprsCommonImpl(subExprs, PARAMS, PARAMS2);
    }
  }
  
  public static class SetSecondaryNumber extends AbstractSetter {
    public SetSecondaryNumber() {
      super("SetSecondaryNumber");
    }
  }
}
