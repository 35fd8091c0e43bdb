/*
 * Static helpers that turn dates, numbers and money amounts into strings and back, and round times
 * down to a minute, hour or day. Each formatting call builds a new SimpleDateFormat or
 * DecimalFormat, so calls share no formatter state. Dates alone use DATE_FORMAT and date-times use
 * TIME_FORMAT. Strict parseDate reports bad text as MagicException, and the period and day-bound
 * helpers that parse inherit this. The day helpers build on truncate and getDayDiff, and
 * smallToBig spells an amount using the digit, unit and section tables.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 格式化及解析日期、数字、金额的工具.
 * <br>日期格式为yyyy-MM-dd，时间格式为yyyy-MM-dd HH:mm:ss。每次调用新建SimpleDateFormat，可多线程使用。
 */
public abstract class FormatUtil {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** shrinkStr保留的字符数 */
	public static final int SHRINK_LENGTH = 20;

	/**
	 * Indexed by digit value, so DIGITS.charAt(d) is the character for d; index 0 is the one
	 * written for skipped zeros.
	 */
	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	/**
	 * Indexed by a digit's position inside its four-digit group: ones, tens, hundreds, thousands.
	 */
	private static final String[] UNITS = {"", "拾", "佰", "仟"};
	/**
	 * Indexed by pos / 4 for pos 4, 8 and 12, the lowest digit of each higher group; index 0 is
	 * never used because pos 0 gets no section.
	 */
	private static final String[] SECTIONS = {"", "万", "亿", "万"};

	/**
	 * 把时、分、秒、毫秒清零.
	 */
	public static void clearHours(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Cuts the time down to the given Calendar field: fields below it are set to 0.
	 */
	private static Date truncate(Date datetime, int field) {
		// Each test clears one more field, going down from the given one: for 10:37:45.123, MINUTE
		// gives 10:37:00.000, HOUR_OF_DAY gives 10:00:00.000 and DATE gives 00:00:00.000. SECOND
		// clears only milliseconds, and any other field acts like MINUTE.
		Calendar cal = Calendar.getInstance();
		cal.setTime(datetime);
		cal.set(Calendar.MILLISECOND, 0);
		if (field != Calendar.SECOND) cal.set(Calendar.SECOND, 0);
		if (field == Calendar.HOUR_OF_DAY || field == Calendar.DATE) cal.set(Calendar.MINUTE, 0);
		if (field == Calendar.DATE) cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTime();
	}

	/** 取整到分钟. */
	public static Date getMinuteOfTime(Date datetime) {
		return truncate(datetime, Calendar.MINUTE);
	}

	/** 取整到小时. */
	public static Date getHourOfTime(Date datetime) {
		return truncate(datetime, Calendar.HOUR_OF_DAY);
	}

	/** 取整到天. */
	public static Date getDayOfTime(Date datetime) {
		return truncate(datetime, Calendar.DATE);
	}

	/**
	 * 按格式输出：Date用日期格式，Number用数字格式，其他取toString；null输出空字符串.
	 */
	public static String format(String format, Object obj) {
		if (obj == null) {
			return "";
		}
		if (obj instanceof Date) {
			return formatDate(format, (Date) obj);
		}
		if (obj instanceof Number) {
			return formatNumber(format, ((Number) obj).doubleValue());
		}
		return obj.toString();
	}

	/** yyyy-MM-dd，null输出空字符串. */
	public static String formatDate(Date date) {
		return formatDate(DATE_FORMAT, date);
	}

	public static String formatDate(String format, Date date) {
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}

	/** 保留两位小数. */
	public static String formatDouble(double doubleValue) {
		return formatNumber("0.00", doubleValue);
	}

	/** 按DecimalFormat的pattern输出，如"#,##0.###". */
	public static String formatNumber(String pattern, double number) {
		return new DecimalFormat(pattern).format(number);
	}

	/**
	 * 统计周期的开始日期：duration为year、month、week（周一开始）或day，如("2007-11-23","month")返回2007-11-01.
	 */
	public static String formatStatBeginDate(String dateStr, String duration) {
		return formatDate(statDate(dateStr, duration, false));
	}

	/**
	 * 统计周期的结束日期（含当天），如("2007-11-23","month")返回2007-11-30.
	 */
	public static String formatStatEndDate(String dateStr, String duration) {
		return formatDate(statDate(dateStr, duration, true));
	}

	private static Date statDate(String dateStr, String duration, boolean end) {
		Calendar cal = Calendar.getInstance();
		// The text must match yyyy-MM-dd strictly or MagicException is thrown. A duration other
		// than year, month or week keeps field DATE, so begin and end both return that same day.
		cal.setTime(parseDate(DATE_FORMAT, dateStr));
		int field = Calendar.DATE;
		if ("year".equals(duration)) {
			cal.set(Calendar.DAY_OF_YEAR, 1);
			field = Calendar.YEAR;
		} else if ("month".equals(duration)) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			field = Calendar.MONTH;
		} else if ("week".equals(duration)) {
			// Monday starts the week: Sunday (1) goes back 6 days.
			cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
			// (DAY_OF_WEEK + 5) % 7 is 0 for Monday (2) and 5 for Saturday (7). The end adds one
			// WEEK_OF_YEAR, seven days, so the week ends on Sunday.
			field = Calendar.WEEK_OF_YEAR;
		}
		// The end is the start moved one period forward and then back one day. For a month,
		// 2007-11-01 becomes 2007-12-01 and then 2007-11-30. For a year, the result is December
		// 31.
		if (end) {
			cal.add(field, 1);
			cal.add(Calendar.DATE, -1);
		}
		return cal.getTime();
	}

