/*
 * Holds a list of named text fragments, each of which may carry the linkage targets it drives. The
 * list converts to and from Fragment child nodes, each with a nested Affected node when targets
 * exist.
 */
package com.dornemex.abi.dashboard.model.affected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 预定义入口的元数据模型
 */
public class PredefinedTextFragments
{
	private List<Fragment> fragments;
	
	static class Fragment
	{
		private String				name;
		private String				display;
		private AffectedTargets	affectedTargets;
		
		public void toXml(IXmlElement node)
		{
			XmlUtil.writeAttrNotNull(node, "name", this.name);
			XmlUtil.writeAttrWhenExist(node, "display", this.display);
			if(affectedTargets != null)
			{
				IXmlElement nodeAffecteds = XmlUtil.createNode("Affected");
				affectedTargets.toXml(nodeAffecteds);
				node.addChild(nodeAffecteds);
			}
		}
		
		public void fromXml(IXmlElement node) throws PersistentModelParseException
		{
			try
			{
				// name is required; a missing attribute becomes a PersistentModelParseException
				// and stops parsing of the whole list.
				this.name = XmlUtil.readAttrNotNull(node, "name");
			}
			catch (com.dornemex.abi.common.xml.XmlUtil.NullException e)
			{
				throw PersistentModelParseException.createParseError(e);
			}
			
			this.display = XmlUtil.readAttrWhenExist(node, "display");
			// Without an Affected child the targets become null, and toXml then omits the Affected
			// node.
			IXmlElement nodeAffecteds = XmlUtil.getChild(node, "Affected");
			if(nodeAffecteds == null)
			{
				affectedTargets = null;
			}
			else
			{
				affectedTargets = new AffectedTargets();
				affectedTargets.fromXml(nodeAffecteds);
			}
		}
	}

	
	public void toXml(IXmlElement node)
	{
		// fragments starts null, so this needs fromXml to have run first.
		for( int i = 0 ; i < this.fragments.size(); i++ )
		{
			IXmlElement nodeFragment = XmlUtil.createNode("Fragment");
			this.fragments.get(i).toXml(nodeFragment);
			node.addChild(nodeFragment);
		}
	}


	public void fromXml(IXmlElement node) throws PersistentModelParseException
	{
		// Rebuilt from scratch on every read, so earlier fragments are discarded.
		this.fragments = new ArrayList<Fragment>();
		List<IXmlElement> fragmentNodes = XmlUtil.getChildren(node, "Fragment");
		for( int i = 0; i < fragmentNodes.size(); i++ )
		{
			IXmlElement nodeFragment = fragmentNodes.get(i);
			Fragment fragment = new Fragment();
			fragment.fromXml(nodeFragment);
			this.fragments.add(fragment);
		}
	}
	
}
