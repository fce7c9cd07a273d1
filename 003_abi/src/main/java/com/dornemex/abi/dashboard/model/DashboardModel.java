/*
 * Root of the dashboard model: a Page widget tree plus an optional style list and cosmetic
 * settings, written to and read from a QingDashboard XML element. fromXml first checks the stored
 * version. When that version is not newer than the runtime, it rewrites the raw XML in place for
 * older formats before the object tree is built. After building, upgradeModel patches data such as
 * cosmetic palettes. The reference helpers walk the page tree breadth first to collect, rewrite or
 * look up ReferenceMap entries.
 */
package com.dornemex.abi.dashboard.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cosmetic.CosmeticModel;
import com.dornemex.abi.dashboard.model.style.Style;
import com.dornemex.abi.dashboard.model.widget.AbstractContainer;
import com.dornemex.abi.dashboard.model.widget.AbstractWidget;
import com.dornemex.abi.dashboard.model.widget.IPropertyReference;
import com.dornemex.abi.dashboard.model.widget.Page;
import com.dornemex.abi.dashboard.model.widget.WidgetTypeName;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 看板模型的根节点
 *
 */
public class DashboardModel {
	/**
	 * Stamped on saved XML and compared numerically with stored versions, so it must stay parsable
	 * by Integer.parseInt in checkVersion.
	 */
	private static final String VERSION = "20241225";

	// 如果为true时，DashboardModel的版本已过老
	// 在持久化模型中的版本过新
	private Boolean isTooModern;

	/**
	 * Must be set, by setPage or fromXml, before any search, reference or toXml call, since those
	 * methods dereference it directly.
	 */
	private Page page;
	/**
	 * Null means toXml writes no Styles node; fromXml only replaces it when the XML has a Styles
	 * node.
	 */
	private List<Style> styles;
	/**
	 * Null means toXml writes no Cosmetic node, and the cosmetic upgrades are skipped.
	 */
	private CosmeticModel cosmetic;

	// ================================================
	public void setPage(Page page) {
		this.page = page;
	}
	// ================================================

	/**
	 * 查询指定名称的widget（指定的名称只能是IReference的名称），
	 * 返回该名称引用的widget的referenceUid
	 * 调用的目的是有名称来反向查uid
	 * 
	 * @param widgetName
	 * @return
	 */
	public String searchWidgetReferenceUid(String widgetName) {
		// The visitor is an anonymous class, so matches are gathered in a list; get(0) returns the
		// first widget the visitor reported, or null when none matched.
		List<String> referenceUidWrap = new ArrayList<String>();
		page.visitAllWidgets(new Page.IWidgetVisitor() {
			@Override
			public boolean visiting(AbstractWidget widget) {
				// Only widgets implementing IReference count, and they are matched on getName(),
				// not on the display name.
				if (widget instanceof IReference
						&& widgetName.equals(widget.getName())) {
					String uid = ((IReference) widget).getRef().getUid();
					referenceUidWrap.add(uid);
					return true;
				}
				return false;
			}
		});
		return referenceUidWrap.isEmpty() ? null : referenceUidWrap.get(0);
	}

	/**
	 * 查询指定referenceUid的widget，被引用widget的名称，
	 * 只返回第一个匹配的widget的显示名称
	 * 
	 * @param referenceUid
	 * @return
	 */
	public String searchReferenceWidgetDisplayName(String referenceUid) {
		// This is the inverse of searchWidgetReferenceUid: it matches on the reference's uid and
		// collects getDisplayName of the matching widget.
		List<String> displayNameWrap = new ArrayList<String>();
		page.visitAllWidgets(new Page.IWidgetVisitor() {
			@Override
			public boolean visiting(AbstractWidget widget) {
				if (widget instanceof IReference
						&& referenceUid.equals(((IReference) widget).getRef().getUid())) {
					displayNameWrap.add(widget.getDisplayName());
					return true;
				}
				return false;
			}
		});
		return displayNameWrap.isEmpty() ? null : displayNameWrap.get(0);
	}

