package com.gd.magic.encrypt;

import com.gd.magic.MagicException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 单DES, ECB without padding: the key is 8 bytes and the data a whole number of 8-byte blocks.
 */
public abstract class Des {

	public static byte[] encrypt(byte[] key, byte[] data) {
		return crypt("DES", Cipher.ENCRYPT_MODE, checkKey(key, 8), data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return crypt("DES", Cipher.DECRYPT_MODE, checkKey(key, 8), data);
	}

	/**
	 * The seed of the licensed start is sealed and not part of this project.
	 */
	public static byte[] getSeed1() {
		throw new MagicException("no seed: the licensed start is not part of this project");
	}

	static byte[] checkKey(byte[] key, int length) {
		if (key == null || key.length != length)
			throw new MagicException("key must be " + length + " bytes, got "
					+ (key == null ? "none" : String.valueOf(key.length)));
		return key;
	}

	/**
	 * ECB/NoPadding with the JDK cipher; a length that is not a whole number of blocks fails.
	 */
	static byte[] crypt(String algorithm, int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new MagicException(algorithm + " failed", e);
		}
	}
}
