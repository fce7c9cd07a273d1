/*
 * Supplies the grid style setters with the script host bound to a calling function and the style
 * storage that holds the shared styles.
 */
package com.dornemex.abi.core.flattening.common.func;

import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.core.flattening.common.StyleStorage;

public interface IGridConditionStyleExecuteContext {

  Object getHost(AbstractFunctionExpr scriptHostKey);
  
  StyleStorage getStyleStorage();
}
