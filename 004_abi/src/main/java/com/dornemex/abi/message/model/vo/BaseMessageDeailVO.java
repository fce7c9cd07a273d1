/*
 * Adds display strings to the message detail view, chiefly a relative send-date label worked out
 * on every call from the inherited send date and the current clock. Labels are looked up through
 * Messages in the base common project; sendDateStr and messageContentStr are plain holders filled
 * by callers.
 */
package com.dornemex.abi.message.model.vo;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.util.DateUtils;

import java.util.Calendar;

public class BaseMessageDeailVO extends AbstractMessageDetailVO {

    private String sendDateStr;

    private String messageContentStr;

    /**
     * Ordered so that Calendar.DAY_OF_WEEK minus one indexes it: Sunday (1) gives 0 and Saturday
     * (7) gives 6.
     */
    private static final String[] WEEKDAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday",
            "saturday" };

    protected static String getWeekdayString(int index) {
        return Messages.getMLS(WEEKDAYS[index], "", Messages.ProjectName.ABI_BASE_COMMON);
    }

    public String getSendDateRuleStr() {
        if (getSendDate() == null) {
            return null;
        }

        Calendar currentDate = Calendar.getInstance();
        Calendar zeroTodayDate = Calendar.getInstance();
        zeroTodayDate.set(Calendar.HOUR_OF_DAY, 0);
        zeroTodayDate.set(Calendar.MINUTE, 0);
        zeroTodayDate.set(Calendar.SECOND, 0);

        // Sent at or after today's midnight: only the time is shown, e.g. 14:05.
        if (zeroTodayDate.getTimeInMillis() <= getSendDate().getTime()) {
            return DateUtils.DateToString(getSendDate(), "HH:mm");
        } else {
            zeroTodayDate.add(Calendar.DAY_OF_MONTH, -1);
            if (zeroTodayDate.getTimeInMillis() <= getSendDate().getTime()) {
                return Messages.getMLS("yesterday", "昨天", Messages.ProjectName.ABI_BASE_COMMON);
            } else {
                // Two more days back puts the boundary three midnights before today; on a Friday
                // that is Tuesday 00:00, so Tuesday and Wednesday sends show weekday names and
                // Monday ones show yyyy/MM/dd.
                zeroTodayDate.add(Calendar.DAY_OF_MONTH, -2);
                if (zeroTodayDate.getTimeInMillis() <= getSendDate().getTime()) {

                    currentDate.setTimeInMillis(getSendDate().getTime());
                    int w = currentDate.get(Calendar.DAY_OF_WEEK) - 1;
                    if (w < 0)
                        w = 0;
                    return getWeekdayString(w);
                } else {
                    return DateUtils.DateToString(getSendDate(), "yyyy/MM/dd");
                }
            }
        }
    }

    public void setSendDateStr(String sendDateStr) {
        this.sendDateStr = sendDateStr;
    }

    public String getSendDateStr() {
        return sendDateStr;
    }

    public void setMessageContentStr(String messageContentStr) {
        this.messageContentStr = messageContentStr;
    }

    public String getMessageContentStr() {
        return messageContentStr;
    }

}
