/*
 * Stores the state of a widget drawn as a card (surface mode, background, border, title,
 * description, title font and top bar) behind the ICardSimilary accessors. Persistence and
 * reference visiting both go through ICardSimilary.PersistentHelper, which receives this object,
 * so one helper serves every card-like class.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.dashboard.model.cardborder.AbstractCardBorder;

/**
 * Widget drawn as a card. Subclasses persist the card attributes through
 * ICardSimilary.PersistentHelper; the references of the card are visited the same way.
 */
public abstract class AbstractCardWidget extends AbstractWidget implements ICardSimilary {
    private String cardSurfaceMode;
    private String backgroundColor;
    private AbstractCardBorder cardBorder;
    private String cardTitle;
    private String cardDescription;
    private String titleFontName;
    /**
     * Integer rather than int, so an unset size stays null instead of 0.
     */
    private Integer titleFontSize;
    private String titleColor;
    private ICardSimilary.TopBarCommon topBar;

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
    public void setCardBorder(AbstractCardBorder cardBorder) { this.cardBorder = cardBorder; }

    @Override
    public String getCardTitle() { return this.cardTitle; }
    @Override
    public void setCardTitle(String title) { this.cardTitle = title; }

    @Override
    public String getCardDescription() { return this.cardDescription; }
    @Override
    public void setCardDescription(String description) { this.cardDescription = description; }

    @Override
    public String getTitleFontName() { return this.titleFontName; }
    @Override
    public Integer getTitleFontSize() { return this.titleFontSize; }
    @Override
    public String getTitleColor() { return this.titleColor; }
    /**
     * Font name, size and color are always replaced together, and a null argument clears that
     * part.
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

    @Override
    public void pickReferences(IPropertyReference.IReadableVisitor visitor) {
        // Reading and rewriting references both run through the helper with this object, so
        // changes to which card fields hold references belong in the helper, not here.
        ICardSimilary.PersistentHelper.pickReferences(this, visitor);
    }

    @Override
    public void fixReferences(IPropertyReference.IWritableVisitor visitor) {
        ICardSimilary.PersistentHelper.fixReferences(this, visitor);
    }
}
