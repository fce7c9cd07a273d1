/*
 * Base model for a chart: it holds the chart type, an optional roll field set, an extension
 * property object and a list of conditional style cards, and subclasses supply their own fields
 * and property factory. The final toXml and fromXml handle the Property, Roll and
 * ConditionalStyleCards nodes and hand everything else to toXmlImpl and fromXmlImpl. Conditional
 * style cards can sit on the chart or on its property object; every read for persistence or copy
 * goes through one resolver that prefers the chart's non-empty list. Static visitor factories
 * collect dimension and measure fields while a subclass walks them in visitAllFields.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图形对象
 * 
 */
public abstract class AbstractChart {
	/** 图形类型，表示本对象的实际类型 */
	private SquareChartType chartType;
	
	/**
	 * Written and read only when isRollSupported returns true; visitEachField walks its fields
	 * before the chart's own.
	 */
	private RollFieldSet roll;
	
	/** 扩展属性对象 */
	private AbstractChartProperty chartProperty;

	/**
	 * 条件样式卡片列表（持久化：顶层 ConditionalStyleCards）。
	 */
	private List<ConditionalStyleCard> conditionalStyleCards;
	
	public AbstractChart(SquareChartType chartType) {
		this.chartType = chartType;
	}
	
	public final SquareChartType getChartType() {
		return chartType;
	}

	public final RollFieldSet getRoll() {
		return roll;
	}

	public final AbstractChartProperty getChartProperty() {
		return chartProperty;
	}
	
	public final void setChartProperty(AbstractChartProperty chartProperty) {
		this.chartProperty = chartProperty;
	}

	/** 当前图的条件样式卡片列表 */
	public List<ConditionalStyleCard> getConditionalStyleCards() {
		// Returns the resolved list, not necessarily the field: if the chart list was set empty
		// and the property holds two cards, those two are returned.
		return resolveConditionalStyleCardsForPersistence();
	}

	/**
	 * 设置条件样式卡片列表
	 */
	public void setConditionalStyleCards(List<ConditionalStyleCard> conditionalStyleCards) {
		this.conditionalStyleCards = conditionalStyleCards;
	}

	/**
	 * 解析运行时条件样式卡片列表，供持久化使用（Xml / JSON）：
	 * 优先使用图字段，
	 * 为空时再回退到属性对象的卡片列表。
	 */
	private List<ConditionalStyleCard> resolveConditionalStyleCardsForPersistence() {
		// A non-empty chart-level list wins over anything the property holds.
		if (conditionalStyleCards != null && !conditionalStyleCards.isEmpty()) {
			return conditionalStyleCards;
		}
		if (chartProperty != null) {
			List<ConditionalStyleCard> fromProp = chartProperty.getConditionalStyleCards();
			if (fromProp != null && !fromProp.isEmpty()) {
				return fromProp;
			}
		}
		// Reached only when both lists are null or empty, so the caller gets the chart field as it
		// stands.
		return conditionalStyleCards;
	}

	/** 创建图形扩展属性对象实例的工厂方法 */
	protected abstract AbstractChartProperty createChartPropertyInstance();

	/** 本图是否支持 Roll 字段 */
	protected boolean isRollSupported() {
		// 默认不支持
		return false;
	}
	
	/** 本图的外部引用 */
	protected List<OutsideReference> getOutsideReferences() {
		// 默认无外部引用
		return null;
	}
	
	/**
	 * Output order is Property, Roll, subclass nodes, then ConditionalStyleCards.
	 */
	public final void toXml(IXmlElement node) {
		if (chartProperty != null) {
			IXmlElement nodeChartProperty = XmlUtil.createNode("Property");
			chartProperty.toXml(nodeChartProperty);
			node.addChild(nodeChartProperty);
		}
		
		if (isRollSupported() && roll != null) {
			IXmlElement nodeRoll = XmlUtil.createNode("Roll");
			roll.toXml(nodeRoll);
			node.addChild(nodeRoll);
		}
		
		toXmlImpl(node);
		writeConditionalStyleCardsToXml(node);
	}
	
