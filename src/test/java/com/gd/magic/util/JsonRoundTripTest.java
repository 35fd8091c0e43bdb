/*
 * Checks that text written by JSONFormatter reads back through JSONParser into equal maps, lists
 * and bean-style view objects. It also checks that the client form puts keys and strings in double
 * quotes, and that truncated or badly formed text raises JSONFormatException.
 */
package com.gd.magic.util;

import static org.junit.Assert.*;

import com.gd.magic.ViewObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonRoundTripTest
{
	/**
	 * A view object with a string, an int, a Date and a list, so one round trip covers each kind
	 * of property the formatter has to write and read back.
	 */
	public static class Person implements ViewObject
	{
		private String name;
		private int age;
		private Date born;
		private List<String> tags;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	@Test
	public void mapRoundTrips()
	{
		Map<String, Object> sub = new HashMap<String, Object>();
		sub.put("k", "v");
		Map<String, Object> m = new HashMap<String, Object>();
		// The text holds a quote, a backslash, braces, brackets and the separators ; and :, so the
		// round trip only passes if the formatter escapes each of them.
		m.put("text", "it's a \\ {test}, [x]; y:z");
		m.put("list", Arrays.asList("a", "b"));
		m.put("sub", sub);
		assertEquals(m, JSONParser.strToObject(JSONFormatter.objectToStr(m), Map.class));
	}

	@Test
	public void listRoundTrips()
	{
		List<Integer> list = Arrays.asList(1, -2, 30);
		// The extra Integer.class gives the element type, so the numbers come back as Integers and
		// List.equals can match them against the original.
		assertEquals(list, JSONParser.strToObject(JSONFormatter.objectToStr(list), List.class, Integer.class));
	}

	@Test
	public void viewObjectRoundTrips()
	{
		Person p = new Person();
		p.setName("O'Brien");
		p.setAge(42);
		// A fixed millisecond value lets the Date be compared exactly after it is read back.
		p.setBorn(new Date(123456789L));
		p.setTags(Arrays.asList("x", "y"));
		Person q = JSONParser.strToObject(JSONFormatter.objectToStr(p), Person.class);
		assertEquals("O'Brien", q.getName());
		assertEquals(42, q.getAge());
		assertEquals(p.getBorn(), q.getBorn());
		assertEquals(p.getTags(), q.getTags());
	}

	@Test
	public void clientFormQuotesKeysAndStrings()
	{
		assertEquals("\"say \\\"hi\\\" it's\"", JSONFormatter.objectToStr4Mpay("say \"hi\" it's"));
		Person p = new Person();
		p.setName("x");
		p.setAge(42);
		// born and tags stay null and do not appear in the expected text, and the keys come out as
		// age before name.
		assertEquals("{\"age\":42,\"name\":\"x\"}", JSONFormatter.objectToStr4Mpay(p));
	}

	@Test
	public void malformedTextIsRejected()
	{
		// Each string is cut short or breaks the syntax: an unclosed object, an unclosed quote, a
		// missing colon and an unclosed array.
		for (String s : new String[] { "{a:1", "{a:'x}", "{a 1}", "[1,2" })
		{
			try
			{
				// The raw Class cast lets one call choose List or Map from the first character.
				JSONParser.strToObject(s, (Class) (s.startsWith("[") ? List.class : Map.class));
				fail(s);
			}
			catch (JSONFormatException e)
			{
			}
		}
	}
}
