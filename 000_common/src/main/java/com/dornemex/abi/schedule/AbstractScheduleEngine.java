/*
 * Works out when schedules fire and keeps a static registry of job handlers that all engines
 * share. nextFireTime handles three kinds of period. Cron schedules go to the nested Cron parser,
 * a one-off schedule fires at its start time, and the remaining periods step by minutes, hours,
 * days, weeks or months counted from the start time. Any result past the end time is then dropped.
 * cronExpression previews the next five cron times by feeding each result back in as the next base
 * time. Cron turns each field into a BitSet of allowed values, and next walks a Calendar forward
 * field by field until every field matches.
 */
package com.dornemex.abi.schedule;

import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What every schedule engine shares: the job parameters and the run times of a schedule,
 * including cron expressions ("sec min hour day-of-month month day-of-week [year]"; each field
 * *, ?, a value, a range a-b, a step x/n, or a comma list of these; months and weekdays also by
 * their English short names, weekday 1 = Sunday).
 */
public abstract class AbstractScheduleEngine implements IScheduleEngine {

    /**
     * The number of run times that cronExpression lists.
     */
    private static final int NEXT_TIMES = 5;

    /**
     * What a job of one type does when it fires: run for the user with the job's parameters.
     */
    public interface JobHandler {
        void execute(com.dornemex.abi.common.context.UserContext userContext, Map<String, Object> params)
                throws Exception;
    }

    /**
     * Static and concurrent, so every engine instance shares one registry and handlers may be
     * registered from several threads.
     */
    private static final Map<String, JobHandler> HANDLERS = new java.util.concurrent.ConcurrentHashMap<String, JobHandler>();

    /**
     * Binds the jobs of the type ("JobType" of their parameters) to what they do.
     */
    public static void registJobHandler(String jobType, JobHandler handler) {
        // A later call with the same jobType replaces the earlier handler; ConcurrentHashMap
        // rejects a null jobType or handler with a NullPointerException.
        HANDLERS.put(jobType, handler);
    }

    protected static JobHandler getJobHandler(String jobType) {
        // Returns null when no handler was registered for the type.
        return HANDLERS.get(jobType);
    }

