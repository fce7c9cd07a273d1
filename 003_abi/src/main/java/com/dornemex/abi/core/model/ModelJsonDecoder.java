/*
 * Decodes model JSON into domain objects through one shared parser. Custom decoders on that parser
 * pick a concrete class wherever an abstract or interface type is declared. The static block
 * registers every decoder before any decode call can run. decodeForExecuting adds one step: it
 * runs execution preparation on the decoded meta, model and preferences.
 */
package com.dornemex.abi.core.model;

import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.preferences.SquarePreperences;
import com.dornemex.abi.core.model.meta.view.AbstractViewItem;
import com.dornemex.abi.util.JsonUtil;

public class ModelJsonDecoder {

  private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();

  static {
    // Each registration maps a declared abstract type to the decoder that the parser uses wherever
    // that type appears.
    customJsonParser.addCustomDecoder(AbstractViewItem.class, new AbstractViewItem.JsonDecoder());
    customJsonParser.addCustomDecoder(IQingModel.class, new QingModelJsonDecoder());
    customJsonParser.addCustomDecoder(IPreferences.class, new PreferencesJsonDecoder());
    customJsonParser.addCustomDecoder(AbstractAnalyticalFilter.class, new AbstractAnalyticalFilter.JsonDecoder());
    customJsonParser.addCustomDecoder(AbstractChart.class, new AbstractChart.JsonDecoder());
    customJsonParser.addCustomDecoder(AbstractChartProperty.class, new AbstractChartProperty.JsonDecoder());
    customJsonParser.addCustomDecoder(BriefOutputDefinition.AbstractPicker.class, new BriefOutputDefinition.JsonDecoder());
    customJsonParser.addCustomDecoder(WarningRuleDefinition.AbstractCondition.class, new WarningRuleDefinition.JsonDecoder());
    customJsonParser.addCustomDecoder(CustomPalette.AbstractGradientModel.class, new CustomPalette.AbstractGradientModel.JsonDecoder());
  }
  
  public static <T> T decode(String jsonString, Class<T> clz) {
    return JsonUtil.decodeFromString(customJsonParser, jsonString, clz);
  }
  
  public static ModelBook decode(String jsonString) {
    ModelBook mb = JsonUtil.decodeFromString(customJsonParser, jsonString, ModelBook.class);
    return mb;
  }

  public static ExecutingModelWrapper decodeForExecuting(String jsonString) {
    ExecutingModelWrapper mw = JsonUtil.decodeFromString(customJsonParser, jsonString, ExecutingModelWrapper.class);
    // Preparation runs right after parsing, so callers get a wrapper that is ready to execute.
    // Preferences reach this call as null when their JSON matched no known marker.
    ModelBook.ModelPage.prepareForExecuting(mw.getMeta(), mw.getModel(), mw.getPreferences());
    return mw;
  }
  
  private static class QingModelJsonDecoder extends JsonUtil.AbstractJsonDecoder<IQingModel> {

    @Override
    protected IQingModel decode(Json json) {
      // A marker attribute chooses the concrete model: "chart" means SquareModel, and otherwise
      // "chartType" means AnalyticalModel. When both attributes are present, the square model
      // wins.
      if (json.hasAttr("chart")) {
        return fromJson(json, SquareModel.class);
      } else if (json.hasAttr("chartType")) {
        return fromJson(json, AnalyticalModel.class);
      } else {
        // A model object with neither marker makes the whole decode fail instead of yielding null.
        throw new RuntimeException("Unknown IQingModel.");
      }
    }
    
  }
  
  private static class PreferencesJsonDecoder extends JsonUtil.AbstractJsonDecoder<IPreferences> {

    @Override
    protected IPreferences decode(Json json) {
      // Any of the four analytical markers selects AnalyticalPreferences, and they are checked
      // before previewSetup, so JSON that carries both kinds decodes as analytical.
      if (json.hasAttr("designerStatus") || json.hasAttr("exhibitionStatus") || json.hasAttr("chartConfig") || json.hasAttr("exportSetting")) {
        return fromJson(json, AnalyticalPreferences.class);
      } else if (json.hasAttr("previewSetup")) {
        return fromJson(json, SquarePreperences.class);
      } else {
        // Unrecognized preferences decode to null instead of failing, unlike the model decoder
        // above.
        return null;
      }
    }
    
  }
}
