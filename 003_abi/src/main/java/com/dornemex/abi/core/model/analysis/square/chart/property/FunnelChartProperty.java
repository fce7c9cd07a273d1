/*
 * Holds funnel chart settings: name sorting, hiding of negative values, how ratios are computed,
 * ladder style, positions of the name, value and ratio labels, and a ratio format. Enum fields are
 * stored by constant name and read back with a fallback constant for unknown names, while absent
 * attributes leave fields null. toRenderAttr turns the label positions into integer codes from 0
 * to 3 and exposes the ladder, ratio mode and format. Sorting and negative hiding are available
 * only through their own getters.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * 漏斗图。
 */
public class FunnelChartProperty extends AbstractChartProperty {

    /**
     * 占比方式。
     */
    public enum RatioBy {

        /** 占上一步 */
        STEP,

        /** 占开始 */
        START,

        /** 百分比 */
        TOTAL;

        public String toPersistance() {
            return name();
        }

        /**
         * Unknown or null names fall back to STEP instead of failing the load.
         */
        public static RatioBy fromPersistance(String name) {
            try {
                return valueOf(name);
            }
            catch (Exception ex) {
                return STEP;
            }
        }
    }

    /**
     * 阶梯样式。
     */
    public enum Ladder {

        /** 实际 */
        ACTUAL,

        /** 完美 */
        PERFECT;

        public String toPersistance() {
            return name();
        }

        /**
         * Falls back to PERFECT for unknown names, but an absent attribute still leaves ladder
         * null rather than PERFECT.
         */
        public static Ladder fromPersistance(String name) {
            try {
                return valueOf(name);
            }
            catch (Exception ex) {
                return PERFECT;
            }
        }
    }

    /**
     * 标签位置。
     */
    public enum Position {

        /** 隐藏 */
        HIDE,

        /** 左 */
        LEFT,

        /** 中 */
        CENTER,

        /** 右 */
        RIGHT;

        public String toPersistance() {
            return name();
        }

        /**
         * Falls back to HIDE, which translateAttrLabelPosition maps to 0, just like a null
         * position.
         */
        public static Position fromPersistance(String name) {
            try {
                return valueOf(name);
            }
            catch (Exception ex) {
                return HIDE;
            }
        }
    }

    /**
     * Boxed so that "not set" differs from false; toXmlMore passes the null on, and the getter
     * reports it as false.
     */
    private Boolean sortByName; // 是否按名称排序

    private Boolean hideNegative; // 当数据包含负数的时候是否排除负数，默认为否 true：隐藏 false：显示

    private RatioBy ratioBy; // 占比计算方式

    private Ladder ladder; // 阶梯样式

    private Position nameLabel; // 名称标签位置，默认为不显示

    private Position valueLabel; // 值标签位置，默认为不显示

    private Position ratioLabel; // 占比标签位置，默认为不显示

    private String ratioFormat; // 占比格式（如果需要显示占比标签的话），默认为空

    /**
     * Both null and FALSE give false.
     */
    public boolean isSortByName() {
        return Boolean.TRUE.equals(sortByName);
    }

    public boolean isHideNegative() {
        return Boolean.TRUE.equals(hideNegative);
    }

    public RatioBy getRatioBy() {
        return ratioBy;
    }

    public Ladder getLadder() {
        return ladder;
    }

    public Position getNameLabelPosition() {
        return nameLabel;
    }

    public Position getValueLabelPosition() {
        return valueLabel;
    }

    public Position getRatioLabelPosition() {
        return ratioLabel;
    }

    public String getRatioFormat() {
        return ratioFormat;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Boolean fields are passed boxed, so an unset value reaches the when-exist writer as
        // null.
        XmlUtil.writeAttrBoolWhenExist(node, "sortByName", sortByName);
        XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", hideNegative);
        XmlUtil.writeAttrWhenExist(node, "ratioBy",
                ratioBy == null ? null : ratioBy.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "ladder",
                ladder == null ? null : ladder.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "nameLabel",
                nameLabel == null ? null : nameLabel.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "valueLabel",
                valueLabel == null ? null : valueLabel.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "ratioLabel",
                ratioLabel == null ? null : ratioLabel.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "ratioFormat", ratioFormat);
    }

    @Override
    protected void fromXmlMore(IXmlElement node)
            throws PersistentModelParseException {
        sortByName = XmlUtil.readAttrBoolWhenExist(node, "sortByName");
        hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");

        String rb = XmlUtil.readAttrWhenExist(node, "ratioBy");
        // An absent attribute gives null; only a present but unknown value triggers the enum
        // fallback.
        ratioBy = rb == null ? null : RatioBy.fromPersistance(rb);

        String ld = XmlUtil.readAttrWhenExist(node, "ladder");
        ladder = ld == null ? null : Ladder.fromPersistance(ld);

        String nlb = XmlUtil.readAttrWhenExist(node, "nameLabel");
        nameLabel = nlb == null ? null : Position.fromPersistance(nlb);

        String vllb = XmlUtil.readAttrWhenExist(node, "valueLabel");
        valueLabel = vllb == null ? null : Position.fromPersistance(vllb);

        String rtlb = XmlUtil.readAttrWhenExist(node, "ratioLabel");
        ratioLabel = rtlb == null ? null : Position.fromPersistance(rtlb);

        ratioFormat = XmlUtil.readAttrWhenExist(node, "ratioFormat");
    }

    @Override
    public Map<String, Object> toRenderAttr() {
        // Each position is converted separately; a null position, as left by a missing attribute,
        // becomes 0.
        int labelNamePosition = translateAttrLabelPosition(getNameLabelPosition());
        int labelValuePosition = translateAttrLabelPosition(getValueLabelPosition());
        int labelPercentPosition = translateAttrLabelPosition(getRatioLabelPosition());

        Map<String, Object> attr = new HashMap<String, Object>();
        // A null ladder gives false, so only PERFECT turns this on, whether stored explicitly or
        // reached through the fallback for an unknown name.
        attr.put("ladderPerfect",
                getLadder() == FunnelChartProperty.Ladder.PERFECT);
        attr.put("labelNamePosition", labelNamePosition);
        attr.put("labelValuePosition", labelValuePosition);
        attr.put("labelPercentPosition", labelPercentPosition);
        // The key is "radioBy" while the attribute is "ratioBy"; the value is the stored enum
        // name, or null when unset.
        attr.put("radioBy", getRatioBy() == null ? null : getRatioBy().toPersistance());
        attr.put("percentageFormat", getRatioFormat());

        return attr;
    }

    /*
     * 标签位置转换为渲染用的数值：0 隐藏，1 左，2 中，3 右
     */
    private int translateAttrLabelPosition(Position position) {
        int FunnelAttr_LABEL_NONE = 0;
        int FunnelAttr_LABEL_LEFT = 1;
        int FunnelAttr_LABEL_CENTER = 2;
        int FunnelAttr_LABEL_RIGHT = 3;
        // HIDE and null both fall through to 0. Example: RIGHT gives 3 and CENTER gives 2.
        return position == Position.LEFT ? FunnelAttr_LABEL_LEFT
                : position == Position.RIGHT ? FunnelAttr_LABEL_RIGHT
                        : position == Position.CENTER ? FunnelAttr_LABEL_CENTER
                                : FunnelAttr_LABEL_NONE;
    }

}
