/*
 * Reads the constant pool of a compiled class from a stream and keeps only class references and
 * UTF-8 strings as Constant objects; every other entry is read past and left as null. Each
 * constant created holds the whole pool array, so getConstant can later resolve indexes into it.
 * The stream must start at the beginning of the class bytes, and after a successful read it sits
 * just past the pool.
 */
package com.gd.magic.groovy;

import java.io.DataInputStream;
import java.io.IOException;

/**
* Represents a constant from the constant pool of a Java class.
*/
public abstract class Constant {

    private static final int MAGIC = 0xCAFEBABE;
    private static final int CONSTANT_CLASS = 7;
    private static final int CONSTANT_FIELDREF = 9;
    private static final int CONSTANT_METHODREF = 10;
    private static final int CONSTANT_INTERFACE_METHODREF = 11;
    private static final int CONSTANT_STRING = 8;
    private static final int CONSTANT_INTEGER = 3;
    private static final int CONSTANT_FLOAT = 4;
    private static final int CONSTANT_LONG = 5;
    private static final int CONSTANT_DOUBLE = 6;
    private static final int CONSTANT_NAME_AND_TYPE = 12;
    private static final int CONSTANT_UTF8 = 1;

    private Constant[] _pool;

    /**
    * Creates a new constant with the given enclosing constant pool.
    */
    public Constant(Constant[] pool) {
	_pool = pool;
    }

    /**
    * Finds the constant with the given index from the enclosing constant pool.
    */
    public Constant getConstant(int index) {
        return _pool[index];
    }

    /**
    * Extracts the constant pool from the given class stream.
    */
    public static Constant[] extractConstantPool(DataInputStream stream) throws IOException {
	Constant[] pool = null;

	// check magic number
	if (stream.readInt() != MAGIC) {
	    throw new IOException("Not a class file: Magic number missing.");
	}

	// skip version
	stream.readUnsignedShort();
	stream.readUnsignedShort();

	// extract pool
	pool = new Constant[stream.readUnsignedShort()];
	boolean skipIndex;
	// Long and double entries take two pool slots, so the index jumps by 2 after them and the
	// second slot stays null. For example, a long at index 5 puts the next entry at 7.
	for (int i = 1; i < pool.length; i += skipIndex ? 2 : 1) {
	    skipIndex = false;
	    Constant c = null;
	    int type = stream.readUnsignedByte();
	    switch (type) {
		case CONSTANT_CLASS:
		    c = new ClassConstant(pool, stream.readUnsignedShort());
		    break;
		case CONSTANT_FIELDREF:
		    stream.readUnsignedShort();
		    stream.readUnsignedShort();
		    break;
		case CONSTANT_METHODREF:
		    stream.readUnsignedShort();
		    stream.readUnsignedShort();
		    break;
		case CONSTANT_INTERFACE_METHODREF:
		    stream.readUnsignedShort();
		    stream.readUnsignedShort();
		    break;
		case CONSTANT_STRING:
		    stream.readUnsignedShort();
		    break;
		case CONSTANT_INTEGER:
		    stream.readInt();
		    break;
		case CONSTANT_FLOAT:
		    stream.readFloat();
		    break;
		case CONSTANT_LONG:
		    stream.readLong();
		    skipIndex = true;
		    break;
		case CONSTANT_DOUBLE:
		    stream.readDouble();
		    skipIndex = true;
		    break;
		case CONSTANT_NAME_AND_TYPE:
		    stream.readUnsignedShort();
		    stream.readUnsignedShort();
		    break;
		case CONSTANT_UTF8:
		    c = new UTF8Constant(pool, stream.readUTF());
		    break;
	    }
	    pool[i] = c;
	}

	return pool;
    }

}
