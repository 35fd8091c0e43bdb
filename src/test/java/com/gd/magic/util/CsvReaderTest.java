/*
 * Feeds CSVReader a header, a quoted field holding a comma, and empty, whitespace-only and //
 * comment lines. It expects only three rows, with the quotes removed and the comma kept inside the
 * field.
 */
package com.gd.magic.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class CsvReaderTest
{
	@Test
	public void blankAndCommentLinesAreSkipped() throws Exception
	{
		CSVReader r = new CSVReader(new BufferedReader(new StringReader(
				"id,name\n\n// a comment\n1,\"Smith, J\"\n  \n2,Lee\n")));
		List rows = r.readAll();
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] { "id", "name" }, (String[]) rows.get(0));
		assertArrayEquals(new String[] { "1", "Smith, J" }, (String[]) rows.get(1));
		assertArrayEquals(new String[] { "2", "Lee" }, (String[]) rows.get(2));
	}
}
