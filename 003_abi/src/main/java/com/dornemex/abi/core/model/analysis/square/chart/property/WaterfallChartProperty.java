/*
 * Holds a waterfall chart's ordering, top-N, total and y-axis settings as nullable fields.
 * toXmlMore and fromXmlMore save and restore them one attribute each, in the same order. The
 * getters turn unset flags into false and unset counts into -1, so callers always get a concrete
 * value. Only the y-axis unit text and format go into the render map; the ordering and top-N
 * settings are reached through the getters.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * 瀑布图属性
 */
public class WaterfallChartProperty  extends AbstractChartProperty {

	private Boolean sortByName;
	private Boolean negativeAhead;
	private Boolean negativeAsc;
	private Boolean positiveAsc;
	private Integer negativeTopN;
	private Integer positiveTopN;
	private Boolean withoutTotal;
	private Boolean startFromStage;
	private String yUnitText;
	private String yFormat;
	
	/**
	 * 是否按名称排序
	 * @return
	 */
	public boolean isSortByName() {
		// Null, from a missing attribute, reads as false. The same rule holds for every boolean
		// getter below.
		return sortByName != null && sortByName;
	}

	/**
	 * 是否将负数排在前面
	 * 默认正数排在前面
	 * @return
	 */
	public boolean isNegativeAhead() {
		return negativeAhead != null && negativeAhead;
	}
	
	/**
	 * 是否升序排列负数
	 * @return
	 */
	public boolean isNegativeOrderAsc() {
		return negativeAsc != null && negativeAsc;
	}
	
	/**
	 * 是否升序排列正数
	 * @return
	 */
	public boolean isPositiveOrderAsc() {
		return positiveAsc != null && positiveAsc;
	}
	
	/**
	 * 负数取前几项
	 * @return
	 */
	public int getNegativeTopN() {
		// Returns -1 when unset. A stored value, zero included, comes back unchanged.
		return negativeTopN == null ? -1 : negativeTopN;
	}
	
	/**
	 * 正数取前几项
	 * @return
	 */
	public int getPositiveTopN() {
		return positiveTopN == null ? -1 : positiveTopN;
	}
	
	/**
	 * 是否隐藏总计阶
	 * @return
	 */
	public boolean isWithoutTotal() {
		return withoutTotal != null && withoutTotal;
	}
	
	/**
	 * 是否从0阶开始
	 * @return
	 */
	public boolean isStartFromStage() {
		return startFromStage != null && startFromStage;
	}
	
	/**
	 * Y轴单位文本
	 * @return
	 */
	public String getYUnitText() {
		return this.yUnitText;
	}
	
	/**
	 * Y轴格式化文本
	 * @return
	 */
	public String getYFormat() {
		return this.yFormat;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrBoolWhenExist(node, "sortByName", this.sortByName);
		XmlUtil.writeAttrBoolWhenExist(node, "negativeAhead", this.negativeAhead);
		XmlUtil.writeAttrBoolWhenExist(node, "negativeAsc", this.negativeAsc);
		XmlUtil.writeAttrBoolWhenExist(node, "positiveAsc", this.positiveAsc);
		
		XmlUtil.writeAttrIntWhenExist(node, "negativeTopN", this.negativeTopN);
		XmlUtil.writeAttrIntWhenExist(node, "positiveTopN", this.positiveTopN);
		XmlUtil.writeAttrBoolWhenExist(node, "withoutTotal", this.withoutTotal);
		XmlUtil.writeAttrBoolWhenExist(node, "startFromStage", this.startFromStage);
		XmlUtil.writeAttrWhenExist(node, "yUnitText", this.yUnitText);
		XmlUtil.writeAttrWhenExist(node, "yFormat", this.yFormat);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// Each field is read from the attribute of the same name that toXmlMore writes. Renaming
		// one side alone would lose the value on reload.
		this.sortByName = XmlUtil.readAttrBoolWhenExist(node, "sortByName");
		this.negativeAhead = XmlUtil.readAttrBoolWhenExist(node, "negativeAhead");
		this.negativeAsc = XmlUtil.readAttrBoolWhenExist(node, "negativeAsc");
		this.positiveAsc = XmlUtil.readAttrBoolWhenExist(node, "positiveAsc");
		
		this.negativeTopN = XmlUtil.readAttrIntWhenExist(node, "negativeTopN");
		this.positiveTopN = XmlUtil.readAttrIntWhenExist(node, "positiveTopN");
		this.withoutTotal = XmlUtil.readAttrBoolWhenExist(node, "withoutTotal");
		this.startFromStage = XmlUtil.readAttrBoolWhenExist(node, "startFromStage");
		this.yUnitText = XmlUtil.readAttrWhenExist(node, "yUnitText");
		this.yFormat = XmlUtil.readAttrWhenExist(node, "yFormat");
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<String, Object>();
		// The render map carries just these two values, which are null when their attributes were
		// absent.
		attr.put("yUnitText", this.getYUnitText());
		attr.put("yFormat", this.getYFormat());
		return attr;
	}

}
