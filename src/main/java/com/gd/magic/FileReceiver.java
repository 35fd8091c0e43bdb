/*
 * Writes an upload to a uniquely named file under the application's workspace/upload directory.
 * createFile picks the name, getOutput opens a buffered stream on that file the first time it is
 * called, and isReceived reports whether the file exists.
 */
package com.gd.magic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileReceiver
{
	private String uploadDir = null;
	{
		// The instance initializer reads the app context that is current at construction, so a
		// context changed later does not move an existing receiver.
		AppContext appCtx = MagicFactory.getAppContext();
		uploadDir = appCtx.getRealPath("workspace/upload");
	}

	protected File file;

	protected BufferedOutputStream output;

	public FileReceiver()
	{
	}

	public void createFile(String fileName)
	{
		File dir = new File(uploadDir);
		if (!dir.exists())
			dir.mkdirs();

		// Only the extension survives: "report.pdf" becomes <millis>_<0 to 999>.pdf, a name with
		// no dot gets none, and the loop retries until the name is unused.
		int i = fileName.lastIndexOf(".");
		String ext = "";
		if (i >= 0)
			ext = fileName.substring(i);

		do
		{
			file = new File(dir, System.currentTimeMillis() + "_"
					+ (int) (Math.random() * 1000) + ext);
		}
		while (file.exists());
	}

	public byte[] getByteArray()
	{
		throw new MagicException("operation not support!");
	}

	public File getFile()
	{
		return file;
	}

	public OutputStream getOutput()
	{
		if (output == null)
		{
			// createFile has to be called first, or this throws.
			if (file == null)
				throw new MagicException("file not specified");
			try
			{
				output = new BufferedOutputStream(new FileOutputStream(file));
			}
			catch (FileNotFoundException fnfe)
			{
				throw new MagicException(fnfe);
			}
		}

		return output;
	}

	public boolean isReceived()
	{
		if (file != null && file.exists())
			return true;
		else
			return false;
	}

}
