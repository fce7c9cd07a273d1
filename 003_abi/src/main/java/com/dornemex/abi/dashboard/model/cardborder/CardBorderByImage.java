/*
 * Card border drawn from an image, with optional fixed insets on each side that are stored as
 * attributes on the nested Image node.
 */
package com.dornemex.abi.dashboard.model.cardborder;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.widget.ICardSimilary;

/**
 * 根据图片生成
 */
public class CardBorderByImage extends AbstractCardBorder	
{
	/**
	 * When this is null, toXmlImpl writes nothing, so the insets are not persisted either.
	 */
	private ICardSimilary.BorderImage	image;
	/**
	 * Boxed so an absent inset stays null and is neither written nor replaced by 0.
	 */
	private Integer left;
	private Integer right;
	private Integer top;
	private Integer bottom;
	
	public CardBorderByImage()
	{
	}
	

	@Override
	public CardBorderType getType()
	{
		return CardBorderType.Image;
	}
	
	public ICardSimilary.BorderImage getBorderImage()
	{
		return image;
	}

	@Override
	protected void toXmlImpl(IXmlElement node)
	{
		if(image != null)
		{
			IXmlElement nodeImage = image.toXml();
			nodeImage.setName("Image");
			node.addChild(nodeImage);
			XmlUtil.writeAttrIntWhenExist(nodeImage, "fixLeft", this.left);
			XmlUtil.writeAttrIntWhenExist(nodeImage, "fixRight", this.right);
			XmlUtil.writeAttrIntWhenExist(nodeImage, "fixTop", this.top);
			XmlUtil.writeAttrIntWhenExist(nodeImage, "fixBottom", this.bottom);
		}
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException
	{
		IXmlElement nodeImage = XmlUtil.getChild(node, "Image");
		// Without an Image child, all fields keep their previous values.
		if(nodeImage != null)
		{
			this.image = new ICardSimilary.BorderImage();
			image.fromXml(nodeImage);

			this.left = XmlUtil.readAttrIntWhenExist(nodeImage, "fixLeft");
			this.right = XmlUtil.readAttrIntWhenExist(nodeImage, "fixRight");
			this.top = XmlUtil.readAttrIntWhenExist(nodeImage, "fixTop");
			this.bottom = XmlUtil.readAttrIntWhenExist(nodeImage, "fixBottom");
		}
	}
}
