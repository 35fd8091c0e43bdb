package com.gd.magic.util;

/**
 * 字符串工具类
 */
public abstract class StringUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组变成十六进制串, two upper-case digits per byte: {0x1f, 0x02} gives "1F02".
	 */
	public static String bytesToHexStr(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++)
			sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
		return sb.toString();
	}

	/**
	 * 十六进制串变成字节数组, two digits of either case per byte.
	 */
	public static byte[] hexStrToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/**
	 * 把字符串强制为指定长度.
	 * 
	 * @param right 为true时在后面补c, 过长时保留前面部分; 为false时在前面补c, 过长时保留后面部分:
	 *            ("12", 5, '0', false) gives "00012", ("-123456", 5, '0', false) gives "23456"
	 */
	public static String lengthFix(String s, int length, char c, boolean right) {
		if (s.length() >= length)
			return right ? s.substring(0, length) : s.substring(s.length() - length);
		StringBuilder sb = new StringBuilder(length);
		if (right)
			sb.append(s);
		for (int i = s.length(); i < length; i++)
			sb.append(c);
		if (!right)
			sb.append(s);
		return sb.toString();
	}
}
