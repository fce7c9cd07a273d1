/*
 * Carries an analytical result, made up of the table view and the filters' prepared and selected
 * values, and rebuilds it from JSON through its own parser. The static block registers decoders
 * for the abstract types found inside a result: prepared values, cells, chart models and chart
 * nodes.
 */
package com.dornemex.abi.core.model;

import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.cell.AbstractCell;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;

public class ResultWrapper {
  private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();

  static {
    // Cells are declared through the ICell interface, so this decoder is registered under that
    // interface and not under AbstractCell.
    customJsonParser.addCustomDecoder(AbstractPreparedValue.class, new AbstractPreparedValue.JsonDecoder());
    customJsonParser.addCustomDecoder(ICell.class, new AbstractCell.JsonDecoder());
    customJsonParser.addCustomDecoder(AbstractChartModel.class, new AbstractChartModel.JsonDecoder());
    customJsonParser.addCustomDecoder(AbstractNormalChartModel.INode.class, new AbstractNormalChartModel.INode.JsonDecoder());
  }

  private TableView tableView;
  private List<AbstractPreparedValue> filterPreparedValues;
  /**
   * Selected values are kept separate from prepared values, and neither setter copies the list it
   * receives.
   */
  private List<AbstractScopeLimitedSelectedValues> filterSelectedValues;

  /**
   * Java class initialization runs the static block before this static method executes, so the
   * decoders are always registered by the time decoding starts.
   */
  public static ResultWrapper decodeFromJsonString(String jsonString) {
    return JsonUtil.decodeFromString(customJsonParser, jsonString, ResultWrapper.class);
  }

  public void setTableView(TableView tv) {
    this.tableView = tv;
  }

  public TableView getTableView() {
    return tableView;
  }

  public void setFilterSelectedValues(List<AbstractScopeLimitedSelectedValues> filterSelectedValues) {
    this.filterSelectedValues = filterSelectedValues;
  }

  public void setFilterPreparedValues(List<AbstractPreparedValue> pvs) {
    this.filterPreparedValues = pvs;
  }

  public List<AbstractPreparedValue> getFilterPreparedValues() {
    return this.filterPreparedValues;
  }

  public List<AbstractScopeLimitedSelectedValues> getFilterSelectedValues() {
    return filterSelectedValues;
  }
}
