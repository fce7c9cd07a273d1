/*
 * Card border that reuses a card look definition, persisted on the same node as the type
 * attribute.
 */
package com.dornemex.abi.dashboard.model.cardborder;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cardlook.CardLook;

/**
 * 根据另一个模型里的某个卡片定义生成样式
 */
public class CardBorderByModel extends AbstractCardBorder	
{
	private CardLook cardLook;
	
	public CardBorderByModel()
	{
	}

	@Override
	public CardBorderType getType()
	{
		return CardBorderType.Model;
	}

	@Override
	protected void toXmlImpl(IXmlElement node)
	{
		// Needs cardLook to be set, as fromXmlImpl does; a new instance has none.
		this.cardLook.toXml(node);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException
	{
		this.cardLook = new CardLook();
		cardLook.fromXml(node);
	}
}
