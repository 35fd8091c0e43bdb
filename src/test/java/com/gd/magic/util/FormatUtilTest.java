/*
 * Checks FormatUtil's conversions: amounts in Chinese capital numerals, and the first and last day
 * of a day, week, month or year period. It also covers date parsing with a pattern chosen from the
 * input and strict rejection of invalid times, durations, currency from a long, and number
 * patterns. The last test checks that a class path file with a space in its name is found.
 */
package com.gd.magic.util;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;

import java.io.File;

import org.junit.Test;

public class FormatUtilTest
{
	@Test
	public void smallToBigReadsZerosAndSections()
	{
		// 1005.3 has empty hundreds and tens, which are read as one zero.
		assertEquals("壹仟零伍元叁角", FormatUtil.smallToBig(1005.3));
		assertEquals("壹拾万零伍佰元整", FormatUtil.smallToBig(100500));
		assertEquals("壹亿零壹万元零伍分", FormatUtil.smallToBig(100010000.05));
		assertEquals("零元整", FormatUtil.smallToBig(0));
		assertEquals("负伍角", FormatUtil.smallToBig(-0.5));
	}

	@Test
	public void statPeriodBeginAndEnd()
	{
		assertEquals("2007-11-01", FormatUtil.formatStatBeginDate("2007-11-23", "month"));
		// 2008 is a leap year, so the month of 2008-02-10 ends on the 29th.
		assertEquals("2008-02-29", FormatUtil.formatStatEndDate("2008-02-10", "month"));
		// 2007-11-23 is a Friday: its week runs Monday 19 to Sunday 25
		assertEquals("2007-11-19", FormatUtil.formatStatBeginDate("2007-11-23", "week"));
		assertEquals("2007-11-25", FormatUtil.formatStatEndDate("2007-11-23", "week"));
		assertEquals("2007-12-31", FormatUtil.formatStatEndDate("2007-11-23", "year"));
		assertEquals("2007-11-23", FormatUtil.formatStatEndDate("2007-11-23", "day"));
	}

	@Test
	public void parseDatePicksPatternAndIsStrict()
	{
		assertEquals("2007-11-23 08:05:00", FormatUtil.formatTime(FormatUtil.parseDate("2007-11-23 08:05:00")));
		// parseDateEnd fills a date-only value with the last second of that day.
		assertEquals("2007-11-23 23:59:59", FormatUtil.formatTime(FormatUtil.parseDateEnd("2007-11-23")));
		// A blank string parses to null rather than throwing.
		assertNull(FormatUtil.parseDate(" "));
		try
		{
			// 25 is out of range for HH; a lenient parse would roll it into the next day, but this
			// call must throw.
			FormatUtil.parseDate("HH:mm:ss", "25:00:00");
			fail();
		}
		catch (MagicException e)
		{
		}
	}

	@Test
	public void durationAndCurrency()
	{
		// 86465000 ms is 86465 s: one day of 86400 s, then 65 s as one minute and five seconds,
		// with the zero hours still shown.
		assertEquals("1天0小时1分5秒", FormatUtil.formatTimeDuration(86465000L));
		// 999 ms is under one second and is cut down to zero seconds.
		assertEquals("0秒", FormatUtil.formatTimeDuration(999L));
		// The long counts hundredths, so 12345 becomes 123.45.
		assertEquals("123.45", FormatUtil.longToCurrency(12345L));
		assertEquals("1,234.5", FormatUtil.formatNumber("#,##0.###", 1234.5));
	}

	@Test
	public void classpathFileWithSpaceInName() throws Exception
	{
		// The file is created in the class path root; the resource URL escapes its space as %20,
		// so finding it requires that escape to be undone.
		File f = new File(new File(getClass().getResource("/").toURI()), "a b.txt");
		f.createNewFile();
		f.deleteOnExit();
		assertEquals(f, FileUtil.findFileInClasspath("/a b.txt"));
	}
}
