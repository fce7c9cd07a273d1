/*
 * Constants for theme details, plus conversion of stored schedule XML bytes into a Schedule. All
 * checked failures from reading, XML parsing and schedule parsing are rethrown as SQLException, so
 * callers handle a single exception type.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.Schedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

public class ThemeDetailUtil {
    
    public static final String TYPE_SUBJECT = "0";
    
    public static final int EMAIL_PUSH = -1;
    
    public static final String TIMING_EXTRACTION = "timing";
    
    public static final String REALTIME_EXTRACTION = "realTime";

    
    /**
     * Copies the bytes into a ByteArrayOutputStream, and parses them as XML into a fresh Schedule
     * only when there is at least one byte.
     */
    public static Schedule bytes2Schedule(byte[] scheduleBytes) throws SQLException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        Schedule schedule = new Schedule();
        try {
            outputStream.write(scheduleBytes);
            // A zero-length array skips parsing, so the caller gets a default Schedule that has
            // not been filled from any XML.
            if (outputStream.size() > 0) {
                in = new ByteArrayInputStream(outputStream.toByteArray());
                IXmlElement nodeSchedule = XmlUtil.loadRootElement(in);
                schedule.fromXml(nodeSchedule);
            }
            return schedule;
        } catch (IOException e) {
            // IOException, XmlParsingException and ScheduleModelParseException are each wrapped
            // unchanged as the cause of a new SQLException.
            throw new SQLException(e);
        } catch (XmlParsingException e) {
            throw new SQLException(e);
        } catch (ScheduleModelParseException e) {
            throw new SQLException(e);
        }
    }
}
