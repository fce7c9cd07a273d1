/*
 * Models a picture widget that points at its image through a ReferenceMap uid and stores scale and
 * alignment as XML attributes.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.IReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;

class Picture extends AbstractWidget implements IReference {
	private ReferenceMap ref;
	private String scale;
	private String horizontalAlign;
	private String verticalAlign;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.Picture;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// ref must be non-null here; it is created by fromXmlMore or supplied through setRef.
		XmlUtil.writeAttrWhenExist(node, "ref", this.ref.getUid());
		XmlUtil.writeAttrWhenExist(node, "scale", this.scale);
		XmlUtil.writeAttrWhenExist(node, "horizontalAlign", this.horizontalAlign);
		XmlUtil.writeAttrWhenExist(node, "verticalAlign", this.verticalAlign);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// A fresh ReferenceMap is built on each read, replacing any earlier reference.
		this.ref = new ReferenceMap();
		this.ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
		this.scale = XmlUtil.readAttrWhenExist(node, "scale");

		// When an align attribute is present it takes the place of horizontalAlign and
		// verticalAlign. Only the two codes below set alignment, and any other value leaves both
		// fields unchanged.
		String align = XmlUtil.readAttrWhenExist(node, "align");
		if (align != null) {
			if ("17".equals(align)) {
				this.horizontalAlign = "left";
				this.verticalAlign = "top";
			} else if ("34".equals(align)) {
				this.horizontalAlign = "center";
				this.verticalAlign = "middle";
			}
		} else {
			this.horizontalAlign = XmlUtil.readAttrWhenExist(node, "horizontalAlign");
			this.verticalAlign = XmlUtil.readAttrWhenExist(node, "verticalAlign");
		}
	}

	@Override
	public void setRef(ReferenceMap ref) {
		this.ref = ref;
	}

	@Override
	public ReferenceMap getRef() {
		return this.ref;
	}
}
