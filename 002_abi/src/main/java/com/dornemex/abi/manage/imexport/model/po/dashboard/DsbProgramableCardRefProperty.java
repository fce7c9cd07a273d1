/*
 * Serializes a programmable card reference as a "Data" root with a version attribute and one
 * "programablecard" child carrying refType and uid; nameSpace is not written.
 */
package com.dornemex.abi.manage.imexport.model.po.dashboard;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

public class DsbProgramableCardRefProperty extends AbstractExportRefProperty {

	private static final String VERSION = "20190810";

	/**
	 * Presets refType to "programableCard", the enum constant's name, so a fresh instance exports
	 * it without a setter call.
	 */
	public DsbProgramableCardRefProperty() {
		super.setRefType(RefTypeEnum.programableCard.name());
	}

	@Override
	public IXmlElement toXml() {
		IXmlElement root = XmlUtil.createNode("Data");
		root.setAttribute("version", VERSION);
		IXmlElement node = XmlUtil.createNode("programablecard");
		if (refType != null) {
			node.setAttribute("refType", refType);
		}
		if (uid != null) {
			node.setAttribute("uid", uid);
		}
		root.addChild(node);
		return root;
	}

	@Override
	public void fromXml(IXmlElement element) throws ModelParseException {

		IXmlElement node = element.getChild("programablecard");
		// Replaces the preset refType with the value found in the XML.
		refType = node.getAttribute("refType");
		uid = node.getAttribute("uid");
	}

}
