/*
 * Plain JUnit tests of ShamsiCalendar.calcSolarCalendar on days around the turn of the solar year
 * and between its sixth and seventh months, in two different years. The asserts read each array as
 * a leading 0 followed by the day, the month and the year.
 */
package com.zalsadex.paywastnews.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class ShamsiCalendarTest {

    private static int[] solar(int year, int month, int day) {
        // The month is passed 1-based and shifted down by one, as GregorianCalendar counts months
        // from 0.
        return ShamsiCalendar.calcSolarCalendar(new GregorianCalendar(year, month - 1, day));
    }

    @Test
    public void acrossTheTurnOfTheSolarYearAndItsMonths() {
        // Month 12 of 1403 ends on day 30 and the next day is day 1 of month 1 of 1404; month 6
        // has 31 days, and day 1 of month 7 follows.
        assertArrayEquals(new int[] {0, 30, 12, 1403}, solar(2025, 3, 20));
        assertArrayEquals(new int[] {0, 1, 1, 1404}, solar(2025, 3, 21));
        assertArrayEquals(new int[] {0, 31, 6, 1404}, solar(2025, 9, 22));
        assertArrayEquals(new int[] {0, 1, 7, 1404}, solar(2025, 9, 23));
        assertArrayEquals(new int[] {0, 11, 10, 1404}, solar(2026, 1, 1));
        assertArrayEquals(new int[] {0, 26, 9, 1405}, solar(2026, 12, 17));
    }

    @Test
    public void inALeapYear() {
        // In this year, month 12 of 1402 ends on day 29 and 1403 starts one day earlier than 1404
        // does in the other test.
        assertArrayEquals(new int[] {0, 11, 10, 1402}, solar(2024, 1, 1));
        assertArrayEquals(new int[] {0, 29, 12, 1402}, solar(2024, 3, 19));
        assertArrayEquals(new int[] {0, 1, 1, 1403}, solar(2024, 3, 20));
        assertArrayEquals(new int[] {0, 11, 10, 1403}, solar(2024, 12, 31));
        assertArrayEquals(new int[] {0, 12, 10, 1403}, solar(2025, 1, 1));
    }
}