	/**
	 * 根据传入的引用映射项，修复模型中的引用关系
	 *
	 * @param refItems 要修复的引用映射项列表
	 * 
	 */
	public void fixReferences(List<ReferenceMap> refItems) {
		// Indexes the replacement maps by uid; if two items share a uid, the later one in the list
		// wins.
		Map<String, ReferenceMap> searching = new HashMap<String, ReferenceMap>(refItems.size());
		for (int i = 0, c = refItems.size(); i < c; i++) {
			ReferenceMap item = refItems.get(i);
			searching.put(item.getUid(), item);
		}

		// Breadth-first walk from the page. Each widget is checked as a direct reference holder,
		// then for references held in its properties, and then its children are queued.
		LinkedList<AbstractWidget> queue = new LinkedList<AbstractWidget>();
		queue.addLast(page);
		while (!queue.isEmpty()) {
			AbstractWidget each = queue.removeFirst();
			if (each instanceof IReference) {
				IReference widget = (IReference) each;
				// Only widgets whose current uid appears in refItems change. For example, a widget
				// with uid "a" receives the item whose getUid() is "a"; all other widgets keep
				// their existing ReferenceMap.
				ReferenceMap ref = searching.get(widget.getRef().getUid());
				if (ref != null) {
					widget.setRef(ref);
				}
			}
			if (each instanceof IPropertyReference) {
				((IPropertyReference) each).fixReferences(new IPropertyReference.IWritableVisitor() {
					@Override
					public void write(IReference peer) {
						ReferenceMap ref = searching.get(peer.getRef().getUid());
						if (ref != null) {
							peer.setRef(ref);
						}
					}
				});
			}
			if (each instanceof AbstractContainer) {
				AbstractContainer container = (AbstractContainer) each;
				// Children go to the end of the queue, so they are processed after every widget at
				// their parent's depth.
				for (int i = 0, c = container.getChildrenCount(); i < c; i++) {
					queue.addLast(container.getChild(i));
				}
			}
		}
	}

	/**
	 * 从模型的页面中提取出所有的引用映射项
	 *
	 * @return 包含所有引用映射项的列表
	 */
	public List<ReferenceMap> pickReferences() {
		// Collects in the same breadth-first order as fixReferences; duplicates are kept, so a map
		// reached from several places appears several times.
		final List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();
		LinkedList<AbstractWidget> queue = new LinkedList<AbstractWidget>();
		queue.addLast(page);
		while (!queue.isEmpty()) {
			AbstractWidget each = queue.removeFirst();
			if (each instanceof IReference) {
				IReference widget = (IReference) each;
				refItems.add(widget.getRef());
			}
			if (each instanceof IPropertyReference) {
				((IPropertyReference) each).pickReferences(new IPropertyReference.IReadableVisitor() {
					@Override
					public void read(IReference peer) {
						refItems.add(peer.getRef());
					}
				});
			}
			if (each instanceof AbstractContainer) {
				AbstractContainer container = (AbstractContainer) each;
				for (int i = 0, c = container.getChildrenCount(); i < c; i++) {
					queue.addLast(container.getChild(i));
				}
			}
		}
		return refItems;
	}

	public IXmlElement toXml() {
		// The Page node is always written; the Styles and Cosmetic nodes are written only when
		// their fields are non-null.
		IXmlElement root = XmlUtil.createNode("QingDashboard");
		root.setAttribute("version", VERSION);

		IXmlElement nodePage = page.toXml();
		root.addChild(nodePage);

		if (styles != null) {
			IXmlElement nodeStyles = XmlUtil.createNode("Styles");
			// Each Style is serialized into its own Style child, in list order.
			for (int i = 0; i < styles.size(); i++) {
				Style style = styles.get(i);
				IXmlElement nodeStyle = XmlUtil.createNode("Style");
				style.toXml(nodeStyle);
				nodeStyles.addChild(nodeStyle);
			}
			root.addChild(nodeStyles);
		}

		if (cosmetic != null) {
			IXmlElement nodeCosmetic = XmlUtil.createNode("Cosmetic");
			cosmetic.toXml(nodeCosmetic);
			root.addChild(nodeCosmetic);
		}

		return root;
	}

