/*
 * Holds the string of one UTF-8 constant-pool entry and passes its pool to Constant.
 */
package com.gd.magic.groovy;

public class UTF8Constant extends Constant {

	private final String _string;

	public UTF8Constant(final Constant[] pool, final String string) {
		super(pool);
		this._string = string;
	}

	public String getString() {
		return this._string;
	}

	@Override
	public String toString() {
		return "CONSTANT_Utf8: " + this._string;
	}

}
