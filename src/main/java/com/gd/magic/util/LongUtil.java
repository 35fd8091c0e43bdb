/*
 * Converts between long values and byte arrays in three layouts: packed BCD, big-endian binary and
 * little-endian binary. In the BCD layout each byte is weighted by a power of 100, so it carries
 * two decimal digits. Most methods work on a slice of a caller's array given by an offset and a
 * length. The shorter overloads either delegate to those methods or build a fresh array. BCD digit
 * pairs go through IntegerUtil's byte helpers.
 */
package com.gd.magic.util;

/**  
 * <p>Title: 处理长整数的方法集</p>
 * <p>Description: 处理java的长整型的一些方法</p>
 */
public abstract class LongUtil {
	/** 将bcd编码的字节数组转换成Long */
	public static long bcd2long(byte[] bcdCode) {
		long ret = 0;
		long pow = 1;
		// Walks from the last byte, which holds the lowest two digits, and multiplies the weight
		// by 100 on each step.
		for (int i = bcdCode.length - 1; i >= 0; i--, pow *= 100) {
			ret += IntegerUtil.bcdByte2int(bcdCode[i]) * pow;
		}
		return ret;
	}

	/** 将bcd编码的字节数组中与长度相对应的字节转换成Long */
	public static long bcd2long(byte[] bcdCode, int from, int length) {
		// Copies the slice so the whole-array overload can decode it; from+length past the end
		// throws ArrayIndexOutOfBoundsException.
		byte[] bb = new byte[length];
		for (int i = 0; i < length; i++) {
			bb[i] = bcdCode[from + i];
		}
		return bcd2long(bb);
	}

	/** 字节数组转换为Long */
	public final static long bytesToLong(byte[] buf) {
		return bytesToLong(buf, 0, buf.length);
	}

	/** 字节数组转换为Long,转换指定位置指定长度的字节 */
	public final static long bytesToLong(byte[] buf, int offset, int len) {
		long ret = 0L;
		for (int i = offset; i < offset + len; i++) {
			// Big-endian: each step shifts earlier bytes up by 8, which leaves the low 8 bits
			// zero, so the XOR acts as an OR. For example, {0x01,0x02} gives 258; with more than 8
			// bytes the leading ones are shifted out.
			ret <<= 8;
			ret ^= buf[i] & 0xFF;
		}
		return ret;
	}
	
	/** 将低位在前的字节数组转换成Long */
	public static long inverseBytes2long(byte[] bytes, int from, int length) {
		long ret = 0;
		long pow = 1;
		for (int i = 0; i < length; i++, pow <<= 8) {
			// Little-endian: byte i is weighted by 256^i, so {0x02,0x01} gives 258; the 0xFFL mask
			// keeps bytes above 0x7F from turning negative.
			ret += (bytes[from + i] & 0xFFL) * pow;
		}
		return ret;
	}
	
	/** 将一个长整型数据转换成bcd字节数组 */
	public static byte[] long2Bcd(long value) {
		int len;
		if (value <= 0) {
			len = 1;
		} else {
			// Byte count is the decimal digit count rounded up to even, then halved: 12345 gives
			// log10 ≈ 4.09, (int)6.09 = 6, 6/2 = 3 bytes holding 01 23 45; zero and negatives get
			// one byte.
			len = (int) (Math.log(value) / Math.log(10) + 2) / 2;
		}
		byte[] ret = new byte[len];
		for (int i = ret.length - 1; i >= 0; i--, value /= 100) {
			ret[i] = IntegerUtil.int2BCDByte((int) (value % 100));
		}
		return ret;
	}

	/** 将一个长整型数据转换成bcd字节数组,如果目标数组放不下就会溢出 */
	public static boolean long2Bcd(long value, byte[] bytes) {
		int len;
		if (value <= 0) {
			len = 1;
		} else {
			len = (int) (Math.log(value) / Math.log(10) + 2) / 2;
		}
		boolean ret = true;
		// Returns false when the digits need more bytes than the array has; the loop below still
		// fills every byte from the right, so high digits are dropped and spare leading bytes get
		// zero pairs.
		if (len > bytes.length) {
			ret = false;
		}
		for (int i = bytes.length - 1; i >= 0; i--, value /= 100) {
			bytes[i] = IntegerUtil.int2BCDByte((int) (value % 100));
		}
		return ret;
	}

	/** long到bcd码字节数组 */
	public static boolean long2Bcd(long value, byte[] bytes, int from, int length) {
		int len;
		if (value <= 0) {
			len = 1;
		} else {
			len = (int) (Math.log(value) / Math.log(10) + 2) / 2;
		}
		boolean ret = true;
		if (len > length) {
			ret = false;
		}
		// Only bytes[from..from+length-1] are written, with the lowest two digits in the last
		// slot.
		for (int i = from + length - 1; i >= from; i--, value /= 100) {
			bytes[i] = IntegerUtil.int2BCDByte((int) (value % 100));
		}
		return ret;
	}

	/** 长整型转换成字节数组,并反转字节数顺序 */
	public static void long2InverseByets(long value, byte[] bytes, int from, int length) {
		// Writes the low byte first; >> is arithmetic, so for a negative value any bytes past the
		// eighth come out 0xFF.
		bytes[from] = (byte) (value);
		for (int i = 1; i < length; i++) {
			value >>= 8;
			bytes[from + i] = (byte) (value);
		}
	}

	/** Long转换为字节数组 */
	public static byte[] longToBytes(long value) {
		byte[] bytes = new byte[8];
		longToBytes(value, bytes, 0, 8);
		return bytes;
	}

	/** Long转换为字节数组,使其从指定位置开始,占用指定长度的字节 */
	public static void longToBytes(long value, byte[] buf, int offset, int len) {
		// Fills from the last slot backward; with len under 8 the high bytes of value are lost.
		for (int i = offset + len - 1; i >= offset; i--) {
			buf[i] = (byte) value;
			value >>= 8;
		}
	}	
	
}
