/*
 * Builds a WorkbenchModel from a JSON string with one shared parser that can create concrete
 * widgets. Wherever an AbstractWidget is expected, the nested decoder picks the subclass from the
 * node's widgetType attribute.
 */
package com.dornemex.abi.workbench.model;

import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.workbench.model.widget.AbstractWidget;
import com.dornemex.abi.workbench.model.widget.WidgetTypeName;

public class WorkbenchModelJsonDecoder
{
    static private final JsonUtil.CustomJsonParser customJsonParser;
    static {
        customJsonParser = new JsonUtil.CustomJsonParser();
        // This is registered once in the static initializer, so every decode call reuses the same
        // configured parser.
        customJsonParser.addCustomDecoder(AbstractWidget.class, new WidgetJsonDecoder());
    }

    public static WorkbenchModel decode(String jsonString)
    {
        return JsonUtil.decodeFromString(customJsonParser, jsonString, WorkbenchModel.class);
    }

    static private class WidgetJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractWidget>
    {
        @Override
        protected AbstractWidget decode(Json json)
        {
            // fromJsonTypeName maps the widgetType value to a WidgetTypeName, and fromJson then
            // fills an instance of that class from the same JSON node.
            String typeName = json.getAttrValue("widgetType");
            WidgetTypeName widgetTypeName = WidgetTypeName.fromJsonTypeName(typeName);
            return fromJson(json, widgetTypeName.getWidgetClass());
        }
    }
}
