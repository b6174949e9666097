/*
 * Computes alarm trigger times from a time of day and a comma list of day numbers.
 * getNextAlarmTime wraps calculateAlarmTime and turns a malformed day list into 0, so callers can
 * treat 0 as "nothing to schedule".
 */
package com.melnerex.radiomusicbox.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Works out when an alarm fires next: the first moment after now at the base's time of day on one
 * of the alarm's days ("2,4,6", Calendar's day numbers, Sunday = 1; no days means any day).
 */
public class AlarmTimeCalculator {

    /**
     * The next moment after now at base's hour, minute and second on one of the days, in
     * milliseconds; 0 when no day in the list is a weekday. Throws NumberFormatException on a day
     * that is not a number.
     */
    public static long calculateAlarmTime(Calendar base, String days) {
        // Blank pieces are skipped, so "2,,4", a trailing comma, an empty string and null all
        // parse without error, and the last three mean any day.
        List<Integer> dayList = new ArrayList<>();
        if (days != null) {
            for (String day : days.split(",")) {
                if (!day.trim().isEmpty()) {
                    dayList.add(Integer.parseInt(day.trim()));
                }
            }
        }

        long now = System.currentTimeMillis();
        // The clone keeps base's time zone and calendar settings. Only the date is moved to today,
        // and the four fields below put back base's time of day to the millisecond.
        Calendar candidate = (Calendar) base.clone();
        candidate.setTimeInMillis(now);
        candidate.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
        candidate.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
        candidate.set(Calendar.SECOND, base.get(Calendar.SECOND));
        candidate.set(Calendar.MILLISECOND, base.get(Calendar.MILLISECOND));

        // Today and the next seven days cover every weekday, today's included a week later.
        for (int i = 0; i < 8; i++) {
            // The check is strictly later than now. Example: on a Monday at 08:00 with base 07:30
            // and days "2", today has already passed and Tuesday to Sunday do not match, so the
            // eighth pass returns the next Monday at 07:30.
            if (candidate.getTimeInMillis() > now
                    && (dayList.isEmpty() || dayList.contains(candidate.get(Calendar.DAY_OF_WEEK)))) {
                return candidate.getTimeInMillis();
            }
            candidate.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Reached only when no listed number is a day of the week, for example "9" or "0".
        return 0;
    }

    /**
     * The next trigger of a stored alarm as calculateAlarmTime gives it, or 0 when it has none
     * (its days do not read as day numbers, or none of them is a weekday).
     */
    public static long getNextAlarmTime(Calendar base, String days) {
        try {
            return calculateAlarmTime(base, days);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
