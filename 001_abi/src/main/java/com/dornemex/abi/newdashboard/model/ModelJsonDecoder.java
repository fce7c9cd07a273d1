/*
 * Turns dashboard JSON into a DashboardModel through a shared parser. That parser decodes every
 * BaseComponent by its componentName rather than by the declared abstract type.
 */
package com.dornemex.abi.newdashboard.model;

import com.dornemex.abi.newdashboard.model.components.BaseComponent;
import com.dornemex.abi.newdashboard.model.components.ComponentFactory;
import com.dornemex.abi.util.JsonUtil;

/**
 * 仪表板模型的解析器（从json到java Object）
 */
public class ModelJsonDecoder {

	/**
	 * Components are abstract; each is decoded into the class that its componentName names.
	 */
	private static JsonUtil.CustomJsonParser customJsonParser;
	static {
		// Built once at class load and shared by every decode call.
		customJsonParser = new JsonUtil.CustomJsonParser();
		customJsonParser.addCustomDecoder(BaseComponent.class, new ComponentJsonDecoder());
	}

	public static DashboardModel decode(String jsonString) {
		return JsonUtil.decodeFromString(customJsonParser, jsonString, DashboardModel.class);
	}

	private static class ComponentJsonDecoder extends JsonUtil.AbstractJsonDecoder<BaseComponent> {

		@Override
		protected BaseComponent decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String componentName = json.getAttrValue("componentName");
			// ComponentFactory.createOrGeneric builds an instance only so its concrete class can
			// be read; fromJson then fills a new object of that class from the same JSON.
			return fromJson(json, ComponentFactory.createOrGeneric(componentName).getClass());
		}
	}
}