	public void fromXml(IXmlElement root) throws PersistentModelParseException {
		// Must run first: for non-newer models it rewrites root in place, so the page below is
		// parsed from the upgraded XML.
		int modelVersion = checkVersion(root);

		IXmlElement nodePage = null;
		try {
			nodePage = XmlUtil
					.getChildNotNull(root, WidgetTypeName.Page.toXmlNodeName());
		} catch (XmlUtil.NullException e) {
			throw PersistentModelParseException.createParseError("<Page> not found.");
		}
		// A fresh Page replaces any previous one before parsing.
		page = new Page();
		try {
			page.fromXml(nodePage);
		} catch (PersistentModelParseException ex) {
			// isTooModern is set only when the stored version is greater than VERSION. In that
			// case a page parse failure is rethrown as MODEL_TOO_MODERN, with both versions in the
			// message; otherwise the original exception propagates unchanged. A newer model whose
			// page parses without error raises nothing.
			if (isTooModern == Boolean.TRUE) {
				String msg = "Runtime env(" + VERSION + ") is older than persistent model(" + modelVersion + ").";
				throw PersistentModelParseException.createTooModern(ex, msg);
			}
			throw ex;
		}

		// Styles and Cosmetic are optional; when a node is missing, the matching field is left as
		// it was.
		IXmlElement nodeStyles = XmlUtil.getChild(root, "Styles");
		if (nodeStyles != null) {
			List<IXmlElement> styleNodes = XmlUtil.getChildren(nodeStyles, "Style");
			styles = new ArrayList<Style>(styleNodes.size());
			for (IXmlElement nodeStyle : styleNodes) {
				Style style = new Style();
				style.fromXml(nodeStyle);
				styles.add(style);
			}
		}

		IXmlElement nodeCosmetic = XmlUtil.getChild(root, "Cosmetic");
		if (nodeCosmetic != null) {
			cosmetic = new CosmeticModel();
			cosmetic.fromXml(nodeCosmetic);
		}

		// Data upgrades run last because they work on the built object tree, chiefly on cosmetic.
		upgradeModel(modelVersion);
	}

	/**
	 * Fails with MODEL_PARSE when the version attribute is missing or not numeric. A newer model
	 * only sets isTooModern and skips the XML upgrades, while an equal or older model has its XML
	 * upgraded in place. The stored version is returned in both cases.
	 */
	private int checkVersion(IXmlElement root) throws PersistentModelParseException {
		String version;
		try {
			version = XmlUtil.readAttrNotNull(root, "version");
		} catch (XmlUtil.NullException e) {
			throw PersistentModelParseException.createParseError("The attribute 'version' is missing.");
		}

		int runtimeVersion = Integer.parseInt(VERSION);
		int modelVersion;
		try {
			modelVersion = Integer.parseInt(version);
		} catch (NumberFormatException ex) {
			throw PersistentModelParseException.createParseError("Invalid version: " + version);
		}
		if (modelVersion > runtimeVersion) {
			// runtime版本比持久化模型旧
			isTooModern = Boolean.TRUE;
		} else {
			upgradeXml(modelVersion, root);
		}
		return modelVersion;
	}

