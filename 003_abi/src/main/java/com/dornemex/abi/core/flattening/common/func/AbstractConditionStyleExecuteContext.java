/*
 * Execute-context base that answers Param expressions from the parameters of a model.
 * setParamSource has to be called before the first Param lookup, because that lookup copies every
 * model parameter name and value into a map. Later lookups read only that map, so a later call to
 * setParamSource or a later change to the model's parameters does not change the values it
 * returns. attemptToGetValue answers Param expressions and returns null for any other expression.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.func.Param;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.param.Parameters;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConditionStyleExecuteContext extends AbstractExecuteContext {

  private IQingModel _model;
  private Map<String, String> _paramValues;
  
  public void setParamSource(IQingModel model) {
    _model = model;
  }
  
  private String getParamValue(String parameterName) {
    if (_paramValues == null) {
      _paramValues = new HashMap<String, String>(_model.getParameters().getItemCount());
      
      int c = _model.getParameters().getItemCount();
      for (int i = 0; i < c; i++) {
        Parameters.Parameter param = _model.getParameters().getItem(i);
        // With duplicate parameter names, the later item's value replaces the earlier one.
        _paramValues.put(param.getName(), param.getValue());
      }
    }
    
    return _paramValues.get(parameterName);
  }

  protected final Object attemptToGetValue(IExpr expr) throws ExecuteException {
    if (expr instanceof Param) {
      Param paramExpr = (Param)expr;
      IExpr nameExpr = paramExpr.getParameterNameExpr();
      // The name expression has to evaluate to a String, or the cast throws ClassCastException.
      String parameterName = (String)nameExpr.execute(this);
      
      String parameterValue = getParamValue(parameterName);
      // The default expression is used only when the lookup yields null, meaning an unknown name
      // or a stored null value.
      if (parameterValue == null && paramExpr.hasDefaultValue()) {
        IExpr defaultValueExpr = paramExpr.getDefaultValueExpr();
        String defaultValue = (String)defaultValueExpr.execute(this);
        parameterValue = defaultValue;
      }
      
      return parameterValue;
    }
    
    // A null result is the same for a non-Param expression and for a Param with no value and no
    // default.
    return null;
  }
}
