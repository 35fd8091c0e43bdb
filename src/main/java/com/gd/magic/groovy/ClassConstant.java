package com.gd.magic.groovy;

/**
 * A class entry of a constant pool: it points at the UTF8 entry holding the internal name.
 */
public class ClassConstant extends Constant {

	private final int _nameIndex;

	public ClassConstant(final Constant[] pool, final int nameIndex) {
		super(pool);
		this._nameIndex = nameIndex;
	}

	/**
	 * Dotted class name: "a/b/Foo" gives "a.b.Foo".
	 */
	public String getName() {
		return ((UTF8Constant) getConstant(this._nameIndex)).getString().replace('/', '.');
	}

	@Override
	public String toString() {
		return "CONSTANT_Class: " + getName();
	}

}
