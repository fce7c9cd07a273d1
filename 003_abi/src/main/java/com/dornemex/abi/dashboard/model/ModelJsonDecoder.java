/*
 * Decodes dashboard JSON into model objects through one shared parser. The static block registers
 * a decoder for each polymorphic base type. Each decoder reads a type-name attribute, maps it to a
 * concrete class through that type's lookup, and lets fromJson fill an instance of that class.
 * Both decode methods use the same parser, so the generic one can decode any model fragment, not
 * only a whole DashboardModel.
 */
package com.dornemex.abi.dashboard.model;

import com.dornemex.abi.dashboard.model.affected.AffectedTargets;
import com.dornemex.abi.dashboard.model.cardborder.AbstractCardBorder;
import com.dornemex.abi.dashboard.model.filter.selected.AbstractDefaultSelected;
import com.dornemex.abi.dashboard.model.filter.selected.DefaultSelectedType;
import com.dornemex.abi.dashboard.model.filter.source.AbstractFilterSource;
import com.dornemex.abi.dashboard.model.filter.source.FilterSourceType;
import com.dornemex.abi.dashboard.model.slideshow.AbstractDurationMode;
import com.dornemex.abi.dashboard.model.slideshow.DurationType;
import com.dornemex.abi.dashboard.model.widget.AbstractWidget;
import com.dornemex.abi.dashboard.model.widget.WidgetTypeName;
import com.dornemex.abi.util.JsonUtil;

/**
 * 这是设计模版的模型解析器（从json到java Object）
 *
 */
public class ModelJsonDecoder {

	/**
	 * Built once in the static initializer and shared by every decode call.
	 */
	private static JsonUtil.CustomJsonParser customJsonParser;
	static {
		customJsonParser = new JsonUtil.CustomJsonParser();
		// Each registration ties an abstract base type to the decoder that picks its concrete
		// subclass at decode time.
		customJsonParser.addCustomDecoder(AbstractWidget.class,
				new WidgetJsonDecoder());
		customJsonParser.addCustomDecoder(AbstractFilterSource.class,
				new FilterSourceJsonDecoder());
		customJsonParser.addCustomDecoder(AbstractDefaultSelected.class,
				new DefaultSelectedJsonDecoder());
		customJsonParser.addCustomDecoder(AffectedTargets.AbstractTargetItem.class,
				new AffectedTargetItemDecoder());
		customJsonParser.addCustomDecoder(AbstractDurationMode.class,
				new DurationModeDecoder());
		customJsonParser.addCustomDecoder(AbstractCardBorder.class, new CardBorderJsonDecoder());
	}

	/**
	 * 将json对象进行解析加载为一个模型对象
	 *
	 * @param jsonString   json描述
	 * @return 解析得到的模型对象
	 */
	public static DashboardModel decode(String jsonString) {
		// Returns whatever JsonUtil.decodeFromString produces with the shared parser; this method
		// adds no handling of its own.
		return JsonUtil.decodeFromString(
				customJsonParser, jsonString, DashboardModel.class);
	}

	/**
	 * 将json对象解析加载成clz类的一个对象
	 *
	 * @param jsonString
	 *            json描述
	 * @return 解析得到的对象
	 */
	public static <T> T decode(String jsonString, Class<T> clz) {
		return JsonUtil.decodeFromString(
				customJsonParser, jsonString, clz);
	}

	private static class WidgetJsonDecoder
			extends JsonUtil.AbstractJsonDecoder<AbstractWidget> {

		@Override
		protected AbstractWidget decode(JsonUtil.AbstractJsonDecoder.Json json) {
			// Widgets are the only type keyed by the widgetType attribute; every other decoder
			// here reads type.
			String typeName = json.getAttrValue("widgetType");
			WidgetTypeName widgetTypeName = WidgetTypeName.fromJsonTypeName(
					typeName);
			// The concrete class comes only from WidgetTypeName's mapping for that name.
			AbstractWidget widget = fromJson(json,
					widgetTypeName.getWidgetClass());
			return widget;
		}
	}

	private static class FilterSourceJsonDecoder
			extends JsonUtil.AbstractJsonDecoder<AbstractFilterSource> {

		@Override
		protected AbstractFilterSource decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String typeName = json.getAttrValue("type");
			// The class is resolved through FilterSourceType's JSON type name.
			FilterSourceType type = FilterSourceType
					.fromJsonTypeName(typeName);
			AbstractFilterSource filterSource = fromJson(json,
					type.getFilterSourceClass());
			return filterSource;
		}
	}

	private static class DefaultSelectedJsonDecoder
			extends JsonUtil.AbstractJsonDecoder<AbstractDefaultSelected> {

		@Override
		protected AbstractDefaultSelected decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String typeName = json.getAttrValue("type");
			// The class is resolved through DefaultSelectedType's JSON type name.
			DefaultSelectedType type = DefaultSelectedType
					.fromJsonTypeName(typeName);
			AbstractDefaultSelected filterSource = fromJson(json,
					type.getDefaultSelectedClass());
			return filterSource;
		}
	}

	private static class AffectedTargetItemDecoder
			extends JsonUtil.AbstractJsonDecoder<AffectedTargets.AbstractTargetItem> {

		@Override
		protected AffectedTargets.AbstractTargetItem decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String typeName = json.getAttrValue("type");
			// The class is looked up through the static AffectedTargets.getClass rather than a
			// type enum.
			Class<? extends AffectedTargets.AbstractTargetItem> clazz = AffectedTargets.getClass(typeName);
			AffectedTargets.AbstractTargetItem item = fromJson(json, clazz);
			return item;
		}
	}

	private static class DurationModeDecoder
			extends JsonUtil.AbstractJsonDecoder<AbstractDurationMode> {

		@Override
		protected AbstractDurationMode decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String typeName = json.getAttrValue("type");
			// Duration types are matched by their persisted name through fromPersistance.
			DurationType type = DurationType.fromPersistance(typeName);
			AbstractDurationMode durationMode = fromJson(json,
					type.getDurationModeClass());
			return durationMode;
		}
	}

	private static class CardBorderJsonDecoder
			extends JsonUtil.AbstractJsonDecoder<AbstractCardBorder> {

		@Override
		protected AbstractCardBorder decode(JsonUtil.AbstractJsonDecoder.Json json) {
			String typeName = json.getAttrValue("type");
			// CardBorderType is nested in AbstractCardBorder, and its getCardLookClass supplies
			// the concrete class.
			AbstractCardBorder.CardBorderType type = AbstractCardBorder.CardBorderType.fromJsonTypeName(typeName);
			AbstractCardBorder cardBorder = fromJson(json, type.getCardLookClass());
			return cardBorder;
		}
	}
}
