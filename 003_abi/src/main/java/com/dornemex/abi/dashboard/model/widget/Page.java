/*
 * Models the root dashboard page: a container with background that also holds page-wide display
 * settings, a card border, an optional card top bar and a running mode, and reads and writes them
 * on an XML element. Page.create builds a usable instance with a simple card border, and
 * fromXmlMore also supplies a border when the document has none. pickReferences, fixReferences and
 * toXmlMore all rely on that border being non-null. The reference methods offer the border image
 * and the top bar icon to visitors, when present, after the superclass has handled its own
 * references. visitAllWidgets walks the widget tree breadth first.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cardborder.AbstractCardBorder;
import com.dornemex.abi.dashboard.model.cardborder.CardBorderByImage;
import com.dornemex.abi.dashboard.model.cardborder.CardBorderOfSimple;

import java.util.LinkedList;

public class Page extends AbstractContainerWithBackground {
	private String exhibitionMode;
	private String skin;
	private AbstractCardBorder cardBorder;
	private ICardSimilary.TopBarCommon cardTopBarCommon;
	private String watermark;
	private String mobileLayoutConverter;
	private Boolean mobileSkinActive;
	private VisualRunningMode runningMode;

	/**
	 * Names the page after its widget type and gives it a simple border so the border-dependent
	 * methods can run; a page made with new and never read from XML has a null border.
	 */
	public static Page create() {
		Page page = new Page();
		page.setName(page.getWidgetTypeName().name());
		page.setCardBorder(new CardBorderOfSimple());
		
		return page;
	}

	private void setCardBorder(AbstractCardBorder cardBorder) {
		this.cardBorder = cardBorder;
	}

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.Page;
	}

	@Override
	public void pickReferences(IPropertyReference.IReadableVisitor visitor) {
		super.pickReferences(visitor);
		// Only an image border carries a reference; the type check guards the cast, and a null
		// border image is skipped.
		if (this.cardBorder.getType() == AbstractCardBorder.CardBorderType.Image) {
			ICardSimilary.BorderImage bi = ((CardBorderByImage)this.cardBorder).getBorderImage();
			if (bi != null) {
				visitor.read(bi);
			}
		}
		// The top bar is optional, so a missing top bar and a top bar without an icon both leave
		// nothing to visit.
		ICardSimilary.TopBarIcon topBarIcon = this.cardTopBarCommon == null ? null : this.cardTopBarCommon.getTopBarIcon();
		if (topBarIcon != null) {
			visitor.read(topBarIcon);
		}
	}

	@Override
	public void fixReferences(IPropertyReference.IWritableVisitor visitor) {
		super.fixReferences(visitor);
		// Uses the same checks as pickReferences, so the same border image and icon are offered
		// for rewriting.
		if (this.cardBorder.getType() == AbstractCardBorder.CardBorderType.Image) {
			ICardSimilary.BorderImage bi = ((CardBorderByImage)this.cardBorder).getBorderImage();
			if (bi != null) {
				visitor.write(bi);
			}
		}
		ICardSimilary.TopBarIcon topBarIcon = this.cardTopBarCommon == null ? null : this.cardTopBarCommon.getTopBarIcon();
		if (topBarIcon != null) {
			visitor.write(topBarIcon);
		}
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "exhibitionMode", this.exhibitionMode);
		XmlUtil.writeAttrWhenExist(node, "skin", this.skin);

		// The CardBorder child is written on every call, unlike the optional top bar, so reading
		// the result back restores the border type.
		IXmlElement nodeCardBorder = XmlUtil.createNode("CardBorder");
		this.cardBorder.toXml(nodeCardBorder);
		node.addChild(nodeCardBorder);

		if (this.cardTopBarCommon != null) {
			IXmlElement nodeTopBar = XmlUtil.createNode("CardTopBar");
			this.cardTopBarCommon.toXml(nodeTopBar);
			node.addChild(nodeTopBar);
		}

		XmlUtil.writeAttrWhenExist(node, "watermark", this.watermark);
		XmlUtil.writeAttrWhenExist(node, "mobileLayoutConverter", this.mobileLayoutConverter);
		XmlUtil.writeAttrBoolWhenExist(node, "mobileSkinActive", this.mobileSkinActive);
		if (this.runningMode != null) {
			XmlUtil.writeAttrNotNull(node, "runningMode", this.runningMode.toPersistance());
		}
		super.backgroundToXml(node);
		super.toXmlMore(node);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.exhibitionMode = XmlUtil.readAttrWhenExist(node, "exhibitionMode");
		this.skin = XmlUtil.readAttrWhenExist(node, "skin");

		IXmlElement nodeCardBorder = XmlUtil.getChild(node, "CardBorder");
		// A document without a CardBorder child gets a simple border, which keeps the border
		// non-null.
		this.cardBorder = nodeCardBorder == null ?
				new CardBorderOfSimple() :
				AbstractCardBorder.createFromXml(nodeCardBorder);

		// Cleared first, so an instance read twice does not keep a top bar from an earlier
		// document when the new one has none.
		this.cardTopBarCommon = null;

		IXmlElement nodeTopBar = XmlUtil.getChild(node, "CardTopBar");
		if (nodeTopBar != null) {
			this.cardTopBarCommon = new ICardSimilary.TopBarCommon();
			this.cardTopBarCommon.fromXml(nodeTopBar);
		}

		this.watermark = XmlUtil.readAttrWhenExist(node, "watermark");
		this.mobileLayoutConverter = XmlUtil.readAttrWhenExist(node, "mobileLayoutConverter");
		this.mobileSkinActive = XmlUtil.readAttrBoolWhenExist(node, "mobileSkinActive");

		String runningModeName = XmlUtil.readAttrWhenExist(node, "runningMode");
		// Unknown names fall back to NORMAL inside fromPersistance; only an absent attribute
		// leaves the mode null, and toXmlMore then writes no runningMode.
		this.runningMode = runningModeName == null ? null : VisualRunningMode.fromPersistance(runningModeName);

		super.backgroundFromXml(node);
		super.fromXmlMore(node);
	}

	/**
	 * Visits descendants level by level using a FIFO queue, and never passes the page itself to
	 * the visitor. For a page with children A, a container holding X, and B, the order is A, B, X.
	 * A true result from the visitor ends the whole walk at once.
	 */
	public void visitAllWidgets(IWidgetVisitor visitor) {
		LinkedList<AbstractContainer> queue = new LinkedList<AbstractContainer>();
		queue.addLast(this);

		while (!queue.isEmpty()) {
			AbstractContainer container = queue.removeFirst();
			int c = container.getChildrenCount();

			for (int i = 0; i < c; i++) {
				AbstractWidget child = container.getChild(i);
				boolean isBreak = visitor.visiting(child);
				if (isBreak)
					return;

				if (child instanceof AbstractContainer) {
					queue.addLast((AbstractContainer)child);
				}
			}
		}
	}

	public interface IWidgetVisitor {
		boolean visiting(AbstractWidget widget);
	}

	enum VisualRunningMode {
		NORMAL, AUTO, LAZY;

		public String toPersistance() {
			return this.name();
		}
		/**
		 * valueOf is case-sensitive and throws on a null or unknown name; every such failure maps
		 * to NORMAL, so "auto" reads as NORMAL, not AUTO.
		 */
		public static VisualRunningMode fromPersistance(String name) {
			try {
				return VisualRunningMode.valueOf(name);
			} catch (Exception ex) {
				return NORMAL;
			}
		}
	}
}
