/*
 * Contract for preference objects that are written to and read back from an XML element; reading
 * can fail with a parse exception.
 */
package com.dornemex.abi.core.model.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.core.exception.PersistentModelParseException;

public interface IPreferences {

  void toXml(IXmlElement node);
  
  void fromXml(IXmlElement node) throws PersistentModelParseException;
}
