/*
 * Wraps one PublishOperPermissionsPO and converts it to and from a PublishOperAuth XML element.
 * The type is written as the lower-cased enum name of its code, and read back case-insensitively.
 * For example, code "0" becomes "square_longer" and returns as "0".
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class PublishOperPermissionsObject {
	
	private PublishOperPermissionsPO publishOperPermissionsPO;

	public PublishOperPermissionsPO getPublishOperPermissionsPO() {
		return publishOperPermissionsPO;
	}

	public void setPublishOperPermissionsPO(PublishOperPermissionsPO publishOperPermissionsPO) {
		this.publishOperPermissionsPO = publishOperPermissionsPO;
	}
	
	
	/**
	 * A type code with no matching enum yields a bare PublishOperAuth element without attributes.
	 * A matched type needs a non-null noOperAuthValue, or toString throws.
	 */
	public IXmlElement toXml() throws IntegratedRuntimeException {
		IXmlElement authorizedIdElement = XmlUtil.createNode("PublishOperAuth");
		
		PublishOperTypeEnum publishOperTypeEnum=PublishOperTypeEnum.getByType(publishOperPermissionsPO.getType());
		if(publishOperTypeEnum!=null) {
			authorizedIdElement.setAttribute("type", publishOperTypeEnum.name().toLowerCase());
			authorizedIdElement.setAttribute("noOperAuthValue", publishOperPermissionsPO.getNoOperAuthValue().toString());
		}
		
		return authorizedIdElement;
	}

	/**
	 * Always replaces the held PO with a new one. An unknown or missing type leaves it empty, and
	 * a non-numeric noOperAuthValue makes Integer.parseInt throw NumberFormatException.
	 */
	public void fromXml(IXmlElement authorizedIdElement,String importType,String sourceVersion){
		publishOperPermissionsPO=new PublishOperPermissionsPO();
		PublishOperTypeEnum publishOperTypeEnum=PublishOperTypeEnum.getByName(authorizedIdElement.getAttribute("type"));
		if(publishOperTypeEnum!=null) {
			publishOperPermissionsPO.setType(publishOperTypeEnum.getType());
			publishOperPermissionsPO.setNoOperAuthValue(Integer.parseInt(authorizedIdElement.getAttribute("noOperAuthValue")));
		}
	}
}
