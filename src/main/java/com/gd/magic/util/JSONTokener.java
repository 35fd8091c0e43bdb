/*
 * A cursor over json text. next and back step one character, and nextClean skips characters up to
 * ' '. nextValue chooses by the first clean character among a quoted-string reader, a
 * bracket-matching block reader and a scan to the next delimiter. All of these share index, so
 * each nextValue call resumes where the last one stopped.
 */
package com.gd.magic.util;

/**
 * 逐字符读取json(javascript)文本,供JSONParser使用.
 * <br>nextValue返回下一个值的原文:引号中的字符串去掉引号并反转义,
 * {...}和[...]原样返回(含括号),其它值读到分隔符(, ; : = } ])为止并去掉首尾空白
 */
public class JSONTokener {

	private static final String DELIMITERS = ",;:=}]";

	private String source;

	/**
	 * 可以超过文本长度,这样读到末尾后back()仍然回到末尾
	 */
	private int index;

	public JSONTokener(String s) {
		this.source = s;
	}

	/**
	 * 退回一个字符
	 */
	public void back() {
		if (index > 0)
			index--;
	}

	/**
	 * 下一个字符,文本结束时返回0
	 */
	public char next() {
		char c = index < source.length() ? source.charAt(index) : 0;
		// index advances even at the end, so a back() after reading the 0 returns to the end
		// instead of to the last real character.
		index++;
		return c;
	}

	/**
	 * 下一个非空白字符,文本结束时返回0
	 */
	public char nextClean() {
		for (;;) {
			char c = next();
			if (c == 0 || c > ' ')
				return c;
		}
	}

	/**
	 * 下一个值的原文
	 */
	public String nextValue() {
		char c = nextClean();
		if (c == 0)
			throw new JSONFormatException("Unexpected end of text");
		if (c == '"' || c == '\'')
			return nextString(c);
		// Stepping back lets the block or plain scan start at c itself; nextBlock then counts the
		// opening bracket and returns it.
		back();
		if (c == '{' || c == '[')
			return nextBlock();
		StringBuffer sb = new StringBuffer();
		for (c = next(); c != 0 && DELIMITERS.indexOf(c) < 0; c = next())
			sb.append(c);
		// The delimiter stays unread for the caller, so " 12 ," yields "12" with ',' read next.
		back();
		return sb.toString().trim();
	}

	/**
	 * 读到结束引号quote为止,返回反转义后的字符串
	 */
	private String nextString(char quote) {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			char c = next();
			if (c == 0)
				throw new JSONFormatException("Unterminated string");
			if (c == quote)
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = next();
			switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'u':
					// The four hex digits are read straight from source after the 'u'. Fewer than
					// four remaining characters, or non-hex text, fails.
					if (index + 4 > source.length())
						throw new JSONFormatException("Bad \\u escape");
					try {
						sb.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
					} catch (NumberFormatException e) {
						throw new JSONFormatException("Bad \\u escape");
					}
					index += 4;
					break;
				case 0:
					throw new JSONFormatException("Unterminated string");
				default:
					sb.append(c);
			}
		}
	}

	/**
	 * 从当前的{或[读到与之配对的括号,跳过引号中的内容,返回这段原文
	 */
	private String nextBlock() {
		int start = index;
		int depth = 0;
		for (;;) {
			char c = next();
			switch (c) {
				case 0:
					throw new JSONFormatException("Unterminated " + source.charAt(start));
				case '"':
				case '\'':
					for (char q = c; (c = next()) != q;) {
						if (c == 0)
							throw new JSONFormatException("Unterminated string");
						// A backslash skips the following character, so an escaped quote does not
						// end the string.
						if (c == '\\')
							next();
					}
					break;
				case '{':
				case '[':
					depth++;
					break;
				case '}':
				case ']':
					if (--depth == 0)
						return source.substring(start, index);
			}
		}
	}
}
