/*
 * Pairs a square view with the resolved top-N data as a plain mutable holder; both fields stay
 * null until they are set.
 */
package com.dornemex.abi.core.model;

import com.dornemex.abi.core.model.exhibition.square.SquareView;

public class SquareResultWrapper {
  private SquareView squareView;
  private TopNResolved topNResolved;
  
  public void setSquareView(SquareView sv) {
    this.squareView = sv;
  }
  
  public SquareView getSquareView() {
    return this.squareView;
  }

  public TopNResolved getTopNResolved() {
    return topNResolved;
  }

  public void setTopNResolved(TopNResolved topNResolved) {
    this.topNResolved = topNResolved;
  }
  
}