	/**
	 * The steps are cumulative, so a model older than 20200525 gets both rewrites in order. A
	 * failure is logged and swallowed, and parsing then continues on partly upgraded XML.
	 */
	private void upgradeXml(int modelVersion, IXmlElement root) {
		if (modelVersion < 20200525) {
			try {
				upgradeXmlTo20200525(root);
			} catch (Exception ex) {
				LogUtil.error("Exception in DashboardModel.upgradeXmlTo20200525()", ex);
			}
		}
		if (modelVersion < 20230630) {
			try {
				updrageXmlTo20230630(root);
			} catch (Exception ex) {
				LogUtil.error("Exception in DashboardModel.updrageXmlTo20230630()", ex);
			}
		}
	}

	/**
	 * 升级XML文件到指定版本
	 *
	 * 本方法旨在升级格式，例如将Label上的文字属性升级为Style
	 *
	 * 注意：本方法将操作Xml DOM，但将不产生任何对象树
	 *
	 * @param root
	 *            根节点
	 */
	private void upgradeXmlTo20200525(IXmlElement root) {
		// The Styles node is built up front but attached to root only if at least one label
		// produced a style.
		IXmlElement nodeStyles = XmlUtil.createNode("Styles");
		int count = 0;

		// 升级页面下的组件
		IXmlElement nodePage = XmlUtil.getChild(root, "Page");
		IXmlElement nodePageChildren = XmlUtil.getChild(nodePage, "Children");
		// Only labels directly under the page, or one level down inside a Panel, are upgraded;
		// deeper widgets are not visited.
		List<IXmlElement> widgetNodes = XmlUtil.getChildren(nodePageChildren);
		for (IXmlElement nodeWidget : widgetNodes) {
			if ("Label".equals(nodeWidget.getName())) {
				// count is both the running total and the next style index. The first label with
				// font settings gets styleId 0 and makes count 1, so the second gets styleId 1.
				count += upgrageLabelXmlTo20200525(nodeWidget, nodeStyles, count);
			} else if ("Panel".equals(nodeWidget.getName())) {
				IXmlElement nodePanelChildren = XmlUtil.getChild(nodeWidget, "Children");
				List<IXmlElement> subWidgetNodes = XmlUtil.getChildren(nodePanelChildren);
				for (IXmlElement nodeSubWidget : subWidgetNodes) {
					if ("Label".equals(nodeSubWidget.getName())) {
						count += upgrageLabelXmlTo20200525(nodeSubWidget, nodeStyles, count);
					}
				}
			}
		}

		if (count > 0) {
			root.addChild(nodeStyles);
		}
	}

	/**
	 * 升级20200525之前的旧label。
	 * 返回1如果样式已被写入
	 */
	private int upgrageLabelXmlTo20200525(
			IXmlElement nodeLabel,
			IXmlElement nodeStyles,
			int count) {
		// Returns 0 and leaves the label untouched when it has neither fontSize nor textAlign.
		String fontSize = XmlUtil.readAttrWhenExist(nodeLabel, "fontSize");
		String align = XmlUtil.readAttrWhenExist(nodeLabel, "textAlign");
		if (fontSize == null && align == null) {
			return 0;
		}

		IXmlElement nodeStyle = XmlUtil.createNode("Style");
		XmlUtil.writeAttrWhenExist(nodeStyle, "fontSize", fontSize);
		// The label's textAlign becomes align on the style, and each value is copied only when
		// present.
		XmlUtil.writeAttrWhenExist(nodeStyle, "align", align);
		nodeStyles.addChild(nodeStyle);

		// The styleId is the count passed in, which is this style's position among the children of
		// nodeStyles; fontSize and textAlign stay on the label.
		nodeLabel.setAttribute("styleId", Integer.toString(count));
		return 1;
	}

