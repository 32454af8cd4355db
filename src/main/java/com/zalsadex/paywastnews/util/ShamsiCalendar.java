/*
 * Converts a Gregorian Calendar date to a solar calendar date by day-of-year arithmetic. The
 * Gregorian day of year comes from cumulative month tables and is then shifted by a start offset.
 * The first six resulting months have 31 days and the rest 30. Days before the offset belong to
 * the previous solar year, counted from month 10. Results pass through the static fields before
 * being copied into the returned array.
 */
package com.zalsadex.paywastnews.util;

import java.util.Calendar;

public class ShamsiCalendar {
	static int year;
	static int month;
	static int date;

	/**
	 * Returns {0, day, month, year}. Index 0 is always 0. Leap years are decided by year % 4
	 * alone. Synchronized, as the static fields hold each call's work.
	 */
	public static synchronized int[] calcSolarCalendar(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int date = c.get(Calendar.DATE);
		// Days before each Gregorian month in a common year; days2 is the same for a leap year,
		// one more from March on.
		int days[] = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273,
				304, 334 };
		int days2[] = new int[] { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274,
				305, 335 };
		// Example for April 1 in a year with year % 4 == 3: 1 + 90 = 91, minus 79 gives 12, so the
		// result is month 1, day 12, and year minus 621.
		if (year % 4 != 0) {
			ShamsiCalendar.date = date + days[month - 1];
			if (ShamsiCalendar.date > 79) {
				ShamsiCalendar.date -= 79;
				// 186 is six months of 31 days. A remainder of 0 marks a month's last day, so 31
				// maps to month 1, day 31, not to month 2, day 0.
				if (ShamsiCalendar.date <= 186) {
					if (ShamsiCalendar.date % 31 != 0) {

						ShamsiCalendar.month = (ShamsiCalendar.date / 31) + 1;
						ShamsiCalendar.date = (ShamsiCalendar.date % 31);
					} else {
						ShamsiCalendar.month = ShamsiCalendar.date / 31;
						ShamsiCalendar.date = 31;
					}
					ShamsiCalendar.year = year - 621;

				} else {
					// Past the six 31-day months, the rest is split into 30-day months starting at
					// month 7.
					ShamsiCalendar.date -= 186;
					if (ShamsiCalendar.date % 30 != 0) {
						ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 7;
						ShamsiCalendar.date = (ShamsiCalendar.date % 30);
					} else {
						ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 6;
						ShamsiCalendar.date = 30;
					}
					ShamsiCalendar.year = year - 621;
				}

			} else {
				// The base is 11 when the previous year is divisible by 4 and the year is after
				// 1996, otherwise 10. For example, day 15 with base 10 gives 25, so the result is
				// month 10, day 25, and year minus 622.
				int dayOfMarch = year > 1996 && (year - 1) % 4 == 0 ? 11 : 10;
				ShamsiCalendar.date += dayOfMarch;
				if (ShamsiCalendar.date % 30 != 0) {
					ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 10;
					ShamsiCalendar.date = (ShamsiCalendar.date % 30);
				} else {
					ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 9;
					ShamsiCalendar.date = 30;
				}
				ShamsiCalendar.year = year - 622;
			}
		} else {
			ShamsiCalendar.date = date + days2[month - 1];
			// In years divisible by 4 the offset is 80 before 1996 and 79 from then on, while the
			// early-year branch below always adds 10.
			int dayOfMarch = year < 1996 ? 80 : 79;
			if (ShamsiCalendar.date > dayOfMarch) {
				ShamsiCalendar.date -= dayOfMarch;
				if (ShamsiCalendar.date <= 186) {
					if (ShamsiCalendar.date % 31 != 0) {

						ShamsiCalendar.month = (ShamsiCalendar.date / 31) + 1;
						ShamsiCalendar.date = (ShamsiCalendar.date % 31);
					} else {
						ShamsiCalendar.month = ShamsiCalendar.date / 31;
						ShamsiCalendar.date = 31;
					}
					ShamsiCalendar.year = year - 621;

				} else {
					ShamsiCalendar.date -= 186;
					if (ShamsiCalendar.date % 30 != 0) {
						ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 7;
						ShamsiCalendar.date = (ShamsiCalendar.date % 30);
					} else {
						ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 6;
						ShamsiCalendar.date = 30;
					}
					ShamsiCalendar.year = year - 621;
				}

			} else {
				ShamsiCalendar.date += 10;
				if (ShamsiCalendar.date % 30 != 0) {
					ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 10;
					ShamsiCalendar.date = (ShamsiCalendar.date % 30);
				} else {
					ShamsiCalendar.month = (ShamsiCalendar.date / 30) + 9;
					ShamsiCalendar.date = 30;
				}
				ShamsiCalendar.year = year - 622;
			}
		}
		return new int[] { 0, ShamsiCalendar.date, ShamsiCalendar.month, ShamsiCalendar.year };
	}

}
