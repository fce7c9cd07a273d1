/*
 * Holds when a job runs and converts that to and from XML attributes. toXml writes period, times,
 * interval and the optional cron expression; fromXml reads them back, turning bad numbers or an
 * unknown period into ScheduleModelParseException. The persisted period is the lower-case enum
 * name.
 */
package com.dornemex.abi.schedule.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;

/**
 * When a job runs: once at the start time, or repeatedly every interval of the period from the
 * start time (minutes, hours, days, weeks, months), or at the times of a cron expression; never
 * after the end time (0: no end). Times are milliseconds since the epoch.
 */
public class Schedule {

    public enum Period {
        ONCE, MINUTE, HOUR, DAY, WEEK, MONTH, CRON;

        /**
         * DAY is written as "day"; fromPersistance reads it back.
         */
        public String toPersistance() {
            return name().toLowerCase();
        }

        /**
         * Matching ignores case and surrounding blanks, so " Week " gives WEEK; null or any other
         * text throws.
         */
        public static Period fromPersistance(String text) throws ScheduleModelParseException {
            if (text != null) {
                for (Period period : values()) {
                    if (period.name().equalsIgnoreCase(text.trim())) {
                        return period;
                    }
                }
            }
            throw new ScheduleModelParseException("unknown schedule period: " + text);
        }
    }

    private Period period;

    private long startTime;

    private long endTime;

    /**
     * Starts at 1, and fromXml falls back to 1 when the attribute is missing or empty.
     */
    private int interval = 1;

    private String cronExpression;

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    /**
     * Writes the schedule as attributes of the element. A schedule without period writes nothing.
     */
    public void toXml(IXmlElement element) {
        // Without a period no attribute at all is written, so fromXml later returns early and no
        // job is read.
        if (period == null) {
            return;
        }
        element.setAttribute("period", period.toPersistance());
        element.setAttribute("startTime", String.valueOf(startTime));
        element.setAttribute("endTime", String.valueOf(endTime));
        element.setAttribute("interval", String.valueOf(interval));
        // The cron attribute appears only when an expression is set; the other four are always
        // written.
        if (cronExpression != null) {
            element.setAttribute("cron", cronExpression);
        }
    }

    /**
     * Reads what toXml wrote. A null element or one without period leaves the schedule without
     * period (no job).
     */
    public void fromXml(IXmlElement element) throws ScheduleModelParseException {
        if (element == null) {
            return;
        }
        String periodText = element.getAttribute("period");
        // An absent or empty period returns before any field is assigned, so the schedule keeps
        // whatever values it already had.
        if (periodText == null || periodText.isEmpty()) {
            return;
        }
        // The period is assigned before the numbers are parsed, so a bad number leaves the period
        // set and any earlier numbers already replaced.
        period = Period.fromPersistance(periodText);
        try {
            startTime = parseLong(element.getAttribute("startTime"), 0L);
            endTime = parseLong(element.getAttribute("endTime"), 0L);
            // The value is parsed as a long and then cast, so anything beyond int range wraps; for
            // example 4294967297 becomes 1.
            interval = (int) parseLong(element.getAttribute("interval"), 1L);
        } catch (NumberFormatException e) {
            throw new ScheduleModelParseException("bad schedule number", e);
        }
        // Always overwritten with what the element holds, even when toXml wrote no cron attribute.
        cronExpression = element.getAttribute("cron");
    }

    private static long parseLong(String text, long defaultValue) {
        // The empty check comes before the trim, so " " is trimmed to "" and fails Long.parseLong,
        // which fromXml reports as ScheduleModelParseException.
        return text == null || text.isEmpty() ? defaultValue : Long.parseLong(text.trim());
    }
}
