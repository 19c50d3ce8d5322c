package com.belnovio;

import android.icu.util.ChineseCalendar;

import java.util.Date;

/**
 * The Chinese lunar calendar date of a day, in the default time zone.
 */
public class LunarDate
{
	private final ChineseCalendar calendar;

	public LunarDate(Date date)
	{
		calendar = new ChineseCalendar(date);
	}

	public boolean isLeapMonth()
	{
		return calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	/**
	 * Month and day without zero padding, for example "8/15". MONTH counts from 0.
	 */
	public String toMonthDayString()
	{
		return (calendar.get(ChineseCalendar.MONTH) + 1) + "/" + calendar.get(ChineseCalendar.DAY_OF_MONTH);
	}
}
