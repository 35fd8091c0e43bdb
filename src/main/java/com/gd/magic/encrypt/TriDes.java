package com.gd.magic.encrypt;

import com.gd.magic.MagicException;

import javax.crypto.Cipher;

/**
 * 双倍长密钥3DES (K1,K2,K1), ECB without padding over 8-byte blocks.
 */
public abstract class TriDes {

	/**
	 * The key is 16 bytes.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		Des.checkKey(key, 16);
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		return Des.crypt("DESede", Cipher.ENCRYPT_MODE, k, data);
	}

	/**
	 * Only the sealed licensed start calls this; it is not part of this project.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		throw new MagicException("no decrypt: the licensed start is not part of this project");
	}
}