	public final void fromXml(IXmlElement node) throws PersistentModelParseException {
		// The property is replaced by a new instance from the subclass factory even when no
		// Property node exists, discarding any earlier property.
		chartProperty = createChartPropertyInstance();
		IXmlElement nodeChartProperty = XmlUtil.getChild(node, "Property");
		if (nodeChartProperty != null)
			chartProperty.fromXml(nodeChartProperty);

		IXmlElement nodeRoll = XmlUtil.getChild(node, "Roll");
		// A Roll node is ignored on charts that don't support roll, and roll keeps its previous
		// value when the node is missing.
		if (isRollSupported() && nodeRoll != null) {
			roll = new RollFieldSet();
			roll.fromXml(nodeRoll);
		}

		fromXmlImpl(node);
		// Cards are read last so the chart-level list can be pushed over the cards the property
		// parsed from its own node.
		readConditionalStyleCardsFromXml(node);
	}
	
	protected abstract void toXmlImpl(IXmlElement node);
	
	protected abstract void fromXmlImpl(IXmlElement node) throws PersistentModelParseException;
	
	public final AbstractChart copy() {
		// copyImpl builds the subclass instance and its own fields; the base fields below are
		// filled in afterwards on that instance.
		AbstractChart inst = copyImpl();
		inst.roll = roll == null ? null : roll.copy();
		// The property object is duplicated for the copy.
		inst.chartProperty = copyChartProperty(inst);
		// Uses the resolved list, so cards held only by the property also land on the copy's
		// chart-level list; each card is copied and null entries stay null.
		List<ConditionalStyleCard> resolved = resolveConditionalStyleCardsForPersistence();
		if(resolved != null && !resolved.isEmpty()) {
			inst.conditionalStyleCards = new ArrayList<ConditionalStyleCard>(resolved.size());
			for(ConditionalStyleCard card : resolved) {
				inst.conditionalStyleCards.add(card == null ? null : card.copy());
			}
		}
		return inst;
	}

	protected abstract AbstractChart copyImpl();

	/**
	 * Deep-copies the property by writing it to a Property node and parsing that node into a fresh
	 * instance, then re-attaches the values the XML does not carry.
	 */
	private AbstractChartProperty copyChartProperty(AbstractChart inst) {
		if (chartProperty == null)
			return null;
		try {
			IXmlElement node = XmlUtil.createNode("Property");
			chartProperty.toXml(node);
			AbstractChartProperty prop = inst.createChartPropertyInstance();
			prop.fromXml(node);
			// The parsed style scripts are not stored in XML; the copy runs with the same ones.
			prop.setStyleExprs(chartProperty.getStyleExprs());
			// Nor are a table's header sort and filter, which come with the request.
			if (prop instanceof TableChartProperty) {
				((TableChartProperty) prop).setHeaderSortConfig(((TableChartProperty) chartProperty).getHeaderSortConfig());
				((TableChartProperty) prop).setHeaderFilterConfig(((TableChartProperty) chartProperty).getHeaderFilterConfig());
			}
			// The property's own cards are copied separately from the chart-level ones, so neither
			// list in the copy shares card objects with the original.
			List<ConditionalStyleCard> cards = chartProperty.getConditionalStyleCards();
			if (cards != null) {
				List<ConditionalStyleCard> copy = new ArrayList<ConditionalStyleCard>(cards.size());
				for (ConditionalStyleCard c : cards) {
					copy.add(c == null ? null : c.copy());
				}
				prop.setConditionalStyleCards(copy);
			}
			return prop;
		} catch (Exception ex) {
			LogUtil.error("Failed to copy chart property", ex);
			return chartProperty;
		}
	}

