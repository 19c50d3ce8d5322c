/*
 * Checks LunarDate against fixed Gregorian days. Each day string is parsed as yyyy-MM-dd and
 * converted, then compared on its leap-month flag and its month/day text. The table covers
 * ordinary months, and the second test pins the first and last days of a leap month.
 */
package com.belnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class LunarDateTest
{
	private static LunarDate lunar(String day) throws Exception
	{
		// A new SimpleDateFormat is built on each call, so no formatter is shared between parses;
		// the Date is midnight in the JVM's default time zone.
		return new LunarDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
	}

	@Test
	public void ordinaryMonthsGiveMonthAndDayWithoutPadding() throws Exception
	{
		String[][] cases = {
				{"2024-02-10", "1/1"},
				{"2025-01-29", "1/1"},
				{"2024-02-24", "1/15"},
				{"2024-09-17", "8/15"},
				{"2023-02-20", "2/1"},
				{"2023-04-20", "3/1"},
		};
		for (String[] c : cases)
		{
			LunarDate d = lunar(c[0]);
			assertFalse(c[0], d.isLeapMonth());
			assertEquals(c[0], c[1], d.toMonthDayString());
		}
	}

	@Test
	public void leapSecondMonthOf2023() throws Exception
	{
		LunarDate first = lunar("2023-03-22");
		assertTrue(first.isLeapMonth());
		// The text matches the non-leap 2023-02-20 case, so only isLeapMonth tells these two days
		// apart.
		assertEquals("2/1", first.toMonthDayString());

		LunarDate last = lunar("2023-04-19");
		assertTrue(last.isLeapMonth());
		assertEquals("2/29", last.toMonthDayString());
	}
}
