/*
 * Supplies the progress-bar variant of the shared progress maker: reference lines come from the
 * ProgressBarProperty of the design chart model, and colors use the progress palette.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.chart.property.ProgressBarProperty;

import java.util.List;

class MakerForProgressBar extends AbstractProgressMaker {
  public MakerForProgressBar() {
    super();
  }

  private ProgressBarProperty getDesignProperty() {
    return (ProgressBarProperty) getModel().getChartModel().getChartProperty();
  }

  @Override
  protected List<Refline> getReflines() {
    return getDesignProperty().getReflines();
  }

  @Override
  protected Palette.PaletteType getPaletteType() {
    return Palette.PaletteType.PROGRESS;
  }
}