	/**
	 * Limit Integer.MAX_VALUE means the searcher never asks to stop; only visitAllFields is
	 * walked, so roll fields are not included.
	 */
	public final List<AnalyticalField> searchAllDimensions() {
		List<AnalyticalField> collector = new ArrayList<AnalyticalField>();
		AbstractFieldVisitor visitor = createDimensionSearcher(collector, Integer.MAX_VALUE);
		visitAllFields(visitor);
		return collector;
	}

	/**
	 * Two passes over the same fields put every non-property measure before every property measure
	 * in the result.
	 */
	public final List<AnalyticalField> searchAllMeasures() {
		List<AnalyticalField> collector = new ArrayList<AnalyticalField>();
		// 搜索指标
		AbstractFieldVisitor visitor1 = createMeasureSearcher(collector, Integer.MAX_VALUE);
		visitAllFields(visitor1);
		// 搜索附加字段
		AbstractFieldVisitor visitor2 = createPropertySearcher(collector, Integer.MAX_VALUE);
		visitAllFields(visitor2);
		
		return collector;
	}
	
	/**
	 * 遍历本图所有字段
	 * 
	 * @param visitor
	 */
	public abstract void visitAllFields(AbstractFieldVisitor visitor);

	/**
	 * 遍历本图所有字段，若存在 Roll 字段则优先遍历
	 * 
	 * @param visitor
	 */
	public void visitEachField(AbstractFieldVisitor visitor) {
		// A true result from any roll field ends the whole walk, and visitAllFields is then never
		// called.
		boolean isBreak = false;
		if (roll != null) {
			for (int i = 0; i < roll.getFieldCount(); ++i) {
				isBreak = visitor.visit(roll.getField(i));
				if (isBreak)
					break;
			}
		}
		
		if (!isBreak)
			visitAllFields(visitor);
	}
	
	/**
	 * visit(FieldSet) returns nothing, so a stop request only ends the loop over that one set; a
	 * caller visiting several sets moves on to the next.
	 */
	public static abstract class AbstractFieldVisitor {
		/**
		 * 访问一个字段，返回true表示结束遍历。
		 * 
		 * @param field
		 * @return
		 */
		public abstract boolean visit(AnalyticalField field);
		
		public final void visit(FieldSet fieldSet) {
			if (fieldSet != null) {
				int c = fieldSet.getFieldCount();
				for (int i = 0; i < c; ++i) {
					boolean isBreak = visit(fieldSet.getField(i));
					if (isBreak)
						break;
				}
			}
		}
	}
	
