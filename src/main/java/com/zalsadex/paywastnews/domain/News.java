/*
 * Holds one article's content, source and categories, and turns its publication time into a
 * display label. getTime compares the article date with today and yesterday in a +04:30 zone
 * through isSameDay. For older dates it builds a month, day and time string from getMonthName, and
 * for languages other than en it takes a solar date from ShamsiCalendar. Labels, comma and am/pm
 * text come from app string resources, and the ps path changes the process-wide default Locale
 * while it formats.
 */
package com.zalsadex.paywastnews.domain;

import android.util.Log;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.util.ShamsiCalendar;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class News implements Serializable {

	public final long id;

	public final String title;

	public final String text;

	public final String fullText;

	public final String imageUrl;

	/**
	 * The only non-final field, so the time can be reassigned after construction; getTime reads it
	 * on every call.
	 */
	public Date time;

	public final String author;

	public final List<Category> categories;

	public final String languageId;

	public final Source source;

	public News(long id, String title, String text, String fullText, String imageUrl, Date time, String author, List<Category> categories, String languageId, Source source) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.fullText = fullText;
		this.imageUrl = imageUrl;
		this.time = time;
		this.author = author;
		this.categories = categories;
		this.languageId = languageId;
		this.source = source;
	}

	public String getTime() {
		return getTime(false);
	}

	/**
	 * Builds one of three labels: today's or yesterday's label plus the time, or month name, day
	 * and time for older dates. With isOnlyTime the am/pm part is left out. time must be non-null
	 * for Calendar.setTime.
	 */
	public String getTime(boolean isOnlyTime) {

		TimeZone timeZone;
		// getAvailableIDs returns an empty array when no zone has that offset, so [0] throws and
		// the catch falls back to a zone looked up by ID string.
		try {
			// first time zone with a UTC+04:30 offset
			timeZone = TimeZone.getTimeZone(TimeZone.getAvailableIDs(4 * 60 * 60 * 1000 + 30 * 60 * 1000)[0]);
		} catch (Exception e) {
			timeZone = TimeZone.getTimeZone("GMT +04:30");
		}
		// today uses the +04:30 zone while articleTime uses the device default zone, and each
		// Calendar's fields are read in its own zone.
		Calendar today = Calendar.getInstance(timeZone);
		Calendar articleTime = Calendar.getInstance();
		articleTime.setTime(time);

		// Argument 1 is the day label, 2 the Date and 3 the comma text; %tI and %tM give
		// zero-padded 12-hour hours and minutes, %Tp an upper-case am/pm marker.
		String timeFormat = isOnlyTime ? "%2$tI:%2$tM" : "%2$tI:%2$tM %2$Tp";
		String defaultLanguageId = PropertiesService.getDefaultLanguageId();
		String dateFormat;

		// MessageFormat only splices timeFormat into {0}, e.g. "%1$s%3$s %2$tI:%2$tM %2$Tp".
		dateFormat = MessageFormat.format("%1$s%3$s {0}", timeFormat);
		// For ps the time is formatted while the default Locale is fa, then the default is set to
		// ps rather than to its earlier value; am/pm comes from string resources by hour, e.g.
		// hour 14 picks the pm string.
		if (defaultLanguageId.equals("ps")) {
			Locale.setDefault(new Locale("fa"));
			if (!isOnlyTime) {
				if (articleTime.get(Calendar.HOUR_OF_DAY) < 12) {
					timeFormat = "%2$tI:%2$tM " + App.getResourceString(R.string.am);
				} else {
					timeFormat = "%2$tI:%2$tM " + App.getResourceString(R.string.pm);
				}
			}
			// The time is already in the pattern, so only %1$s and %3$s remain for label and
			// comma.
			dateFormat = "%1$s%3$s " + String.format(timeFormat, "", time);
			Locale.setDefault(new Locale("ps"));
		}

		String timeString;
		if (isSameDay(today, articleTime)) {
			timeString = String.format(dateFormat, App.getResourceString(R.string.feed_today), time, App.getResourceString(R.string.comma));
		} else {
			// today moves back one day in place; across a year boundary, day 1 becomes the
			// previous year's last day, and isSameDay compares the year too.
			today.add(Calendar.DATE, -1);
			if (isSameDay(today, articleTime)) {
				timeString = String.format(dateFormat, App.getResourceString(R.string.feed_yesterday), time, App.getResourceString(R.string.comma));
			} else {
				String day;
				if (defaultLanguageId.equals("ps")) {
					Locale.setDefault(new Locale("fa"));
					if (!isOnlyTime) {
						if (articleTime.get(Calendar.HOUR_OF_DAY) < 12) {
							timeFormat = "%2$tI:%2$tM " + App.getResourceString(R.string.am);
						} else {
							timeFormat = "%2$tI:%2$tM " + App.getResourceString(R.string.pm);
						}
					}
					Locale.setDefault(new Locale("ps"));
				}

				if (defaultLanguageId.equals("en")) {
					day = String.format("%1$td", time);
				} else {
					// A copy of the article time at midnight whose year and month are
					// overwritten with the solar date. date[1] is the day, date[2] the 1-based
					// month and date[3] the year. The day is formatted from date[1] and kept out
					// of the calendar, where a solar day 30 or 31 would roll into the next month.
					Calendar persianDate = Calendar.getInstance();
					persianDate.setTime(time);
					persianDate.set(Calendar.MILLISECOND, 0);
					persianDate.set(Calendar.SECOND, 0);
					persianDate.set(Calendar.MINUTE, 0);
					persianDate.set(Calendar.HOUR_OF_DAY, 0);
					int[] date = ShamsiCalendar.calcSolarCalendar(articleTime);
					persianDate.set(Calendar.MONTH, date[2] - 1);
					persianDate.set(Calendar.DATE, 1);
					persianDate.set(Calendar.YEAR, date[3]);
					day = String.format("%1$02d", date[1]);
					articleTime = persianDate;
				}
				// day holds only digits, so it adds no format specifiers. For non-en dates
				// articleTime now carries the solar month, so getMonthName picks the resource at
				// that index, e.g. solar month 1 gives feed_january.
				timeString = String.format("%1$s " + day + "%3$s " + String.format(timeFormat, "", time), getMonthName(articleTime), time,
						App.getResourceString(R.string.comma));
			}
		}

		return timeString;
	}

	/**
	 * True only when both are non-null and share era, year and day of year; each non-null call
	 * logs both days of year.
	 */
	private boolean isSameDay(Calendar date1, Calendar date2) {
		boolean isSame = false;
		if (date1 != null && date2 != null) {
			Log.w("Paywast", "day of year = " + date1.get(Calendar.DAY_OF_YEAR) + "  2nd = " + date2.get(Calendar.DAY_OF_YEAR));
			isSame = date2.get(Calendar.ERA) == date1.get(Calendar.ERA) && date2.get(Calendar.YEAR) == date1.get(Calendar.YEAR) && date2.get(Calendar.DAY_OF_YEAR) == date1.get(Calendar.DAY_OF_YEAR);

		}
		return isSame;
	}

	@SuppressWarnings("unused")
	private String getWeekDayName(Calendar time) {
		switch (time.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			return App.getResourceString(R.string.feed_monday);
		case Calendar.TUESDAY:
			return App.getResourceString(R.string.feed_tuesday);
		case Calendar.WEDNESDAY:
			return App.getResourceString(R.string.feed_wednesday);
		case Calendar.THURSDAY:
			return App.getResourceString(R.string.feed_thursday);
		case Calendar.FRIDAY:
			return App.getResourceString(R.string.feed_friday);
		case Calendar.SATURDAY:
			return App.getResourceString(R.string.feed_saturday);
		case Calendar.SUNDAY:
			return App.getResourceString(R.string.feed_sunday);
		default:
			throw new IllegalArgumentException("Wrong day of week");
		}
	}

	/**
	 * Maps Calendar.MONTH values 0 to 11 to the feed month strings; any other value throws.
	 */
	private String getMonthName(Calendar time) {
		switch (time.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			return App.getResourceString(R.string.feed_january);
		case Calendar.FEBRUARY:
			return App.getResourceString(R.string.feed_february);
		case Calendar.MARCH:
			return App.getResourceString(R.string.feed_march);
		case Calendar.APRIL:
			return App.getResourceString(R.string.feed_april);
		case Calendar.MAY:
			return App.getResourceString(R.string.feed_may);
		case Calendar.JUNE:
			return App.getResourceString(R.string.feed_june);
		case Calendar.JULY:
			return App.getResourceString(R.string.feed_july);
		case Calendar.AUGUST:
			return App.getResourceString(R.string.feed_august);
		case Calendar.SEPTEMBER:
			return App.getResourceString(R.string.feed_september);
		case Calendar.OCTOBER:
			return App.getResourceString(R.string.feed_october);
		case Calendar.NOVEMBER:
			return App.getResourceString(R.string.feed_november);
		case Calendar.DECEMBER:
			return App.getResourceString(R.string.feed_december);
		default:
			throw new IllegalArgumentException("Wrong day of week");
		}
	}
}
