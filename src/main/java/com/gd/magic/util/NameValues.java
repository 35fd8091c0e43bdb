/*
 * A string-to-string map with a flat text form, name=value;name=value. parseContent builds a map
 * from that text and getContent writes it back out. Typed addProperty overloads store values as
 * strings, and the typed getters parse them back. Dates are handled through static formats shared
 * by all instances and locked during each use.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>标题: 名称值</p>
 * <p>描述: 名称值包度</p>
 */
public class NameValues extends HashMap {
	/**
	 * SimpleDateFormat is not thread-safe, so every use in this class synchronizes on the
	 * instance; other code touching these public fields has to lock them too.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final String EQUAL = "=";
	public static final String SEPERATOR = ";";

	public NameValues() {
	}

	public static NameValues parseContent(String contentStr) {
		NameValues ct = new NameValues();
		if (contentStr == null) {
			return ct;
		}
		StringTokenizer st = new StringTokenizer(contentStr, SEPERATOR);
		String expr = null;
		while (st.hasMoreTokens()) {// 分割表达式
			expr = st.nextToken();
			// Only the first '=' splits, so "a=b=c" stores a -> "b=c". Tokens with no '=', with
			// '=' first, or with '=' last are skipped. Name and value are trimmed, and a repeated
			// name keeps its last value.
			int i = expr.indexOf(EQUAL);
			if (i > 0 && i < expr.length() - 1) {
				ct.addProperty(expr.substring(0, i).trim(), expr.substring(i + 1).trim());
			}
		}
		return ct;

	}

	public void addProperty(String name, boolean value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, Date date) {
		synchronized (dateTimeFormat) {
			put(name, dateTimeFormat.format(date));
		}
	}

	public void addProperty(String name, int value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, long value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, String value) {
		// A null value is ignored, so any earlier value under the name stays in place.
		if (value == null) {
			return;
		}
		put(name, value);
	}

	public boolean getBooleanProperty(String name) {
		if (getProperty(name) == null)
			return false;
		// Only the exact string "true" counts; "TRUE" or "1" read as false.
		return "true".equals(getProperty(name));
	}

	public byte getByteProperty(String name, byte def) {
		if (getProperty(name) == null)
			return def;
		// A missing name gives def; a present but malformed value throws NumberFormatException.
		return Byte.parseByte(getProperty(name));
	}

	public String getContent() {
		StringBuffer buffer = new StringBuffer();
		Map.Entry entry;
		// The for-update appends each entry's value after the body has written the separator, the
		// name and '='; the order follows HashMap iteration, not insertion.
		for (Iterator iter = entrySet().iterator(); iter.hasNext(); buffer.append(entry.getValue())) {
			entry = (Map.Entry) iter.next();
			if (buffer.length() > 0) {
				buffer.append(SEPERATOR);
			}
			String name = (String) entry.getKey();
			buffer.append(name);
			buffer.append(EQUAL);
		}

		return buffer.toString();
	}

	/**
	 * Parses with yyyyMMdd, while addProperty(Date) writes yyyyMMddHHmmss, the form
	 * getDateTimeProperty reads; a parse failure is rethrown as MagicException.
	 */
	public Date getDateProperty(String name) {
		if (getProperty(name) == null)
			return null;
		try {
			synchronized (dateFormat) {
				return dateFormat.parse(getProperty(name));
			}
		} catch (ParseException pe) {
			throw new MagicException(pe);
		}
	}

	public Date getDateTimeProperty(String name) {
		if (getProperty(name) == null)
			return null;
		try {
			synchronized (dateTimeFormat) {
				return dateTimeFormat.parse(getProperty(name));
			}
		} catch (ParseException pe) {
			throw new MagicException(pe);
		}
	}

	public int getIntProperty(String name, int def) {
		if (getProperty(name) == null)
			return def;
		return Integer.parseInt(getProperty(name));
	}

	public long getLongProperty(String name, long def) {
		if (getProperty(name) == null)
			return def;
		return Long.parseLong(getProperty(name));
	}

	public String getProperty(String name) {
		return (String) get(name);
	}

	public String toString() {
		return getContent();
	}
}
