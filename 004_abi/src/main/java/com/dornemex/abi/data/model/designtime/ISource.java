/*
 * Package-private contract that a data source meets. It covers its name and type, a round trip
 * through IXmlElement via toXml and fromXml, and macro id collection; AbstractSource is the public
 * base that implements it and fixes toXml.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.List;

interface ISource extends Cloneable {

    public String getName();

    public void setName(String name);

    public SourceType getType();

    public IXmlElement toXml();

    public void fromXml(IXmlElement node) throws ModelParseException;

    public String getSourceHashCode();

    public AbstractSource cloneUserRecentUsedSource();

    public List<String> collectMacroUId();

}
