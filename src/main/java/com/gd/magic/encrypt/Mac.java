package com.gd.magic.encrypt;

import com.gd.magic.util.ByteArrayUtil;

/**
 * MACs over 8-byte blocks: the data gets 80 and then 00 up to a whole block (ISO 9797-1 method 2,
 * a full block when already aligned) and is CBC-chained; each MAC is the last 8-byte block.
 */
public abstract class Mac {

	/**
	 * ANSI X9.19: single DES with the left half of the 16-byte key, 3DES on the last block. random
	 * is the IV, zero-filled at the end to 8 bytes; null gives a zero IV.
	 */
	public static byte[] cMac(byte[] key, byte[] data, byte[] random) {
		byte[] left = new byte[8];
		System.arraycopy(Des.checkKey(key, 16), 0, left, 0, 8);
		byte[] b = pad(data);
		byte[] x = ByteArrayUtil.forceLength(random, 8);
		for (int i = 0; i < b.length; i += 8)
			x = i + 8 < b.length ? Des.encrypt(left, xor(x, b, i)) : TriDes.encrypt(key, xor(x, b, i));
		return x;
	}

	/**
	 * 3DES on every block with the 16-byte key, zero IV.
	 */
	public static byte[] dMac(byte[] key, byte[] data) {
		byte[] b = pad(data);
		byte[] x = new byte[8];
		for (int i = 0; i < b.length; i += 8)
			x = TriDes.encrypt(key, xor(x, b, i));
		return x;
	}

	/**
	 * Single DES on every block with the 8-byte (session) key, zero IV.
	 */
	public static byte[] sMac(byte[] key, byte[] data) {
		byte[] b = pad(data);
		byte[] x = new byte[8];
		for (int i = 0; i < b.length; i += 8)
			x = Des.encrypt(key, xor(x, b, i));
		return x;
	}

	private static byte[] pad(byte[] data) {
		byte[] b = new byte[(data.length / 8 + 1) * 8];
		System.arraycopy(data, 0, b, 0, data.length);
		b[data.length] = (byte) 0x80;
		return b;
	}

	private static byte[] xor(byte[] x, byte[] b, int off) {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) (x[i] ^ b[off + i]);
		return r;
	}
}
