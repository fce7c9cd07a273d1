/*
 * Holds a topN count and an others flag, serialized to XML attributes and, through Gson's
 * SerializedName, to JSON keys of the same names.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property.sub;

import com.google.gson.annotations.SerializedName;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

public class TopNConfig {
	@SerializedName(value = "topN")
	private Integer	topN;
	@SerializedName(value = "others")
	private Boolean others;

	/**
	 * Returns -1 when topN is unset, so callers get a primitive int; for example null gives -1 and
	 * 5 gives 5.
	 */
	public int getTopN() {
		return this.topN == null ? -1 : this.topN;
	}

	public void setTopN(final Integer topN) {
		this.topN = topN;
	}

	public boolean isOthersAsAnItem() {
		return (this.others != null) && this.others;
	}

	public Boolean getOthers() {
		return this.others;
	}

	public void setOthers(final Boolean others) {
		this.others = others;
	}

	/**
	 * True only when neither field has been set; topN null with others false still counts as not
	 * empty.
	 */
	public boolean isEmpty() {
		return (this.topN == null) && (this.others == null);
	}

	public void toXml(final IXmlElement node) {
		XmlUtil.writeAttrIntWhenExist(node, "topN", this.topN);
		XmlUtil.writeAttrBoolWhenExist(node, "others", this.others);
	}

	public void fromXml(final IXmlElement node) throws PersistentModelParseException {
		this.topN = XmlUtil.readAttrIntWhenExist(node, "topN");
		this.others = XmlUtil.readAttrBoolWhenExist(node, "others");
	}
}
