/*
 * Checks how News.getTime words a feed time in English, Dari and Pashto. Today and yesterday get
 * words, and other dates get a month and day, in the solar calendar for the two local languages.
 */
package com.zalsadex.paywastnews.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsadex.paywastnews.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The feed's times are Kabul's wall clock read in the default zone, here UTC. */
    private static String time(Date kabulTime) {
        return new News(1, "", "", "", "", kabulTime, "", new ArrayList<Category>(), "en", null).getTime();
    }

    private static Date kabulNow() {
        // Kabul is four and a half hours ahead of UTC, so now plus 4.5 hours gives Kabul's wall
        // clock, which is then read in UTC.
        return new Date(System.currentTimeMillis() + 4 * 60 * 60 * 1000 + 30 * 60 * 1000);
    }

    @Before
    public void utc() {
        // Set before each test, so the fixed Gregorian dates below are read the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void inEnglishTodayYesterdayOrTheMonthAndDay() {
        assertTrue(time(kabulNow()).matches("Today, \\d\\d:\\d\\d [AP]M"));
        assertTrue(time(new Date(kabulNow().getTime() - DAY)).matches("Yesterday, \\d\\d:\\d\\d [AP]M"));
        // GregorianCalendar months are zero-based, so 2 is March.
        assertEquals("March 21, 02:05 PM", time(new GregorianCalendar(2025, 2, 21, 14, 5).getTime()));
    }

    @Test
    public void inDariAndPashtoTheSolarDayAndMonth() {
        // The locale set through App holds for the rest of the test, so each language block sets
        // its own.
        App.setLocale("fa");
        assertTrue(time(kabulNow()).startsWith("امروز، "));
        assertTrue(time(new Date(kabulNow().getTime() - DAY)).startsWith("دیروز، "));
        assertTrue(time(new GregorianCalendar(2025, 2, 21, 14, 5).getTime()).startsWith("حمل ۰۱، ۰۲:۰۵"));
        // Day 31 of the second solar month, which no Gregorian February has
        assertTrue(time(new GregorianCalendar(2026, 4, 21, 14, 5).getTime()).startsWith("ثور ۳۱، ۰۲:۰۵"));

        App.setLocale("ps");
        assertTrue(time(new GregorianCalendar(2025, 2, 20, 9, 5).getTime()).matches("کب ۳۰، ۰۹:۰۵ غ.م"));
    }
}
