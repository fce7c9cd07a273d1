/*
 * Registers script functions into a FunctionProvider, grouped by the kind of chart that will run
 * them. registCommon adds the general string, date, logic, math and type-conversion functions
 * through inherited helpers. Each chart-specific method registers that chart's own functions and
 * then the Param function through registMore, so a provider prepared for any of these chart kinds
 * can resolve parameter references. Grid and table charts receive the same eight grid style
 * functions.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.funcimpl.AbstractFunctionRegister;
import com.dornemex.abi.core.engine.func.Param;

/**
 * 函数注册。
 */
public class FunctionRegister extends AbstractFunctionRegister {
  
  public static void registCommon(FunctionProvider functionProvider) {
    registAboutString(functionProvider);
    registAboutDate(functionProvider);
    registAboutLogic(functionProvider);
    registAboutMath(functionProvider);
    registAboutConvertType(functionProvider);
  }
  
  public static void registAboutGridChart(FunctionProvider functionProvider) {
    functionProvider.regist(new GridFunctions.SetColumn());
    functionProvider.regist(new GridFunctions.SetRow());
    functionProvider.regist(new GridFunctions.SetCell());
    functionProvider.regist(new GridFunctions.GetValue());
    functionProvider.regist(new GridFunctions.SetHeadRow());
    functionProvider.regist(new GridFunctions.SetFootRow());
    functionProvider.regist(new GridFunctions.SetHeadCell());
    functionProvider.regist(new GridFunctions.SetFootCell());
    // Param is registered at the end of every chart group, so calling two chart methods on one
    // provider registers it twice. Grid and KPI groups each contain a function named GetValue. The
    // effect of either depends on how regist handles a repeated name.
    registMore(functionProvider);
  }
  
  public static void registAboutNormalChart(FunctionProvider functionProvider) {
    functionProvider.regist(new NormalChartFunctions.AddGuideline());
    functionProvider.regist(new NormalChartFunctions.GetMeasure());
    functionProvider.regist(new NormalChartFunctions.SetColor());
    registMore(functionProvider);
  }
  
  public static void registAboutKpiChart(FunctionProvider functionProvider) {
    functionProvider.regist(new KpiChartFunctions.GetValue());
    functionProvider.regist(new KpiChartFunctions.SetCaption());
    functionProvider.regist(new KpiChartFunctions.SetPrimary());
    functionProvider.regist(new KpiChartFunctions.SetPrimaryNumber());
    functionProvider.regist(new KpiChartFunctions.SetSecondary());
    functionProvider.regist(new KpiChartFunctions.SetSecondaryNumber());
    registMore(functionProvider);
  }
  
  public static void registAboutTableChart(FunctionProvider functionProvider) {
    // Table charts reuse the grid function classes, so their scripts go through the same
    // IGridConditionStyleExecuteContext host lookup and style storage.
    functionProvider.regist(new GridFunctions.SetColumn());
    functionProvider.regist(new GridFunctions.SetRow());
    functionProvider.regist(new GridFunctions.SetCell());
    functionProvider.regist(new GridFunctions.GetValue());
    functionProvider.regist(new GridFunctions.SetHeadRow());
    functionProvider.regist(new GridFunctions.SetFootRow());
    functionProvider.regist(new GridFunctions.SetHeadCell());
    functionProvider.regist(new GridFunctions.SetFootCell());
    registMore(functionProvider);
  }
  
  private static void registMore(FunctionProvider functionProvider) {
    functionProvider.regist(new Param());
  }
}
