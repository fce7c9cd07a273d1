/*
 * Writes the affected targets into the widget XML ahead of each calendar filter's own content, and
 * turns a relative period into a millisecond range. toXmlMore and fromXmlMore both handle the
 * Affected child first and then call the subclass hook, so subclass content always follows it.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.affected.AffectedTargets;

/**
 * Base of the calendar filters (year, quarter, month, day). The targets it affects are written
 * in an "Affected" child, then the subclass's own part.
 */
public abstract class AbstractCalendar extends AbstractWidget {

    private AffectedTargets affectedTargets;

    protected abstract void calendarToXml(IXmlElement node);

    protected abstract void calendarFromXml(IXmlElement node) throws PersistentModelParseException;

    @Override
    protected void toXmlMore(IXmlElement node) {
        if (this.affectedTargets != null) {
            IXmlElement nodeAffected = XmlUtil.createNode("Affected");
            this.affectedTargets.toXml(nodeAffected);
            node.addChild(nodeAffected);
        }
        calendarToXml(node);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // Reset first, so a reused instance drops targets that the XML no longer has.
        this.affectedTargets = null;
        IXmlElement nodeAffected = XmlUtil.getChild(node, "Affected");
        if (nodeAffected != null) {
            this.affectedTargets = new AffectedTargets();
            this.affectedTargets.fromXml(nodeAffected);
        }
        calendarFromXml(node);
    }

    /**
     * Parses a relative period to its scope. part is "Y", "YQ", "YM" or "YMD" (year, quarter,
     * month, day). Returns {start, end}: the first millisecond of the first day of the period and
     * the first millisecond of its last day.
     */
    public static long[] parseRange(SimpleRalative model, String part) {
        int offset = model == null ? 0 : model.getOffset();
        // Starts from the current time in the default time zone, then sets the time of day to
        // midnight.
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(java.util.Calendar.HOUR_OF_DAY, 0);
        start.set(java.util.Calendar.MINUTE, 0);
        start.set(java.util.Calendar.SECOND, 0);
        start.set(java.util.Calendar.MILLISECOND, 0);
        int field;
        int amount;
        if ("Y".equals(part)) {
            start.set(java.util.Calendar.DAY_OF_YEAR, 1);
            field = java.util.Calendar.YEAR;
            amount = 1;
        } else if ("YQ".equals(part)) {
            start.set(java.util.Calendar.DAY_OF_MONTH, 1);
            // The day is set to 1 before the month moves, so a current day of 31 cannot spill into
            // the following month. For example, month index 4 becomes 4 / 3 * 3 = 3, the first
            // month of the quarter.
            start.set(java.util.Calendar.MONTH, start.get(java.util.Calendar.MONTH) / 3 * 3);
            field = java.util.Calendar.MONTH;
            amount = 3;
        } else if ("YM".equals(part)) {
            start.set(java.util.Calendar.DAY_OF_MONTH, 1);
            field = java.util.Calendar.MONTH;
            amount = 1;
        } else if ("YMD".equals(part)) {
            // The day itself is the period, so no field is reset and offset counts days.
            field = java.util.Calendar.DAY_OF_MONTH;
            amount = 1;
        } else {
            throw new IllegalArgumentException("Unknown period part: " + part);
        }
        // Offset is scaled by the period length: for a quarter, offset -1 moves start back 3
        // months.
        start.add(field, offset * amount);
        java.util.Calendar end = (java.util.Calendar) start.clone();
        end.add(field, amount);
        // end is the first millisecond of the last day, not its end. A quarter starting in month 0
        // ends at midnight on the last day of month 2, so covering that whole day needs one more
        // day.
        end.add(java.util.Calendar.DAY_OF_MONTH, -1);
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    /**
     * A period relative to the current one: offset 0 is the current period, -1 the one before.
     */
    public static class SimpleRalative {
        private int offset;

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void toXml(IXmlElement node) {
            XmlUtil.writeAttrInt(node, "offset", offset);
        }

        public void fromXml(IXmlElement node) {
            Integer value = XmlUtil.readAttrIntWhenExist(node, "offset");
            // A missing offset reads as 0, the current period.
            this.offset = value == null ? 0 : value;
        }
    }
}