	/** yyyy-MM-dd HH:mm:ss. */
	public static String formatTime(Date date) {
		return formatDate(TIME_FORMAT, date);
	}

	/**
	 * 毫秒数输出为"1天2小时3分4秒"，为0的前导单位省略，不足1秒为"0秒".
	 */
	public static String formatTimeDuration(long time) {
		long seconds = time / 1000;
		// Days are not capped, and each smaller unit is taken modulo the next one. For example,
		// 93784000 ms is 93784 s, giving 1天2小时3分4秒. Leftover milliseconds are dropped.
		long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
		String[] units = {"天", "小时", "分", "秒"};
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			// Once any unit is printed, every later unit follows even when it is 0, so 3600000
			// gives 1小时0分0秒. Seconds always print, so 999 gives 0秒.
			if (sb.length() > 0 || values[i] != 0 || i == values.length - 1) {
				sb.append(values[i]).append(units[i]);
			}
		}
		return sb.toString();
	}

	/** HH:mm:ss. */
	public static String formatTimeOnly(Date date) {
		return formatDate("HH:mm:ss", date);
	}

	public static String getCurrentDate() {
		return formatDate(new Date());
	}

	public static String getCurrentTime() {
		return formatTime(new Date());
	}

	/** 当天00:00:00.000. */
	public static Date getDayBeginTime(Date date) {
		return getDayOfTime(date);
	}

	/** 相对现在diff天的时刻，负数为之前. */
	public static Date getDayDiff(int diff) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, diff);
		return cal.getTime();
	}

	/** 当天23:59:59.999. */
	public static Date getDayEndTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDayOfTime(date));
		cal.add(Calendar.DATE, 1);
		// The start of the next day minus one millisecond gives 23:59:59.999 of the given day.
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	/** 相对今天i天的日期字符串. */
	public static String getFormatDateStr(int i) {
		return formatDate(getDayDiff(i));
	}

	/** 用于like查询的"%s%"，null为"%". */
	public static String getLikeString(String s) {
		return s == null ? "%" : "%" + s + "%";
	}

	/**
	 * OGNL的真值：null为false，Boolean取其值，Number和Character非0为true，其他对象为true.
	 */
	public static boolean getOgnlBool(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof Character) {
			return ((Character) value).charValue() != 0;
		}
		return true;
	}

	/** 昨天的此刻. */
	public static Date getYesterday() {
		return getDayDiff(-1);
	}

	/** List可按下标访问. */
	public static boolean isIndexedCollection(Collection c) {
		return c instanceof List;
	}

	/** 以分为单位的金额输出为元，如12345输出"123.45". */
	public static String longToCurrency(long longValue) {
		return formatNumber("0.00", longValue / 100.0);
	}

	/**
	 * 解析yyyy-MM-dd或yyyy-MM-dd HH:mm:ss（含':'时），null或空串返回null.
	 */
	public static Date parseDate(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		// A ':' anywhere after the first character selects TIME_FORMAT, so "2007-11-23 10:00" is
		// checked against HH:mm:ss and fails with MagicException.
		return parseDate(s.indexOf(':') > 0 ? TIME_FORMAT : DATE_FORMAT, s.trim());
	}

	/**
	 * 严格按格式解析，失败时抛出MagicException.
	 */
	public static Date parseDate(String format, String s) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		// Non-lenient parsing rejects out-of-range fields such as 2007-02-30 instead of rolling
		// them into the next month.
		df.setLenient(false);
		try {
			return df.parse(s);
		} catch (ParseException e) {
			throw new MagicException("日期" + s + "不符合格式" + format, e);
		}
	}

	/** 该日00:00:00.000，null或空串返回null. */
	public static Date parseDateBegin(String s) {
		Date d = parseDate(s);
		return d == null ? null : getDayBeginTime(d);
	}

	/** 该日23:59:59.999，null或空串返回null. */
	public static Date parseDateEnd(String s) {
		Date d = parseDate(s);
		return d == null ? null : getDayEndTime(d);
	}

	/** 逗号分隔的整数，如"1,2,3"，返回Integer列表；null返回空列表. */
	public static List parseIntListFromString(String arrStr) {
		List list = new ArrayList();
		if (arrStr == null) {
			return list;
		}
		for (String s : arrStr.split(",")) {
			// Blank entries are skipped, so "1,,2," yields [1, 2]. An entry that is not an integer
			// makes Integer.valueOf throw NumberFormatException.
			if (s.trim().length() > 0) {
				list.add(Integer.valueOf(s.trim()));
			}
		}
		return list;
	}

	/** 超过SHRINK_LENGTH的文本截断并加"..."，null返回空字符串. */
	public static String shrinkStr(String text) {
		if (text == null) {
			return "";
		}
		// A shortened result is SHRINK_LENGTH characters plus the three dots, 23 characters in
		// all.
		return text.length() > SHRINK_LENGTH ? text.substring(0, SHRINK_LENGTH) + "..." : text;
	}

	/**
	 * 小写金额转大写，如1005.3输出"壹仟零伍元叁角"，整数金额以"整"结尾，负数前加"负".
	 */
	public static String smallToBig(double smallCurrency) {
		// Rounding to whole fen first keeps 1005.3, which is inexact in binary, at 100530 fen.
		// That gives yuan 1005, jiao 3 and cent 0.
		long fen = Math.round(Math.abs(smallCurrency) * 100);
		long yuan = fen / 100;
		int jiao = (int) (fen / 10 % 10);
		int cent = (int) (fen % 10);
		StringBuffer sb = new StringBuffer();
		// An amount that rounds to 0 fen, such as -0.001, gets no 负.
		if (smallCurrency < 0 && fen > 0) {
			sb.append('负');
		}
		String s = Long.toString(yuan);
		int n = s.length();
		boolean zero = false;
		// Digits are read from the most significant one, and pos is its power of ten. A zero only
		// sets a flag, and one 零 is written before the next non-zero digit, so 1005 gives 壹仟 and
		// then 零伍. The loop is skipped when yuan is 0.
		for (int i = 0; yuan > 0 && i < n; i++) {
			int d = s.charAt(i) - '0';
			int pos = n - 1 - i;
			if (d == 0) {
				zero = true;
			} else {
				if (zero) sb.append('零');
				zero = false;
				sb.append(DIGITS.charAt(d)).append(UNITS[pos % 4]);
			}
			// 万/亿 closes a section of four digits that holds a non-zero digit.
			if (pos % 4 == 0 && pos > 0 && Long.parseLong(s.substring(Math.max(0, i - 3), i + 1)) > 0) {
				// The substring holds up to four digits ending at this one. For 100000000, pos 8
				// adds 亿, while the all-zero group at pos 4 adds nothing, giving 壹亿元整.
				sb.append(SECTIONS[pos / 4]);
			}
		}
		// With no yuan but some fen, as for 0.35, the yuan part is left out and the result is
		// 叁角伍分. Only a zero amount gets 零元.
		if (yuan > 0 || fen == 0) {
			sb.append(yuan > 0 ? "元" : "零元");
		}
		if (jiao == 0 && cent == 0) {
			return sb.append('整').toString();
		}
		// A missing jiao between yuan and fen is written as 零, so 10.05 gives 壹拾元零伍分.
		if (jiao > 0) {
			sb.append(DIGITS.charAt(jiao)).append('角');
		} else if (yuan > 0) {
			sb.append('零');
		}
		if (cent > 0) {
			sb.append(DIGITS.charAt(cent)).append('分');
		}
		return sb.toString();
	}

	/** 输出到分钟：yyyy-MM-dd HH:mm. */
	public static String trimToMin(Date date) {
		return formatDate("yyyy-MM-dd HH:mm", date);
	}
}
