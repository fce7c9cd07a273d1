/*
 * Script functions for grid and table charts. Seven conditional setters share one body. When the
 * third argument is true, they evaluate a style key and a value and ask the context for the host
 * bound to the calling function. They then copy the host's current style or start a new one, set
 * the key, store the result and write the new style index back to the host. GetValue takes its
 * value from the context and records the type code of that value, so getReturnDataType reflects
 * the most recent execution.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.flattening.common.StyleStorage;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;

class GridFunctions {
  
  private static abstract class ConditionStyleSetter extends AbstractFunctionExpr {
    
    /**
     * Type codes follow the mapping in confirmDataType: a string key, a value at code 0 and a
     * boolean condition.
     */
    private static int[] PARAMS = new int[] {
      1,            /* 样式项 */
      0,            /* 样式值 */
      6 };          /* 应用条件 */

    protected ConditionStyleSetter(String name) {
      super(name);
    }
    
    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
      checkSubExprsCommonImpl(subExprs, PARAMS);
    }

    /**
     * 返回 true 表明参数有效并完成了附加。
     */
    @Override
    public int getReturnDataType() {
      return 6;
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
      // The condition is evaluated first, so when it is false the key and value expressions are
      // never evaluated and FALSE is returned.
      boolean condition = getBooleanValue(getParams()[2], ctx);
      if (condition) {
        String key = getStringValue(getParams()[0], ctx);
        Object value = getParams()[1].execute(ctx);
        
        // Throws ClassCastException unless the context implements
        // IGridConditionStyleExecuteContext and the host it returns is a
        // GridChartModel.IScriptHost.
        IGridConditionStyleExecuteContext myCtx = (IGridConditionStyleExecuteContext)ctx;
        GridChartModel.IScriptHost host = (GridChartModel.IScriptHost)myCtx.getHost(this);
        // A null host leaves storage untouched and makes the call return FALSE.
        if (host != null) {
          StyleStorage styleStorage = myCtx.getStyleStorage();
          Style style = styleStorage.access(host.getStyleIndex());
          // Setting the key on a copy leaves the style already held in storage unchanged. The
          // modified copy is stored under whatever index store returns.
          style = (style == null) ? new Style() : style.copy();
          style.set(key, value);

          host.setStyleIndex(styleStorage.store(style));
          return Boolean.TRUE;
        }
      }
      
      return Boolean.FALSE;
    }
  }
  
  public static class SetColumn extends ConditionStyleSetter {
    public SetColumn() {
      super("SetColumn");
    }
  }
  
  public static class SetRow extends ConditionStyleSetter {
    public SetRow() {
      super("SetRow");
    }
  }
  
  public static class SetHeadRow extends ConditionStyleSetter {
    public SetHeadRow() {
      super("SetHeadRow");
    }
  }
  
  public static class SetFootRow extends ConditionStyleSetter {
    public SetFootRow() {
      super("SetFootRow");
    }
  }

  public static class SetCell extends ConditionStyleSetter {
    public SetCell() {
      super("SetCell");
    }
  }
  
  public static class SetHeadCell extends ConditionStyleSetter {
    public SetHeadCell() {
      super("SetHeadCell");
    }
  }
  
  public static class SetFootCell extends ConditionStyleSetter {
    public SetFootCell() {
      super("SetFootCell");
    }
  }
  
  public static class GetValue extends AbstractAssistedExecutableFunction {

    /**
     * -1 means execute has not run yet, and getReturnDataType reports 0 until then. The field is
     * per instance and is overwritten by each execution.
     */
    private int _confirmedDataType = -1;
    
    public GetValue() {
      super("GetValue");
    }

    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
      int[] expecteds = new int[] { 1 };
      checkSubExprsCommonImpl(subExprs, expecteds);
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
      Object result = super.execute(ctx);
      
      // For example, a result of 12.5 gives 2, a Date gives 3 and null gives 0.
      _confirmedDataType = confirmDataType(result);
      
      return result;
    }

    @Override
    public int getReturnDataType() {
      return _confirmedDataType >= 0 ? _confirmedDataType : 0;
    }
  }
}
