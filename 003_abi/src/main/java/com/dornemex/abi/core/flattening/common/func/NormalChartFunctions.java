/*
 * Script functions for ordinary charts. Each inherits execute from
 * AbstractAssistedExecutableFunction, so its result comes from the execute context, and only
 * declares the argument types and return type it accepts. GetMeasure takes one or two numbers and
 * returns a number. AddGuideline takes a boolean and SetColor takes a string and a boolean, and
 * both return a boolean.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;

class NormalChartFunctions {
  
  public static class GetMeasure extends AbstractAssistedExecutableFunction {
    public GetMeasure() {
      super("GetMeasure");
    }

    protected void checkSubExprsDataType(IExpr[] exprs) throws ParserException {
      checkSubExprsCommonImpl(exprs, new int[] { 2 }, new int[] { 2, 2 });
    }

    @Override
    public int getReturnDataType() {
      return 2;
    }
  }
  
  public static class AddGuideline extends AbstractAssistedExecutableFunction {
    public AddGuideline() {
      super("AddGuideline");
    }

    protected void checkSubExprsDataType(IExpr[] exprs) throws ParserException {
      checkSubExprsCommonImpl(exprs, new int[] { 6 });
    }

    @Override
    public int getReturnDataType() {
      return 6;
    }
  }
 
  public static class SetColor extends AbstractAssistedExecutableFunction {
    public SetColor() {
      super("SetColor");
    }

    protected void checkSubExprsDataType(IExpr[] exprs) throws ParserException {
      checkSubExprsCommonImpl(exprs, new int[] { 1, 6 });
    }

    @Override
    public int getReturnDataType() {
      return 6;
    }
  }
}
