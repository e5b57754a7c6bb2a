package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		// This is UTC, so the normalizers floor in UTC: getNormalizedToDays() gives UTC midnight,
		// not local midnight.
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime time)
	{
		// Keeps the zone and drops the smaller fields: 10:15:42.900 becomes 10:15:42.000.
		return time.secondOfMinute().roundFloorCopy();
	}

	public static DateTime getNormalizedToMinutes(DateTime time)
	{
		return time.minuteOfHour().roundFloorCopy();
	}

	public static DateTime getNormalizedToHours(DateTime time)
	{
		return time.hourOfDay().roundFloorCopy();
	}

	public static DateTime getNormalizedToDays(DateTime time)
	{
		return time.withTimeAtStartOfDay();
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	// -- negative when a is before b, 0 when they are the same instant, positive when a is after b
	public static int compare(DateTime a, DateTime b)
	{
		return a.compareTo(b);
	}

	// -- offset of this machine's time zone from UTC, in whole hours
	public static int getHoursOffsetFromUTC()
	{
		// Uses the offset at this instant, so it moves with daylight saving. / truncates toward
		// zero: +5:30 gives 5, -3:30 gives -3.
		return DateTimeZone.getDefault().getOffset(getNow()) / 3600000;
	}
}
