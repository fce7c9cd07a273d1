/*
 * Describes one publish destination as an integer type code with an optional path and display
 * name, and serialises them to a Target element with CDATA children.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.StringUtils;

public class PublishTarget {
	/**
	 * 推送类型，会{@link PublishToType}里对应
	 */
	private int	targetType;
	/**
	 * 推送到广场，这地方会是广场目录
	 * 推送到大屏，这地方会是answerId
	 * 
	 */
	protected String path;
	/**
	 * 显示名
	 */
	protected String pathName;
	
	public String getPath() {
		return path;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
	
	/**
	 * Path and PathName children are added only when StringUtils.isNotEmpty accepts them, so empty
	 * values are written as absent.
	 */
	public IXmlElement toXml() {
		IXmlElement xml =  XmlUtil.createNode("Target");		
		xml.setAttribute("type", String.valueOf(targetType));
		if(StringUtils.isNotEmpty(path)){
			IXmlElement pathElement = XmlUtil.createNode("Path");
			XmlUtil.addCdata(pathElement, path);
			xml.addChild(pathElement);
		}
		if(StringUtils.isNotEmpty(pathName)){
			IXmlElement pathNameElement = XmlUtil.createNode("PathName");
			XmlUtil.addCdata(pathNameElement, pathName);
			xml.addChild(pathNameElement);
		}
		return xml;
	}
	
	/**
	 * Expects the element that contains Target, one level above what toXml returns. The type
	 * attribute is parsed as an int, for example "-1" gives TYPE_INTEGRATED. A missing Path or
	 * PathName child leaves the current field unchanged instead of clearing it.
	 */
	public void fromXml(IXmlElement xml) {
		IXmlElement targetElm = xml.getChild("Target");
		targetType = Integer.parseInt(targetElm.getAttribute("type"));
		IXmlElement pathElement = targetElm.getChild("Path");
		if(pathElement!=null){
			path = pathElement.getText();
		}
		IXmlElement pathNameElement = targetElm.getChild("PathName");
		if(pathNameElement!=null){
			pathName = pathNameElement.getText();
		}
	}
}
