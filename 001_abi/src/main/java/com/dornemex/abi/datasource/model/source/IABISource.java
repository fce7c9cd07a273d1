/*
 * Common contract for data source descriptions: a type, a round trip through XML, and a string key
 * that identifies the underlying source.
 */
package com.dornemex.abi.datasource.model.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 应用对数据源的资源描述
 */
public interface IABISource extends Cloneable {

    public ABISourceType getType();

    public IXmlElement toXml() throws ModelParseException;

    public void fromXml(IXmlElement element) throws ModelParseException;

    public String getSourceHashCode();

}
