/*
 * Keeps a relative range's settings and writes them to or reads them from attributes of an XML
 * element; nothing here checks how the settings combine. Two ranges are equal only when all five
 * settings match, so the same period with another anchor is a different range.
 */
package com.dornemex.abi.common.daterange;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.Objects;

/**
 * A date range given relative to now (or to an anchor time), as a filter keeps it; the dates are
 * worked out when it runs (RuntimeRelativeDateRange).
 * <ul>
 * <li>whichPeriod: the one period at that offset from the current one (0 this, -1 the previous);</li>
 * <li>else fromNowOn: the current period with the N periods before (N &lt; 0) or after (N &gt; 0);</li>
 * <li>else the current period.</li>
 * </ul>
 * upToNow ends the range at the present moment when the range holds it.
 */
public class RelativeDateRange {

    /**
     * The unit of a relative range.
     */
    public enum RelativePeriodEnum {
        Minute,
        Hour,
        Day,
        Week,
        Month,
        Quarter,
        Year;

        /**
         * The constant's name is what XML keeps, so renaming a constant stops ranges saved under
         * the old name from reading.
         */
        public String toPersistance() {
            return name();
        }

        /**
         * Matches ignoring case and surrounding spaces, e.g. " month " gives Month; null or an
         * unknown name throws IllegalArgumentException, which fromXml passes on.
         */
        public static RelativePeriodEnum fromPersistance(String name) {
            if (name != null) {
                for (RelativePeriodEnum period : values()) {
                    if (period.name().equalsIgnoreCase(name.trim())) {
                        return period;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown relative period: " + name);
        }
    }

    private RelativePeriodEnum relativePeriod;
    /**
     * Integer, not int, so null means not set, which is what picks between the whichPeriod,
     * fromNowOn and current-period cases.
     */
    private Integer whichPeriod;
    private Integer fromNowOn;
    private boolean upToNow;
    /** Time the range is relative to, in milliseconds; null: now. */
    private Long anchor;

    /**
     * Leaves all settings null or false, so fromXml can fill a fresh object.
     */
    public RelativeDateRange() {
    }

    public RelativePeriodEnum getRelativePeriod() {
        return relativePeriod;
    }

    public void setRelativePeriod(RelativePeriodEnum relativePeriod) {
        this.relativePeriod = relativePeriod;
    }

    public Integer getWhichPeriod() {
        return whichPeriod;
    }

    public void setWhichPeriod(Integer whichPeriod) {
        this.whichPeriod = whichPeriod;
    }

    public Integer getFromNowOn() {
        return fromNowOn;
    }

    public void setFromNowOn(Integer fromNowOn) {
        this.fromNowOn = fromNowOn;
    }

    public boolean isUpToNow() {
        return upToNow;
    }

    public void setUpToNow(boolean upToNow) {
        this.upToNow = upToNow;
    }

    public Long getAnchor() {
        return anchor;
    }

    public void setAnchor(Long anchor) {
        this.anchor = anchor;
    }

    public void toXml(IXmlElement node) {
        // Without a period no attribute is written, and fromXml then reads null back.
        if (relativePeriod != null) {
            XmlUtil.writeAttrWhenExist(node, "period", relativePeriod.toPersistance());
        }
        XmlUtil.writeAttrIntWhenExist(node, "whichPeriod", whichPeriod);
        XmlUtil.writeAttrIntWhenExist(node, "fromNowOn", fromNowOn);
        XmlUtil.writeAttrDefaultFalse(node, "upToNow", upToNow);
        XmlUtil.writeAttrLongWhenExist(node, "anchor", anchor);
    }

    /**
     * Every field is assigned, so reading into a used object keeps none of its old settings.
     */
    public void fromXml(IXmlElement node) {
        String period = XmlUtil.readAttrWhenExist(node, "period");
        // A missing attribute gives null instead of calling fromPersistance, which would throw on
        // null.
        this.relativePeriod = period == null ? null : RelativePeriodEnum.fromPersistance(period);
        this.whichPeriod = XmlUtil.readAttrIntWhenExist(node, "whichPeriod");
        this.fromNowOn = XmlUtil.readAttrIntWhenExist(node, "fromNowOn");
        this.upToNow = XmlUtil.readAttrDefaultFalse(node, "upToNow");
        this.anchor = XmlUtil.readAttrLongWhenExist(node, "anchor");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RelativeDateRange that = (RelativeDateRange) o;
        // The enum is compared with ==, while the boxed Integer and Long fields go through
        // Objects.equals, so two nulls count as equal.
        return upToNow == that.upToNow && relativePeriod == that.relativePeriod
                && Objects.equals(whichPeriod, that.whichPeriod) && Objects.equals(fromNowOn, that.fromNowOn)
                && Objects.equals(anchor, that.anchor);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal ranges share a hash code.
        return Objects.hash(relativePeriod, whichPeriod, fromNowOn, upToNow, anchor);
    }

    @Override
    public String toString() {
        return "RelativeDateRange{period=" + relativePeriod + ", whichPeriod=" + whichPeriod + ", fromNowOn="
                + fromNowOn + ", upToNow=" + upToNow + ", anchor=" + anchor + '}';
    }
}
