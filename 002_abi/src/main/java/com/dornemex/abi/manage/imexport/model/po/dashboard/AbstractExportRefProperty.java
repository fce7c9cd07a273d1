package com.dornemex.abi.manage.imexport.model.po.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * Base for references that round-trip through XML. Each subclass decides which of uid, refType and
 * nameSpace it writes.
 */
public abstract class AbstractExportRefProperty {

	protected String uid;

	protected String refType;

	protected String nameSpace;

	/**
	 * @return 属性 uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 设置 属性 uid 为参数
	 * 
	 * @param uid
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return 属性 refType
	 */
	public String getRefType() {
		return refType;
	}

	/**
	 * 设置 属性 refType 为参数
	 * 
	 * @param refType
	 */
	public void setRefType(String refType) {
		this.refType = refType;
	}

	/**
	 * @return 属性 nameSpace
	 */
	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * 设置 属性 nameSpace 为参数
	 * 
	 * @param nameSpace
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public abstract IXmlElement toXml();

	/**
	 * Expects the Data element that toXml returns, not the inner tag, and reads back only what
	 * toXml wrote.
	 */
	public abstract void fromXml(IXmlElement element) throws ModelParseException;

}
