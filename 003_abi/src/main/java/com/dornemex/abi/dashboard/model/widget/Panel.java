/*
 * Models a panel: a container that is also a card, whose fields hold the card surface, background,
 * border, title text and style, and top bar required by ICardSimilary, plus a fullscreenAllowed
 * value. Card persistence and reference visiting go through ICardSimilary.PersistentHelper, which
 * is given the panel itself. The accessors below are therefore the path by which card data is read
 * and written. Only fullscreenAllowed and the container contents are handled here directly.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cardborder.AbstractCardBorder;

class Panel extends AbstractContainer implements ICardSimilary {
	private String cardSurfaceMode;
	private String backgroundColor;
	private AbstractCardBorder cardBorder;
	private String cardTitle;
	private String cardDescription;
	private String titleFontName;
	private Integer titleFontSize;
	private String titleColor;
	private ICardSimilary.TopBarCommon topBar;
	private Integer fullscreenAllowed;

	@Override
	public String getCardSurfaceMode() { return this.cardSurfaceMode; }
	@Override
	public void setCardSurfaceMode(String mode) { this.cardSurfaceMode = mode; }

	@Override
	public String getBackgroundColor() { return this.backgroundColor; }
	@Override
	public void setBackgroundColor(String color) { this.backgroundColor = color; }

	@Override
	public AbstractCardBorder getCardBorder() { return this.cardBorder; }
	@Override
	public void setCardBorder(AbstractCardBorder cardBorder) {
		this.cardBorder = cardBorder;
	}

	@Override
	public String getCardTitle() { return this.cardTitle; }
	@Override
	public void setCardTitle(String title) { this.cardTitle = title; }

	@Override
	public String getCardDescription() { return this.cardDescription; }
	@Override
	public void setCardDescription(String description) {
		this.cardDescription = description;
	}

	@Override
	public String getTitleFontName() { return this.titleFontName; }
	@Override
	public Integer getTitleFontSize() { return this.titleFontSize; }
	@Override
	public String getTitleColor() { return this.titleColor; }
	/**
	 * Sets all three title style values together; passing null for one of them clears it.
	 */
	@Override
	public void setTitleStyle(String fontName, Integer fontSize, String color) {
		this.titleFontName = fontName;
		this.titleFontSize = fontSize;
		this.titleColor = color;
	}

	@Override
	public ICardSimilary.TopBarCommon getTopBar() { return this.topBar; }
	@Override
	public void setTopBar(ICardSimilary.TopBarCommon topBar) { this.topBar = topBar; }

	/**
	 * Final and handled entirely by the helper, so subclasses cannot change which card references
	 * are reported; fixReferences below follows the same rule.
	 */
	@Override
	public final void pickReferences(IPropertyReference.IReadableVisitor visitor) {
		ICardSimilary.PersistentHelper.pickReferences(this, visitor);
	}

	@Override
	public final void fixReferences(IPropertyReference.IWritableVisitor visitor) {
		ICardSimilary.PersistentHelper.fixReferences(this, visitor);
	}

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.Panel;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Card settings are written first, then fullscreenAllowed, then the container part;
		// fromXmlMore reads them in the same order.
		ICardSimilary.PersistentHelper.cardToXml(this, node);
		XmlUtil.writeAttrIntWhenExist(node, "fullscreenAllowed", this.fullscreenAllowed);

		super.toXmlMore(node);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		ICardSimilary.PersistentHelper.cardFromXml(this, node);
		this.fullscreenAllowed = XmlUtil.readAttrIntWhenExist(node, "fullscreenAllowed");

		super.fromXmlMore(node);
	}
}
