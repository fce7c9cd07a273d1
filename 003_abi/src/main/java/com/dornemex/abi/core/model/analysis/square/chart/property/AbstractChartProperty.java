/*
 * Abstract base for chart property models. It holds the settings every chart shares: title,
 * description, legend, empty-data tips, data label, linkage, style scripts, palette, display
 * flags, jump settings and conditional style cards. fromXml and toXml first handle these shared
 * settings and then call the subclass hooks fromXmlMore and toXmlMore, while toRenderAttr is left
 * entirely to subclasses. JsonDecoder uses the static REGISTER table to turn a "type" string into
 * the concrete subclass to build. Several flags are stored as Boolean.TRUE or null, so false and
 * unset look the same. Linkage and jump settings are created lazily by their getters, while the
 * has-methods check them without creating them.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.common.linkage.LinkTargets;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.DataLabelProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.JumpSettings;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.parser.StyleScriptParser;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractChartProperty {

    /**
     * Maps each persisted chart type name to its subclass. It is filled once in the static block
     * below and not written anywhere else in this class, so a name missing here cannot be decoded.
     */
    private static Map<String, Class<? extends AbstractChartProperty>> REGISTER = new HashMap<>();

    static {
        REGISTER.put("XSYN", XSYNChartProperty.class);
        REGISTER.put("YSXN", YSXNChartProperty.class);
        REGISTER.put("Line", LineChartProperty.class);
        REGISTER.put("Pie", PieChartProperty.class);
        REGISTER.put("Ring", RingChartProperty.class);
        REGISTER.put("Rose", RoseChartProperty.class);
        REGISTER.put("KPI", KpiChartProperty.class);
        REGISTER.put("Map", MapChartProperty.class);
        REGISTER.put("GIS", MapGisChartProperty.class);
        REGISTER.put("Radar", RadarChartProperty.class);
        REGISTER.put("ProgressBar", ProgressBarProperty.class);
        REGISTER.put("ProgressColumn", ProgressColumnProperty.class);
        REGISTER.put("ProgressCircle", ProgressCircleProperty.class);
        REGISTER.put("Composite", CompositeChartProperty.class);
        REGISTER.put("Grid", GridChartProperty.class);
        REGISTER.put("CustomList", CustomListChartProperty.class);
        REGISTER.put("Waterfall", WaterfallChartProperty.class);
        REGISTER.put("Funnel", FunnelChartProperty.class);
        REGISTER.put("Scatter", ScatterChartProperty.class);
        REGISTER.put("Dial", DialChartProperty.class);
        REGISTER.put("RectTree", RectTreeChartProperty.class);
        REGISTER.put("Sunburst", SunburstChartProperty.class);
        REGISTER.put("EChartsDisplayer", EChartsDisplayerChartProperty.class);
        REGISTER.put("Table", TableChartProperty.class);
        REGISTER.put("IndicatorCard", IndicatorCardChartProperty.class);
    }

    public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractChartProperty> {
        @Override
        protected AbstractChartProperty decode(Json json) {
            String type = json.getAttrValue("type");
            Class<? extends AbstractChartProperty> clazz = REGISTER.get(type);
            if (clazz == null) {
                throw new RuntimeException("Unknown ChartConfig type: " + type);
            }

            return fromJson(json, clazz);
        }
    }

    /**
     * Implemented by subclasses that contribute extra measures. searchUsedMetaFields calls it with
     * a null xdim and a searcher that only records the names it is asked for.
     */
    public static interface IAdditionalMeasureProvider {
        void confirmAdditionalMeasure(List<AnalyticalField> xdim, IMetaFieldSearcher searcher);

        static interface IMetaFieldSearcher {
            MetaField search(String fullName);
        }
    }

    public static enum ShowDataEmptyTips {
        AUTO,
        YES,
        NO;

        public String toPersistance() {
            return this.name();
        }

        /**
         * valueOf throws on null or on any unknown name, and the catch turns both into AUTO, so
         * reading never fails here.
         */
        public static ShowDataEmptyTips fromPersistance(String value) throws PersistentModelParseException {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return AUTO;
            }
        }
    }

    public static enum RulerStart {
        ZERO,
        NONZERO;

        public String toPersistance() {
            return this.name();
        }

        /**
         * A null or unrecognised value falls back to ZERO.
         */
        public static RulerStart fromPersistance(String value) throws PersistentModelParseException {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return ZERO;
            }
        }
    }

    public static enum RulerScale {
        AUTO,
        LINEAR,
        LOG;

        public String toPersistance() {
            return this.name();
        }

        /**
         * A null or unrecognised value falls back to AUTO.
         */
        public static RulerScale fromPersistance(String value) throws PersistentModelParseException {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return AUTO;
            }
        }
    }

    public static enum ShowLegend {
        NON,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
        LEFT_TOP,
        LEFT_CENTER,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM;

        public String toPersistance() {
            return this.name();
        }

        /**
         * A null or unrecognised value falls back to NON.
         */
        public static ShowLegend fromPersistance(String value) throws PersistentModelParseException {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return NON;
            }
        }
    }

    private String type;
    private String title;
    /**
     * Created eagerly and never replaced, so every label accessor below can delegate to it without
     * a null check.
     */
    private DataLabelProperty dataLabel = new DataLabelProperty();
    private ShowLegend showLegend;
    private ShowDataEmptyTips showDataEmptyTips;
    private String description;
    private LinkTargets linkTargets;
    private Boolean dataDetailExamining;
    private List<String> styleScripts;
    private CustomPalette palette;
    private Boolean animation;
    private Boolean tooltipsHide;
    private JumpSettings jumpSettings;
    private List<ConditionalStyleCard> conditionalStyleCards;

    /**
     * Transient and not written by toXmlBase; it only holds what a caller passes to setStyleExprs.
     */
    private transient List<IExpr> _styleExprs;

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final DataLabelProperty getDataLabel() {
        return dataLabel;
    }

    /**
     * false is stored as null rather than Boolean.FALSE, so an unset label and a hidden label look
     * the same.
     */
    public final void setShowLabel(boolean isShowLabel) {
        dataLabel.setShow(isShowLabel ? Boolean.TRUE : null);
    }

    public final boolean isShowLabel() {
        return dataLabel.isShow();
    }

    public final void setLabelOverlappable(boolean labelOverlappable) {
        dataLabel.setOverlappable(labelOverlappable);
    }

    public final boolean isLabelOverlappable() {
        return dataLabel.isOverlappable();
    }

    public final void setLabelContentType(Integer labelContentType) {
        dataLabel.setContentType(labelContentType);
    }

    public final Integer getLabelContentType() {
        return dataLabel.getContentType();
    }

    public final void setLabelPosition(String labelPosition) {
        dataLabel.setPosition(labelPosition);
    }

    public final String getLabelPosition() {
        return dataLabel.getPosition();
    }

    public final void setLabelTextColor(String labelTextColor) {
        dataLabel.setTextColor(labelTextColor);
    }

    public final String getLabelTextColor() {
        return dataLabel.getTextColor();
    }

    public final void setLabelTextSize(Integer labelTextSize) {
        dataLabel.setTextSize(labelTextSize);
    }

    public final Integer getLabelTextSize() {
        return dataLabel.getTextSize();
    }

    public final void setLabelTextBold(boolean labelTextBold) {
        dataLabel.setTextBold(labelTextBold ? Boolean.TRUE : null);
    }

    public final boolean isLabelTextBold() {
        return dataLabel.isTextBold();
    }

    public final void setLabelTextItalic(boolean labelTextItalic) {
        dataLabel.setTextItalic(labelTextItalic ? Boolean.TRUE : null);
    }

    public final boolean isLabelTextItalic() {
        return dataLabel.isTextItalic();
    }

    public final void setLabelOverlapStrategy(Integer labelOverlapStrategy) {
        dataLabel.setOverlapStrategy(labelOverlapStrategy);
    }

    public final Integer getLabelOverlapStrategy() {
        return dataLabel.getOverlapStrategy();
    }

    public final void setLabelPercentDecimal(Integer labelPercentDecimal) {
        dataLabel.setPercentDecimal(labelPercentDecimal);
    }

    public final Integer getLabelPercentDecimal() {
        return dataLabel.getPercentDecimal();
    }

    public final void setShowLegend(ShowLegend showLegend) {
        this.showLegend = showLegend;
    }

    public final ShowLegend getShowLegend() {
        return showLegend;
    }

    public final void setShowDataEmptyTips(ShowDataEmptyTips showDataEmptyTips) {
        this.showDataEmptyTips = showDataEmptyTips;
    }

    public final ShowDataEmptyTips getShowDataEmptyTips() {
        return showDataEmptyTips;
    }

    /**
     * YES gives true and NO gives false; AUTO or null falls through to the subclass default, which
     * is true in this class.
     */
    public final boolean isShowDataEmptyTips() {
        if (showDataEmptyTips == ShowDataEmptyTips.YES) {
            return true;
        } else if (showDataEmptyTips == ShowDataEmptyTips.NO) {
            return false;
        }

        return isShowDataEmptyTipsByDefault();
    }

    /**
     * 默认是否显示数据为空时的提示
     */
    protected boolean isShowDataEmptyTipsByDefault() {
        return true;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Creates LinkTargets on first call. After that toXmlBase writes a Linkage node even if no
     * items were ever added, so read-only callers should use hasLinkageTarget instead.
     */
    public final LinkTargets getLinkage() {
        if (linkTargets == null) {
            linkTargets = new LinkTargets();
        }

        return linkTargets;
    }

    public final boolean hasLinkageTarget() {
        return linkTargets != null && linkTargets.getItemsCount() > 0;
    }

    public final boolean hasDataDetailExamining() {
        return dataDetailExamining != null && dataDetailExamining;
    }

    public final List<String> getStyleScripts() {
        return styleScripts;
    }

    /**
     * Returns null here, which means no style script parser type; subclasses override this to
     * supply one.
     */
    public StyleScriptParser.Type getStyleScriptParserType() {
        return null;
    }

    public final void setStyleExprs(List<IExpr> exprs) {
        _styleExprs = exprs;
    }

    public final List<IExpr> getStyleExprs() {
        return _styleExprs;
    }

    public final CustomPalette getCustomPalette() {
        return palette;
    }

    public final void setCustomPalette(CustomPalette palette) {
        this.palette = palette;
    }

    /**
     * The do/while(false) works as a block that can be left early with break. It adds at most one
     * gradient key to attr, and adds none when there is no palette, no gradient or no colour
     * stops.
     */
    protected final void customPaletteToRenderAttr(Map<String, Object> attr) {
        do {
            if (palette == null) {
                break;
            }

            CustomPalette.AbstractGradientModel gradient = palette.getGradient();
            if (gradient == null) {
                break;
            }

            if (gradient instanceof CustomPalette.GradientSameHue) {
                Map<String, Object> attrGradient = new HashMap<>();
                attrGradient.put("obvious", ((CustomPalette.GradientSameHue) gradient).getObvious());
                attrGradient.put("reverse", ((CustomPalette.GradientSameHue) gradient).getReverse());
                attr.put("gradientSameHueMode", attrGradient);
            } else if (gradient instanceof CustomPalette.GradientTransparent) {
                Map<String, Object> attrGradient = new HashMap<>();
                attrGradient.put("opacity", ((CustomPalette.GradientTransparent) gradient).getOpacity());
                attrGradient.put("reverse", ((CustomPalette.GradientTransparent) gradient).getReverse());
                attr.put("gradientTransparentMode", attrGradient);
            } else if (gradient instanceof CustomPalette.GradientCommon) {
                boolean isEmpty = true;
                // Each ColorStop percent becomes a 0–1 offset, so 25 becomes 0.25F. If every inner
                // list is empty, for example [[], []], isEmpty stays true and nothing is written.
                List<List<CustomPalette.GradientCommon.ColorStop>> paletteCorrespond = ((CustomPalette.GradientCommon) gradient).getPaletteCorrespond();
                if (CollectionUtils.isNotEmpty(paletteCorrespond)) {
                    List<List<Map<String, Object>>> attrGradientCustomModes = new ArrayList<>();
                    for (List<CustomPalette.GradientCommon.ColorStop> colorStops : paletteCorrespond) {
                        List<Map<String, Object>> attrItems = new ArrayList<>();
                        for (CustomPalette.GradientCommon.ColorStop colorStop : colorStops) {
                            Map<String, Object> attrItem = new HashMap<>();
                            attrItem.put("numOffset", colorStop.getPercent() / 100.0F);
                            attrItem.put("color", colorStop.getColor());
                            isEmpty = false;
                            attrItems.add(attrItem);
                        }

                        attrGradientCustomModes.add(attrItems);
                    }

                    if (isEmpty) {
                        break;
                    }

                    attr.put("gradientCustomModes", attrGradientCustomModes);
                }
            }
        } while (false);
    }

    /**
     * false is stored as null, so toXmlBase writes the attribute only when animation is on.
     */
    public final void setAnimation(boolean isAnimation) {
        this.animation = isAnimation ? Boolean.TRUE : null;
    }

    public final boolean isAnimation() {
        return animation != null && animation;
    }

    /**
     * Creates JumpSettings lazily; hasJumpSettings and toXmlBase look at the field directly, so an
     * empty instance is neither reported nor persisted.
     */
    public final JumpSettings getJumpSettings() {
        if (jumpSettings == null) {
            jumpSettings = new JumpSettings();
        }

        return jumpSettings;
    }

    public final void setJumpSettings(JumpSettings jumpSettings) {
        this.jumpSettings = jumpSettings;
    }

    public final boolean hasJumpSettings() {
        return jumpSettings != null && jumpSettings.getItemsCount() > 0;
    }

    public final List<ConditionalStyleCard> getConditionalStyleCards() {
        return conditionalStyleCards;
    }

    public final void setConditionalStyleCards(List<ConditionalStyleCard> conditionalStyleCards) {
        this.conditionalStyleCards = conditionalStyleCards;
    }

    public final String getLabelFormat() {
        return dataLabel.getFormat();
    }

    /**
     * 查找 ChartProperty 所用到的原始字段
     *
     * @return 字段的完整路径集合
     */
    public final Set<String> searchUsedMetaFields() {
        final Set<String> fields = new HashSet<>();

        // The provider is given null for xdim, and every search it makes returns a null MetaField.
        // The search only records the full name it was asked for.
        if (this instanceof IAdditionalMeasureProvider) {
            ((IAdditionalMeasureProvider) this)
                    .confirmAdditionalMeasure(null, new IAdditionalMeasureProvider.IMetaFieldSearcher() {
                        @Override
                        public MetaField search(String fullName) {
                            fields.add(fullName);
                            return null;
                        }
                    });
        }

        //配置的Linkage目标字段
        if (linkTargets != null) {
            int c = linkTargets.getItemsCount();
            for (int i = 0; i < c; ++i) {
                LinkTargets.LinkTargetItem item = linkTargets.getItem(i);

                // Items without a foreign key are skipped, so null never enters the set.
                String field = item.getForeignKey();
                if (field != null) {
                    fields.add(field);
                }
            }
        }

        return fields;
    }

    /**
     * The base attributes are written before the subclass part, and fromXml reads in the same
     * order.
     */
    public final void toXml(IXmlElement node) {
        toXmlBase(node);
        toXmlMore(node);
    }

    private void toXmlBase(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "title", title);

        // CR and LF are swapped for two box-drawing characters so that line breaks survive being
        // stored in an XML attribute; fromXmlBase swaps them back.
        if (description != null) {
            String encoded = description
                    .replaceAll("\r", "┆")
                    .replaceAll("\n", "┇");
            XmlUtil.writeAttrWhenExist(node, "description", encoded);
        }

        if (showLegend != null) {
            XmlUtil.writeAttrWhenExist(node, "showLegend", showLegend.toPersistance());
        }

        // AUTO is not written. Because fromXmlBase reads a missing attribute as AUTO, a null value
        // also comes back as AUTO.
        if (showDataEmptyTips != null && showDataEmptyTips != ShowDataEmptyTips.AUTO) {
            XmlUtil.writeAttrWhenExist(node, "showDataEmptyTips",
                    showDataEmptyTips.toPersistance());
        }

        if (linkTargets != null) {
            IXmlElement nodeLinkage = XmlUtil.createNode("Linkage");
            linkTargets.toXml(nodeLinkage);
            node.addChild(nodeLinkage);
        }

        // Each script becomes one CDATA Item, kept in list order. An empty list still writes an
        // empty StyleScript node, which reads back as null.
        if (styleScripts != null) {
            IXmlElement nodeScripts = XmlUtil.createNode("StyleScript");
            for (int i = 0; i < styleScripts.size(); ++i) {
                String script = styleScripts.get(i);
                IXmlElement nodeItem = XmlUtil.createNode("Item");
                XmlUtil.addCdata(nodeItem, script);
                nodeScripts.addChild(nodeItem);
            }
            node.addChild(nodeScripts);
        }

        // The palette is written as two sibling nodes, Palette for the base and Gradient for the
        // gradient; fromXmlBase rebuilds it if either one is present.
        if (palette != null) {
            IXmlElement nodePalette = XmlUtil.createNode("Palette");
            IXmlElement nodeGradient = XmlUtil.createNode("Gradient");

            palette.baseToXml(nodePalette);
            palette.gradientToXml(nodeGradient);

            node.addChild(nodePalette);
            node.addChild(nodeGradient);
        }

        XmlUtil.writeAttrBoolWhenExist(node, "animation", animation);
        XmlUtil.writeAttrBoolWhenExist(node, "dataDetailExamining", dataDetailExamining);
        XmlUtil.writeAttrBoolWhenExist(node, "tooltipsHide", tooltipsHide);

        // DataLabel
        {
            IXmlElement dlNode = XmlUtil.createNode("DataLabel");
            dataLabel.toXml(dlNode);
            node.addChild(dlNode);
        }

        if (jumpSettings != null && jumpSettings.getItemsCount() > 0) {
            IXmlElement jsNode = XmlUtil.createNode("JumpSettings");
            jumpSettings.toXml(jsNode);
            node.addChild(jsNode);
        }
    }

    public final void fromXml(IXmlElement node) throws PersistentModelParseException {
        fromXmlBase(node);
        fromXmlMore(node);
    }

    /**
     * Assigns most fields outright, but adds style scripts onto any existing list and fills the
     * existing linkage, jump settings and data label objects in place.
     */
    protected final void fromXmlBase(IXmlElement node) throws PersistentModelParseException {
        title = XmlUtil.readAttrWhenExist(node, "title");

        description = XmlUtil.readAttrWhenExist(node, "description");
        if (description != null) {
            description = description
                    .replaceAll("┆", "\r")
                    .replaceAll("┇", "\n");
        }

        String legend = XmlUtil.readAttrWhenExist(node, "showLegend");
        // A missing attribute keeps showLegend null, which is not the same as NON, the value an
        // unrecognised name becomes.
        showLegend = legend == null ? null : ShowLegend.fromPersistance(legend);

        String showTips = XmlUtil.readAttrWhenExist(node, "showDataEmptyTips");
        showDataEmptyTips = showTips == null ? ShowDataEmptyTips.AUTO
                : ShowDataEmptyTips.fromPersistance(showTips);

        IXmlElement nodeLinkage = node.getChild("Linkage");
        if (nodeLinkage != null) {
            // getLinkage creates the object if needed, so a Linkage node in the input always
            // leaves linkTargets non-null.
            getLinkage().fromXml(nodeLinkage);
        }

        IXmlElement nodeScripts = node.getChild("StyleScript");
        if (nodeScripts != null) {
            List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeScripts, "Item");
            for (int i = 0; i < itemNodes.size(); ++i) {
                IXmlElement nodeItem = itemNodes.get(i);
                String script = XmlUtil.getCdata(nodeItem);
                if (styleScripts == null) {
                    styleScripts = new ArrayList<>();
                }
                styleScripts.add(script);
            }
        }

        IXmlElement nodePalette = node.getChild("Palette");
        IXmlElement nodeGradient = node.getChild("Gradient");
        if (nodePalette != null || nodeGradient != null) {
            palette = new CustomPalette();

            if (nodePalette != null) {
                palette.baseFromXml(nodePalette);
            }

            if (nodeGradient != null) {
                palette.gradientFromXml(nodeGradient);
            }
        }

        // These read as Boolean and can be null; the is/has accessors treat null as false.
        animation = XmlUtil.readAttrBoolWhenExist(node, "animation");
        dataDetailExamining = XmlUtil.readAttrBoolWhenExist(node, "dataDetailExamining");
        tooltipsHide = XmlUtil.readAttrBoolWhenExist(node, "tooltipsHide");

        // DataLabel
        {
            IXmlElement dlNode = node.getChild("DataLabel");
            if (dlNode != null) {
                // Without a DataLabel child, the label settings are read from attributes of the
                // chart node itself by fromXmlLegacy.
                dataLabel.fromXml(dlNode);
            } else {
                // 兼容
                dataLabel.fromXmlLegacy(node);
            }
        }

        IXmlElement jsNode = node.getChild("JumpSettings");
        if (jsNode != null) {
            getJumpSettings().fromXml(jsNode);
        }
    }

    /**
     * Called by toXml after the base attributes, to write subclass-specific content into the same
     * node.
     */
    protected abstract void toXmlMore(IXmlElement node);

    protected abstract void fromXmlMore(IXmlElement node) throws PersistentModelParseException;

    /**
     * Builds the attribute map used for rendering; subclasses can add palette gradient entries
     * through customPaletteToRenderAttr.
     */
    public abstract Map<String, Object> toRenderAttr();

}