	/**
	 * 当持久化模型小于版本20230630时，升级xml
	 *
	 * @param root
	 */
	private void updrageXmlTo20230630(IXmlElement root) {
		IXmlElement nodePage = XmlUtil.getChild(root, "Page");
		// The value "simple" adds a new CardBorder child of type Simple. The value "model" renames
		// an existing CardLook child to CardBorder with type Model. Any other value, or "model"
		// without a CardLook child, changes nothing.
		String cardBorderMode = XmlUtil.readAttrWhenExist(nodePage, "cardBorderMode");
		if ("simple".equals(cardBorderMode)) {
			IXmlElement nodeCardBorder = XmlUtil.createNode("CardBorder");
			nodeCardBorder.setAttribute("type", "Simple");
			nodePage.addChild(nodeCardBorder);
		} else if ("model".equals(cardBorderMode)) {
			IXmlElement nodeCardLook = XmlUtil.getChild(nodePage, "CardLook");
			if (nodeCardLook != null) {
				nodeCardLook.setName("CardBorder");
				nodeCardLook.setAttribute("type", "Model");
			}
		}
	}

	/**
	 * 升级模型
	 *
	 * 本方法旨在升级数据，
	 * 调用本方法时模块树应该已生成完毕
	 */
	private void upgradeModel(int modelVersion) throws PersistentModelParseException {
		// This is an exact match, so only models stored at 20210406 get the chart palette; the
		// other two upgrades apply to every older model.
		if (modelVersion == 20210406) {
			upgradeCosmeticPalette();
		}
		if (modelVersion < 20211225) {
			upgradeCosmeticWaterfallPalette();
		}
		if (modelVersion < 20230530) {
			upgradeCosmeticPageTitleBar();
		}
	}

	/**
	 * 升级调色板系列色板，只涉及20210406（包含该时间点）的升级
	 * 方式是将white皮肤中的色板组拷贝过来
	 */
	private void upgradeCosmeticPalette() throws PersistentModelParseException {
		// Skipped when no Cosmetic node was read, or when the preset lacks the group. A failure
		// loading the preset is rewrapped as MODEL_PARSE with the affected version in the message.
		if (cosmetic != null) {
			try {
				String key = "chartPalette";
				CosmeticModel preset = CosmeticModel.loadPresetCosmetic("white");
				List<CosmeticModel.Item> items = preset.getGroup(key);
				if (items != null) {
					cosmetic.upgrade(key, items);
				}
			} catch (PersistentModelParseException ex) {
				throw PersistentModelParseException.createParseError(ex,
						"Load preset skin to upgrade persistent model(v20210406) error.");
			}
		}
	}

	/**
	 * 升级瀑布图色板，所有<20211225的模型一律被升级
	 * 方式是将white皮肤中的色板组拷贝过来
	 */
	private void upgradeCosmeticWaterfallPalette() throws PersistentModelParseException {
		// Same pattern as upgradeCosmeticPalette, but for the chartWaterfall group.
		if (cosmetic != null) {
			try {
				String key = "chartWaterfall";
				CosmeticModel preset = CosmeticModel.loadPresetCosmetic("white");
				List<CosmeticModel.Item> items = preset.getGroup(key);
				if (items != null) {
					cosmetic.upgrade(key, items);
				}
			} catch (PersistentModelParseException ex) {
				throw PersistentModelParseException.createParseError(ex,
						"Load preset skin to upgrade persistent model(v<20211225) error.");
			}
		}
	}

	/**
	 * 升级页头主题色板，所有<20230530的模型一律被升级
	 * 方式是将darkBlue皮肤中的色板组拷贝过来
	 */
	private void upgradeCosmeticPageTitleBar() throws PersistentModelParseException {
		// Same pattern, but copies the pageTitleBar group from the darkBlue preset.
		if (cosmetic != null) {
			try {
				String key = "pageTitleBar";
				CosmeticModel preset = CosmeticModel.loadPresetCosmetic("darkBlue");
				List<CosmeticModel.Item> items = preset.getGroup(key);
				if (items != null) {
					cosmetic.upgrade(key, items);
				}
			} catch (PersistentModelParseException ex) {
				throw PersistentModelParseException.createParseError(ex,
						"Load preset skin to upgrade persistent model(v<20230530) error.");
			}
		}
	}
}
