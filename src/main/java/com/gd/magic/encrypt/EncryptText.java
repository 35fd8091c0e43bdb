package com.gd.magic.encrypt;

import com.gd.magic.MagicException;

/**
 * Text hidden with the built-in key (encrypted db passwords, stored keys) cannot be read here.
 */
public abstract class EncryptText {

	public static String decrypt(String text) {
		throw new MagicException("encrypted text is not supported: the built-in key is not part of this project");
	}
}