    /**
     * A name's index plus 1 is its month number, so JAN is 1 and DEC is 12, matching the month
     * field's range of 1 to 12.
     */
    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
            "NOV", "DEC" };

    /**
     * A name's index plus 1 gives SUN = 1 through SAT = 7, the same numbering as
     * Calendar.DAY_OF_WEEK, which dayMatches reads directly.
     */
    private static final String[] WEEKDAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    @Override
    public AbstractJobParam createJobParam(Map<String, Object> params) {
        // An empty anonymous subclass, so the abstract AbstractJobParam can be built straight from
        // the map.
        return new AbstractJobParam(params) {
        };
    }

    /**
     * The next five run times of the cron expression, as "yyyy-MM-dd HH:mm:ss".
     *
     * @throws ParseException when the expression is not a valid cron expression
     */
    public static List<String> cronExpression(String cronExpression) throws ParseException {
        Cron cron = new Cron(cronExpression);
        // Created on each call rather than shared, and it uses the default time zone, as the
        // Calendar in Cron.next does.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> result = new ArrayList<String>(NEXT_TIMES);
        // Starts from now, and each result becomes the base of the next search; because next
        // always adds at least one second, every listed time is later than the one before it.
        long time = System.currentTimeMillis();
        for (int i = 0; i < NEXT_TIMES; i++) {
            long next = cron.next(time);
            // The list has fewer than five entries when the expression runs out of matches, for
            // example when it names only past years.
            if (next < 0) {
                break;
            }
            result.add(format.format(new Date(next)));
            time = next;
        }
        return result;
    }

    /**
     * The first run time of the schedule after the given time, or -1 when it has none left.
     */
    protected static long nextFireTime(Schedule schedule, long after) throws ParseException {
        // A missing schedule or period means no run is ever due.
        if (schedule == null || schedule.getPeriod() == null) {
            return -1;
        }
        long next;
        if (schedule.getPeriod() == Schedule.Period.CRON) {
            // The base of startTime - 1000 lets a start time that itself matches be returned,
            // because next first adds one second. For example, a start of 10:00:00 with '0 0 10 *
            // * ?' and an earlier after gives 10:00:00.
            next = new Cron(schedule.getCronExpression()).next(Math.max(after, schedule.getStartTime() - 1000));
        } else if (schedule.getPeriod() == Schedule.Period.ONCE) {
            // A one-off schedule is due only while its start time is still later than after; a
            // start time equal to after counts as past.
            next = schedule.getStartTime() > after ? schedule.getStartTime() : -1;
        } else {
            int field;
            switch (schedule.getPeriod()) {
            case MINUTE:
                field = Calendar.MINUTE;
                break;
            case HOUR:
                field = Calendar.HOUR_OF_DAY;
                break;
            case DAY:
                field = Calendar.DAY_OF_MONTH;
                break;
            case WEEK:
                field = Calendar.WEEK_OF_YEAR;
                break;
            // Any period not matched above, MONTH included, steps by months.
            default:
                field = Calendar.MONTH;
                break;
            }
            // An interval of 0 or less is treated as 1.
            int step = Math.max(1, schedule.getInterval());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(schedule.getStartTime());
            // When the start is still later than after, the start itself is returned. Otherwise
            // each candidate is computed as start + step * n from the original start, not added to
            // the previous candidate, so month steps do not drift: a start on Jan 31 with a
            // one-month step gives Feb 28 or 29, then Mar 31. For example, with a start of 08:00,
            // a two-hour step and after = 11:30, the candidates are 10:00 and then 12:00, and
            // 12:00 is returned. The loop runs once per elapsed step, so a one-minute step from a
            // start a year back takes about 525,600 passes.
            for (int n = 1; calendar.getTimeInMillis() <= after; n++) {
                calendar.setTimeInMillis(schedule.getStartTime());
                calendar.add(field, step * n);
            }
            next = calendar.getTimeInMillis();
        }
        // An endTime of 0 or less means the schedule has no end, and a run exactly at endTime is
        // still allowed.
        if (next >= 0 && schedule.getEndTime() > 0 && next > schedule.getEndTime()) {
            return -1;
        }
        return next;
    }

    /**
     * A parsed cron expression.
     */
    private static final class Cron {

        /**
         * In each BitSet, bit v is set when value v is allowed in that field; months count from 1,
         * so bit 1 is January.
         */
        private final BitSet seconds;
        private final BitSet minutes;
        private final BitSet hours;
        private final BitSet daysOfMonth;
        private final BitSet months;
        private final BitSet daysOfWeek;
        /**
         * Null when the expression has only six fields, in which case any year matches.
         */
        private final BitSet years;
        /**
         * True for a bare '*' or '?' in the day-of-month field, which makes dayMatches rely on the
         * day of week alone.
         */
        private final boolean anyDayOfMonth;
        private final boolean anyDayOfWeek;

        Cron(String expression) throws ParseException {
            if (expression == null || expression.trim().isEmpty()) {
                throw new ParseException("empty cron expression", 0);
            }
            // Upper-casing lets month and weekday names match in any case, such as 'jan' or 'Mon'.
            String[] fields = expression.trim().toUpperCase().split("\\s+");
            if (fields.length < 6 || fields.length > 7) {
                throw new ParseException("a cron expression has 6 or 7 fields: " + expression, 0);
            }
            seconds = parse(fields[0], 0, 59, null, 0);
            minutes = parse(fields[1], 0, 59, null, 1);
            hours = parse(fields[2], 0, 23, null, 2);
            daysOfMonth = parse(fields[3], 1, 31, null, 3);
            months = parse(fields[4], 1, 12, MONTHS, 4);
            daysOfWeek = parse(fields[5], 1, 7, WEEKDAYS, 5);
            // A seventh field may only name years from 1970 to 2199.
            years = fields.length == 7 ? parse(fields[6], 1970, 2199, null, 6) : null;
            anyDayOfMonth = "?".equals(fields[3]) || "*".equals(fields[3]);
            anyDayOfWeek = "?".equals(fields[5]) || "*".equals(fields[5]);
        }

        private static BitSet parse(String field, int min, int max, String[] names, int position)
                throws ParseException {
            BitSet bits = new BitSet(max + 1);
            for (String part : field.split(",")) {
                int step = 1;
                String range = part;
                int slash = part.indexOf('/');
                if (slash >= 0) {
                    // The step may range from 1 to the field's max, and it cannot be a name
                    // because names is null here.
                    step = number(part.substring(slash + 1), 1, max, null, position);
                    range = part.substring(0, slash);
                }
                int from;
                int to;
                if ("*".equals(range) || "?".equals(range)) {
                    from = min;
                    to = max;
                } else {
                    int dash = range.indexOf('-');
                    // dash > 0 requires text before the dash, so a leading '-' falls to the
                    // single-value branch, where it is read as a negative number and rejected as
                    // out of range.
                    if (dash > 0) {
                        from = number(range.substring(0, dash), min, max, names, position);
                        to = number(range.substring(dash + 1), min, max, names, position);
                    } else {
                        from = number(range, min, max, names, position);
                        // A single value with a step runs up to the field's max: '5/15' in the
                        // seconds field gives 5, 20, 35 and 50.
                        to = slash >= 0 ? max : from;
                    }
                }
                // Ranges do not wrap around: 'FRI-MON' gives from = 6 and to = 2 and is rejected.
                if (from > to) {
                    throw new ParseException("bad range in cron field " + (position + 1) + ": " + part, position);
                }
                // For example, '0-30/10' in the minutes field sets 0, 10, 20 and 30.
                for (int value = from; value <= to; value += step) {
                    bits.set(value);
                }
            }
            return bits;
        }

        private static int number(String text, int min, int max, String[] names, int position) throws ParseException {
            if (names != null) {
                // Names are tried before numbers. The index plus 1 skips the range check, which
                // still holds because each name table maps exactly onto its field's range.
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(text)) {
                        return i + 1;
                    }
                }
            }
            int value;
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new ParseException("bad value in cron field " + (position + 1) + ": " + text, position);
            }
            if (value < min || value > max) {
                throw new ParseException("value out of range in cron field " + (position + 1) + ": " + text, position);
            }
            return value;
        }

        /**
         * When both day fields are restricted, a match in either one is enough: '0 0 0 1 * MON'
         * fires on the 1st of the month and on every Monday.
         */
        private boolean dayMatches(Calendar calendar) {
            boolean dom = daysOfMonth.get(calendar.get(Calendar.DAY_OF_MONTH));
            boolean dow = daysOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK));
            if (anyDayOfMonth && anyDayOfWeek) {
                return true;
            }
            if (anyDayOfMonth) {
                return dow;
            }
            if (anyDayOfWeek) {
                return dom;
            }
            return dom || dow;
        }

        /**
         * The first matching time after the given one (whole seconds), or -1 within no 200 years.
         */
        long next(long after) {
            // Uses the default time zone, so days and hours are matched in local time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(after);
            // Dropping the milliseconds and stepping one second ahead makes the result strictly
            // later than after and always on a whole second.
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.SECOND, 1);
            // Gives up after 200 years, which ends the search for a past-only year or an
            // impossible date such as '0 0 0 31 2 ?'.
            int lastYear = calendar.get(Calendar.YEAR) + 200;
            while (calendar.get(Calendar.YEAR) <= lastYear) {
                // Coarser fields are checked first. On a mismatch the calendar jumps to the start
                // of the next unit and zeroes the finer fields, so every pass either moves forward
                // or returns.
                if (years != null && !years.get(calendar.get(Calendar.YEAR))) {
                    calendar.add(Calendar.YEAR, 1);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    continue;
                }
                // Calendar months start at 0, hence the + 1 to match the bits for 1 to 12.
                if (!months.get(calendar.get(Calendar.MONTH) + 1)) {
                    // Calendar.add clamps the day, so Jan 31 plus one month is Feb 28 or 29; the
                    // month therefore moves by exactly one before the day is reset to 1.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    continue;
                }
                if (!dayMatches(calendar)) {
                    // Moves to midnight of the next day; the next pass checks the month again in
                    // case the day rolled into a new month.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    continue;
                }
                if (!hours.get(calendar.get(Calendar.HOUR_OF_DAY))) {
                    // Moving to the next hour can cross midnight, which the day and month checks
                    // catch on the next pass.
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    continue;
                }
                if (!minutes.get(calendar.get(Calendar.MINUTE))) {
                    calendar.add(Calendar.MINUTE, 1);
                    calendar.set(Calendar.SECOND, 0);
                    continue;
                }
                if (!seconds.get(calendar.get(Calendar.SECOND))) {
                    calendar.add(Calendar.SECOND, 1);
                    continue;
                }
                // Every field matches, and the time lies on a whole second.
                return calendar.getTimeInMillis();
            }
            return -1;
        }
    }
}
