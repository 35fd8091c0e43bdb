/*
 * Collects an upload in memory rather than in a file: createFile opens a fresh byte buffer,
 * getOutput hands that buffer out for writing, and getByteArray takes a copy of what was written.
 */
package com.gd.magic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class ByteArrayReceiver extends FileReceiver
{

	public ByteArrayReceiver()
	{
	}

	ByteArrayOutputStream baos = null;

	public void createFile(String fileName)
	{
		baos = new ByteArrayOutputStream();
	}

	byte[] byteArray = null;

	public byte[] getByteArray()
	{
		// The first non-null copy is cached, so bytes written later are not seen; before
		// createFile the result stays null and isReceived is false.
		if (byteArray == null)
			byteArray = baos == null ? null : baos.toByteArray();

		return byteArray;
	}

	public File getFile()
	{
		throw new MagicException("operation not support!");
	}

	public OutputStream getOutput()
	{
		return baos;
	}

	public boolean isReceived()
	{
		byte[] ba = getByteArray();
		if (ba != null && ba.length > 0)
			return true;
		else
			return false;
	}
}
