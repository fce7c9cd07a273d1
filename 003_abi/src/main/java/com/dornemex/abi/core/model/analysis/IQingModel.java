/*
 * Contract for a model that persists to XML and binds a meta and preferences. It exposes
 * parameters along with brief-output and warning-rule definitions, and it reports outside
 * references and the meta fields it uses.
 */
package com.dornemex.abi.core.model.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.core.model.analysis.common.param.Parameters;
import com.dornemex.abi.core.model.meta.Meta;

import java.util.List;
import java.util.Set;

public interface IQingModel {
  void toXml(IXmlElement node);
  void fromXml(IXmlElement node) throws PersistentModelParseException;
  
  /**
   * AbstractQingModel implements this by storing the meta and then calling its field-binding hook.
   */
  void bindMeta(Meta meta);
  Meta getMeta();
  void bindPreferences(IPreferences preferences);
  void safetyTemplate();
  
  Parameters getParameters();
  
  List<BriefOutputDefinition> getBriefOutputDefinitions();
  List<WarningRuleDefinition> getWarningRuleDefinitions();


  void fixReferences(List<OutsideReference> refs);
  List<OutsideReference> pickReferences();
  
  Set<String> lookupUsedMetaFields();
}
