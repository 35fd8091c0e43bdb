package com.gd.magic.util;

/**
 * 数字相关方法工具.与数字的加解密无关！！！
 */
public abstract class IntegerUtil {
	
	/**
	 * 把一个字节的BCD码变成int
	 */
	public static int bcdByte2int(byte bcdByte) {
		int value = bcdByte & 0x000000ff;
		// The high nibble gives the tens digit and the low nibble the units: 0x25 gives 2*10+5 =
		// 25.
		return value / 16 * 10 + (value & 0x0000000f);
	}

	/**
	 * 把byte数组形式的int，变成int形式
	 * 
	 * @param b
	 *            4字节以内
	 * @return
	 */
	public static int bytesToInt(byte[] b) {	
		return bytesToInt(b, 0, b.length);
	}
	
	/**
	 * 把byte数组形式的int长度的int数据，变成int类型.
	 * 
	 * @param b
	 * @param from
	 * @param len 数据长度. 不能大于4
	 * @return
	 */
	public static int bytesToInt(byte[] b, int from, int len) {				
		int a = 0;
		for (int i = from; i < from + len; i++) {
			// Big-endian: {0x01,0x02} gives 258. With len over 4 the earliest bytes are shifted
			// out, and a 4-byte input with its top bit set comes out negative.
			a <<= 8;
			a ^= b[i] & 0xff;
		}
		return a;
	}	
	

	/**
	 * 把一个int变成BCD码（一个字节）.20变成32,0x14变成0x20
	 */
	public static byte int2BCDByte(int value) {
		if (value > 256)	value = value & 0xff;
		// 20 becomes 0x20: tens in the high nibble, units in the low.
		return (byte) ((value / 10 * 16 + value % 10) & 0xff);
	}


	/**
	 * 把int变成byte数组(4字节)
	 * 
	 * @param a
	 * @return
	 */
	public static byte[] intToBytes(long a) {
		// Only the low 32 bits of the long survive.
		byte[] b = new byte[4];
		intToBytes(a, b, 0, 4);
		return b;
	}

	/**
	 * 把int转成byte数组形式
	 * 
	 * @param a
	 *            输入的int
	 * @param len
	 *            字节个数
	 * @return
	 */
	public static byte[] intToBytes(long a, int len) {
		byte[] b = new byte[len];
		intToBytes(a, b, 0, len);
		return b;
	}

	/**
	 * 把一个int变成数组形式. 最高有意义的字节放在最前面.即[offset]中放最高有意义字节
	 * 
	 * @param a
	 * @param buf
	 */
	public static void intToBytes(long a, byte[] buf, int offset, int len) {
		for (int i = offset + len - 1; i >= offset; i--) {
			// Fills from the end, so buf[offset] holds the most significant byte. A short len
			// drops high bytes: 0x010203 with len 2 gives {0x02,0x03}.
			buf[i] = (byte) a;
			a >>= 8;
		}
	}	
	
}
