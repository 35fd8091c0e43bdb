/*
 * MagicException subtype that JSONTokener throws for malformed json text, carrying only a message.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

/**
 * json文本格式错误
 */
public class JSONFormatException extends MagicException {

	public JSONFormatException(String message) {
		super(message);
	}
}
