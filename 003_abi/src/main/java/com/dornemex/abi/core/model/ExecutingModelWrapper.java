/*
 * Holds the meta, model and preferences that are decoded together from one JSON payload for
 * execution. The typed getters cast the stored model or preferences to a concrete analytical or
 * square class.
 */
package com.dornemex.abi.core.model;

import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;

public class ExecutingModelWrapper {
  private Meta meta;
  private IQingModel model;
  private IPreferences preferences;

  public Meta getMeta() {
    return meta;
  }
  
  public IQingModel getModel() {
    return model;
  }
  
  public IPreferences getPreferences() {
    return preferences;
  }
  
  /**
   * The cast throws ClassCastException when the decoded model is a SquareModel, so callers must
   * already know which kind of model they hold.
   */
  public AnalyticalModel getAnalyticalModel() {
    return (AnalyticalModel) model;
  }
  
  public AnalyticalPreferences getAnalyticalPreferences() {
    return (AnalyticalPreferences) preferences;
  }
  
  public SquareModel getSquareModel() {
    return (SquareModel) model;
  }
}
