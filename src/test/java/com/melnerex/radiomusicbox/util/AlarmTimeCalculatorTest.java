/*
 * Checks that AlarmTimeCalculator.calculateAlarmTime finds the next moment at a time of day on one
 * of the listed weekdays, given as comma-separated Calendar DAY_OF_WEEK numbers. Expected values
 * are built from the current time moved two minutes ahead or back and shifted by whole days.
 */
package com.melnerex.radiomusicbox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class AlarmTimeCalculatorTest {

    @Test
    public void nextMomentAtTheTimeOfDayOnOneOfTheDays() {
        long now = System.currentTimeMillis();

        // later today (two minutes from now): any day, or its own weekday
        Calendar soon = at(now + 120_000, 0);
        // Null, empty and the moment's own weekday all keep an upcoming time today.
        for (String days : new String[] {null, "", String.valueOf(day(soon))}) {
            assertEquals(soon.getTimeInMillis(), AlarmTimeCalculator.calculateAlarmTime(soon, days));
        }

        // a time of day already passed: no days gives tomorrow, a later weekday that day,
        // and only its own weekday wraps to next week
        Calendar passed = at(now - 120_000, 0);
        assertEquals(at(now - 120_000, 1).getTimeInMillis(), AlarmTimeCalculator.calculateAlarmTime(passed, ""));
        Calendar third = at(now - 120_000, 3);
        // Days 3 and 5 ahead are both listed; the earlier one, 3, is expected.
        String later = day(third) + "," + day(at(now - 120_000, 5));
        assertEquals(third.getTimeInMillis(), AlarmTimeCalculator.calculateAlarmTime(passed, later));
        // With only the passed moment's own weekday listed, the next trigger is seven days later.
        assertEquals(at(now - 120_000, 7).getTimeInMillis(),
                AlarmTimeCalculator.calculateAlarmTime(passed, String.valueOf(day(passed))));

        // a stored alarm with no upcoming trigger gives 0 or less
        assertTrue(AlarmTimeCalculator.getNextAlarmTime(passed, "9") <= 0);
        assertTrue(AlarmTimeCalculator.getNextAlarmTime(passed, "x") <= 0);
    }

    /** The moment millis (to the second) moved on by whole days. */
    private static Calendar at(long millis, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Milliseconds are cleared so expected and computed times compare exactly.
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    private static int day(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK);
    }
}