	/**
	 * Collects dimension fields until the list reaches limitedLength; with a limit of 2, adding
	 * the second match makes the size 2 and the visit returns true to stop.
	 */
	public static AbstractFieldVisitor createDimensionSearcher(final List<AnalyticalField> collector, final int limitedLength) {
		AbstractFieldVisitor visitor = new AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				boolean isBreak = false;
				if (isValidDimensionField(field)) {
					collector.add(field);
					isBreak = collector.size() >= limitedLength;
				}
				return isBreak;
			}
		};
		return visitor;
	}
	
	public static AbstractFieldVisitor createMeasureSearcher(final List<AnalyticalField> collector, final int limitedLength) {
		AbstractFieldVisitor visitor = new AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				boolean isBreak = false;
				// Property fields are excluded here and gathered separately by
				// createPropertySearcher.
				if (isValidkMeasureField(field) && !field.isProperty()) {
					collector.add(field);
					isBreak = collector.size() >= limitedLength;
				}
				return isBreak;
			}
		};
		return visitor;
	}
	
	private static AbstractFieldVisitor createPropertySearcher(final List<AnalyticalField> collector, final int limitedLength) {
		AbstractFieldVisitor visitor = new AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				boolean isBreak = false;
				if (isValidkMeasureField(field) && field.isProperty()) {
					collector.add(field);
					isBreak = collector.size() >= limitedLength;
				}
				return isBreak;
			}
		};
		return visitor;
	}
	
	public static AbstractFieldVisitor createDimensionOrMeasureSearcher(final List<AnalyticalField> collector, final int limitedLength) {
		AbstractFieldVisitor visitor = new AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				boolean isBreak = false;
				// A field passing both checks is added once, since the or-condition yields a
				// single add.
				if (isValidDimensionField(field) || isValidkMeasureField(field)) {
					collector.add(field);
					isBreak = collector.size() >= limitedLength;
				}
				return isBreak;
			}
		};
		return visitor;
	}
	
	/**
	 * A calculated dimension is rejected when its calculation is not valid or when its formula
	 * aggregation status is relative aggregation.
	 */
	private static boolean isValidDimensionField(AnalyticalField field) {
		if (!field.isDimension())
			return false;
			
		MetaField mf = field.getMetaField();
		if (mf.isCalculation()) {
			// 计算字段不能无法识别
			if (!mf.isValidCalculation())
				return false;
			else if (MetaField.FormulaAggStatus.isRelativeAggregation(mf.getFormulaAggStatus()))
				// 相对聚合不是有效的维度
				return false;
		}
		return true;
	}
	
	private static boolean isValidkMeasureField(AnalyticalField field) {
		if (!field.isMeasure())
			return false;

		// Plain measures always pass; calculated measures pass only with a valid calculation.
		MetaField mf = field.getMetaField();
		// 计算字段不能是无法识别
		return !mf.isCalculation() || mf.isValidCalculation();
	}

	/**
	 * json解码器
	 */
	public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractChart> {
		@Override
		protected AbstractChart decode(Json json) {
			// The chartType attribute must be a name SquareChartType.valueOf accepts; its chart
			// class selects the concrete subclass for fromJson.
			String name = json.getAttrValue("chartType");
			SquareChartType chartType = SquareChartType.valueOf(name);
			return fromJson(json, chartType.getChartClass());
		}
	}
	
	// ============ 条件样式持久化 ============

	private void writeConditionalStyleCardsToXml(IXmlElement node) {
		// The resolved list is stored as one JSON string inside CDATA; nothing is written when it
		// is empty.
		List<ConditionalStyleCard> resolved = resolveConditionalStyleCardsForPersistence();
		if(resolved == null || resolved.isEmpty())
			return;

		// ConditionalStyleCards 作为图对象顶层节点写入自身 XML，与 Property、Roll 同级。
		IXmlElement holder = XmlUtil.createNode("ConditionalStyleCards");
		holder.addCData(JsonUtil.encodeToString(resolved));
		node.addChild(holder);
	}

	private void readConditionalStyleCardsFromXml(IXmlElement node) {
		IXmlElement holder = XmlUtil.getChild(node, "ConditionalStyleCards");
		if(holder == null)
			return;
		// Missing or empty text leaves conditionalStyleCards untouched.
		String text = holder.getText();
		if(text == null || text.isEmpty())
			return;
		try {
			conditionalStyleCards = JsonUtil.decodeFromStringToList(text.trim(), ConditionalStyleCard.class);
			// 用 chart 级别的卡片覆盖属性对象中的卡片
			pushConditionalStyleCardsToChartProperty();
		} catch(RuntimeException ex) {
			LogUtil.error("Failed to parse ConditionalStyleCards from XML", ex);
			conditionalStyleCards = null;
		}
	}

	/**
	 * 将当前图设置的条件样式卡片的副本推送到 chartProperty。
	 */
	private void pushConditionalStyleCardsToChartProperty() {
		// Copies are pushed so the chart and its property never share card objects; an empty or
		// null list leaves the property's cards as they are.
		if(chartProperty != null && conditionalStyleCards != null && !conditionalStyleCards.isEmpty()) {
			List<ConditionalStyleCard> copy = new ArrayList<ConditionalStyleCard>(conditionalStyleCards.size());
			for(ConditionalStyleCard c : conditionalStyleCards) {
				copy.add(c == null ? null : c.copy());
			}
			chartProperty.setConditionalStyleCards(copy);
		}
	}
}
