/*
 * Border style with no data of its own: only the type attribute inherited from the base is
 * written, and reading has nothing to restore.
 */
package com.dornemex.abi.dashboard.model.cardborder;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * 简单卡片样式，没有额外的属性
 */
public class CardBorderOfSimple extends AbstractCardBorder	
{
	public CardBorderOfSimple()
	{
	}

	@Override
	public CardBorderType getType()
	{
		return CardBorderType.Simple;
	}

	@Override
	protected void toXmlImpl(IXmlElement node)
	{
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException
	{
	}
}
