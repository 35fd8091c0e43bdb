/*
 * Resizes byte arrays to a fixed length by zero padding or truncation, either keeping the leading
 * bytes or aligning to the end, and compares two arrays by content. The three-argument forceLength
 * hands the front=false case to the two-argument one.
 */
package com.gd.magic.util;

/**
 * 字节数组工具类
 */
public abstract class ByteArrayUtil {
	
	/**
	 * 把原始byte数组强制为指定长度的byte数组.
	 * 
	 * @param b
	 * @param length
	 * @return 长度等于length的byte数组.如果原byte数组长度等于指定长度,则返回原数组;如果原byte数组长度小于指定长度,则后面部分以0填充.
	 */
	public static byte[] forceLength(byte[] b, int length) {
		// A null input yields an all-zero array of the requested length; a negative length makes
		// the allocation throw.
		if (b == null) {
			return new byte[length];
		}
		// The same instance comes back, not a copy, so writing into the result also changes the
		// caller's array.
		if (b.length == length) {
			return b;
		}
		byte[] result = new byte[length];
		if (b.length < length) {
			System.arraycopy(b, 0, result, 0, b.length);
		} else {
			// Longer input is cut from the end, keeping the first length bytes.
			System.arraycopy(b, 0, result, 0, length);
		}
		return result;
	}

	/**
	 * 把原始byte数组强制为指定长度的byte数组.
	 * 
	 * @param b
	 * @param length 长度
	 * @param front 是否右对齐.在不够长度的时候,如果front为true,则前面部分以0填充.如果front为false,则后面部分以0填充
	 * @return 长度等于length的byte数组
	 */
	public static byte[] forceLength(byte[] b, int length, boolean front) {
		if (b == null) {
			return new byte[length];
		}
		if (!front) {
			return forceLength(b, length);
		}
		if (b.length == length) {
			return b;
		}
		byte[] result = new byte[length];
		if (b.length < length) {
			// Padding goes in front: {1,2} forced to length 4 gives {0,0,1,2}.
			System.arraycopy(b, 0, result, length - b.length, b.length);
		} else {
			// Truncation keeps the trailing bytes: {1,2,3,4,5} forced to length 3 copies from
			// index 2, giving {3,4,5}.
			System.arraycopy(b, b.length - length, result, 0, length);
		}
		return result;
	}

	/**
	 * 判断两个byte数组的内容是否相等.注意这里是判断byte数组的内容是否相等，而不是判断引用是否相等
	 * 
	 * @param b1
	 * @param b2
	 * @return 相等则返回true
	 */
	public static boolean isEqual(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null)
			return true;
		if (b1 != null && b2 == null)
			return false;
		if (b1 == null && b2 != null)
			return false;
		
		// Only arrays of equal length reach the byte-by-byte loop.
		if (b1.length != b2.length)
			return false;

		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i])
				return false;
		}
		return true;
	}
 
}
